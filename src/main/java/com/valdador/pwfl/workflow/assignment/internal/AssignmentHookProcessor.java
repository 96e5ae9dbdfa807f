/*
 * Forwards each assignmentTransferred call, unchanged, to every hook through everyHooks from
 * AbstractHookProcessor. The processor itself implements AssignmentHook, so it can stand in
 * wherever one hook is expected.
 */
package com.valdador.pwfl.workflow.assignment.internal;

import com.valdador.pwfl.hook.AbstractHookProcessor;
import com.valdador.pwfl.hook.annotation.HookType;
import com.valdador.pwfl.workflow.assignment.AssignmentHook;

import java.util.Set;

@HookType(AssignmentHook.class)
public class AssignmentHookProcessor extends AbstractHookProcessor<AssignmentHook> implements AssignmentHook {

    @Override
    public void assignmentTransferred(String processId, String activityId, Set<String> recipients) {
        everyHooks(hook -> hook.assignmentTransferred(processId, activityId, recipients));
    }

}
