/*
 * Decides whether a user may open a saved search view, and whether a process may be shown in a
 * view. The public overloads all funnel into the three-argument check, which loads the user with
 * groups and then tries the following in order until one passes: ownership, full admin rights, a
 * share to the user, and a share to one of the user's groups. The process check is separate and
 * only consults process access when the Elastic feature is on and the caller is not the view
 * owner.
 */
package com.valdador.pwfl.view.service.viewRights;

import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.security.rights.RightService;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor_ = @Autowired)
public class ViewRightsServiceImpl implements ViewRightsService {
    private static final Logger log = LoggerFactory.getLogger(ViewRightsServiceImpl.class);
    private final UserService userService;
    private final ViewService viewService;
    private final RightService rightService;
    private final ElasticConfig elasticConfig;

    @Override
    public boolean hasRightsToView(final Long searchFormId) {
        // The view is looked up by its numeric id and the user name comes from the current
        // UserContext, so this overload needs a logged-in context.
        return hasRightsToView(
                viewService.getView(searchFormId), UserContext.current().getUser().getUserName()
        );
    }

    @Override
    public boolean hasRightsToView(final ViewDto view, final String userName) {
        // The id is turned into text with String.valueOf, so the share lookups below receive it as
        // a string.
        return hasRightsToView(
                String.valueOf(view.getId()), view.getOwnerUsername(), userName
        );
    }

    @Override
    public boolean hasRightsToView(
            final String viewId,
            final String viewOwnerUserName,
            final String userName
    ) {
        // The user is loaded before the try block, so a failure in getUser reaches the caller
        // instead of turning into false.
        final User user = userService.getUser(userName, "groups");
        try {
            // This compares the loaded user's name case-sensitively, while
            // hasRightsToProcessInView ignores case.
            if (user.getUserName().equals(viewOwnerUserName)) {
                // owner can always see own view
                return true;
            }
            if (rightService.hasFullAdminRights(userName)) {
                // full administrators can see every view
                return true;
            }
            // The last argument is false for a share to the user and true for a share to a group.
            if (CoreTools.isSearchViewShareExists(viewId, userName, false)) {
                // view shared directly with the user
                return true;
            }
            // The loop stops at the first group with a share; with three groups where the second
            // matches, two lookups run.
            for (UserGroup group : user.getGroups()) {
                if (CoreTools.isSearchViewShareExists(viewId, group.getName(), true)) {
                    // view shared with one of the user's groups
                    return true;
                }
            }

        } catch (Exception e) {
            // Any exception from the checks, such as a null user from getUser, is logged and
            // counts as no access.
            log.error("Could not check user [{}] rights to view [{}]", userName, viewId, e);
            return false;
        }
        return false;
    }

    @Override
    public boolean hasRightsToProcessInView(
            final String processDefId,
            final String viewOwnerUsername,
            final String userName
    ) {
        // Both the Elastic client config and the system parameter must be true for the feature to
        // count as enabled.
        final boolean isElasticFeatureEnabled =
                elasticConfig.isEnabled() && SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED);
        // The process right is checked for everyone but the view owner, compared
        // case-insensitively. The owner, or anyone while Elastic is off, gets true.
        final boolean shouldCheckProcessesRight =
                isElasticFeatureEnabled && !userName.equalsIgnoreCase(viewOwnerUsername);
        // The || short-circuits, so Authorization is only called when the check is needed; user
        // "u1" viewing a view owned by "U1" gets true without that call.
        return !shouldCheckProcessesRight || Authorization.hasAccessToProcess(userName, processDefId);
    }
}
