package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.hook.AbstractHookProcessor;
import com.valdador.pwfl.hook.annotation.HookType;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the substitution hooks: the allowed substitutes are those that any hook names (none named:
 * anyone); a substitution is created, and a substitute assigned, only where every hook agrees.
 */
@HookType(SubstitutionHook.class)
public class SubstitutionHookProcessor extends AbstractHookProcessor<SubstitutionHook> implements SubstitutionHook {

    @Override
    public List<User> getSubstitutes(String loggedUserName, String substitutedUserName) {
        List<User> substitutes = new ArrayList<>();
        everyHooks(hook -> substitutes.addAll(hook.getSubstitutes(loggedUserName, substitutedUserName)));
        return substitutes;
    }

    @Override
    public boolean confirmCreateSubstitution(String userName, Substitution substitution) {
        return getHooks().stream().allMatch(hook -> hook.confirmCreateSubstitution(userName, substitution));
    }

    @Override
    public void substitutionAdded(String userName, Substitution substitution) {
        everyHooks(hook -> hook.substitutionAdded(userName, substitution));
    }

    @Override
    public boolean shouldAssign(String userName, String processDefId) {
        return getHooks().stream().allMatch(hook -> hook.shouldAssign(userName, processDefId));
    }
}
