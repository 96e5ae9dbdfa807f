/*
 * Subclass of Shark's WfResourceImpl that adds no behaviour; its protected constructor only passes
 * the transaction and resource key to the superclass.
 */
package com.talrarex.util.extension.admProcess.changeUser;

import org.enhydra.shark.WfResourceImpl;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

public class WfResourceExtendedImpl extends WfResourceImpl
{
	protected WfResourceExtendedImpl( SharkTransaction st, String resourceKey ) throws BaseException
	{
		super(st, resourceKey);
	}

}
