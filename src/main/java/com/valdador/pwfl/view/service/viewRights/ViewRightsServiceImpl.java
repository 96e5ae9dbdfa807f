/*
 * Decides whether a user may open a saved view and whether they may reach a process listed in it.
 * The id and object overloads of hasRightsToView narrow down to the string overload. That overload
 * loads the user with groups and grants access on the first match: owner, full admin, a share to
 * the user, then a share to any of the user's groups. An exception after the user lookup is logged
 * and yields false. The process check is separate and depends only on the Elastic settings and the
 * owner name.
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
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.security.rights.RightService;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__({@Autowired, @ConstructorProperties({"userService", "viewService", "experimental", "rightService"})}))
public class ViewRightsServiceImpl implements ViewRightsService {

  private static final Logger log = LoggerFactory.getLogger(ViewRightsServiceImpl.class);

  private final UserService userService;
  private final ViewService viewService;
  private final Experimental experimental;
  private final RightService rightService;

  @Override
  public boolean hasRightsToView(Long viewId) {
    // Loads the view by id and checks it for the user held in the current UserContext.
    return hasRightsToView(viewService.getView(viewId), UserContext.current().getUser().getUserName());
  }

  @Override
  public boolean hasRightsToView(ViewDto view, String currentUserName) {
    return hasRightsToView(String.valueOf(view.getId()), view.getOwnerUsername(), currentUserName);
  }

  @Override
  public boolean hasRightsToView(String viewId, String viewOwnerUserName, String currentUserName) {
    // Loaded outside the try, so a failing lookup propagates instead of returning false.
    User user = userService.getUser(currentUserName, "groups");
    try {
      // The owner match is case-sensitive here, unlike the case-insensitive owner test in
      // hasRightsToProcessInView.
      if (user.getUserName().equals(viewOwnerUserName)) {
        return true;
      }
      if (rightService.hasFullAdminRights(currentUserName)) {
        return true;
      }
      // A share to the user's own name is checked with false; group shares below are checked with
      // true.
      if (CoreTools.isSearchViewShareExists(viewId, currentUserName, false)) {
        return true;
      }

      for (UserGroup group : user.getGroups()) {
        if (CoreTools.isSearchViewShareExists(viewId, group.getName(), true)) {
          return true;
        }
      }
    } catch (Exception e) {
      log.error("Could not check user [{}] rights to view [{}]", currentUserName, viewId, e);
      return false;
    }
    return false;
  }

  @Override
  public boolean hasRightsToProcessInView(String processDefId, String viewOwnerUsername, String currentUserName) {
    // Process checks apply only when both the ELASTIC experimental feature and the ELASTIC_ENABLED
    // system parameter are on.
    boolean isElasticFeatureEnabled = experimental.hasFeature(ExperimentalFeature.ELASTIC) && SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED);
    // Every user but the view's owner (by case-insensitive name) is checked. The owner, and
    // everyone when Elastic is off, get true without a process check.
    boolean shouldCheckProcessesRight = isElasticFeatureEnabled && !currentUserName.equalsIgnoreCase(viewOwnerUsername);
    return !shouldCheckProcessesRight || Authorization.hasAccessToProcess(currentUserName, processDefId);
  }
}
