/*
 * Mail-processing hooks that leave everything as it is: analyzeMailContent always answers "true",
 * and setMoreIndexesForFile returns the given index set unchanged.
 */
package com.talrarex.util.extension.P0056.faktury;

import java.io.File;
import java.util.Set;

import javax.mail.Message;

import org.apache.log4j.Logger;

public class P0056ProceedEInvoice {

	public static Logger log = Logger.getLogger(P0056ProceedEInvoice.class);
	
	public String analyzeMailContent(Message message, Set<String> allIndexes, File file)
	{
		return "true";
	}
	
	public Set<String> setMoreIndexesForFile(Message message, Set<String> allIndexes, File file)
	{
		return allIndexes;
	}
	
}
