package org.enhydra.shark.api.internal.working;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;

/** Stand-in for the workflow engine: an activity instance as the engine's plug-ins see it. */
public interface WfActivityInternal extends WfActivity {

    @Override
    WfProcessInternal container(SharkTransaction t) throws BaseException;

    String activity_definition_id(SharkTransaction t) throws BaseException;

    String block_activity(SharkTransaction t) throws BaseException;
}
