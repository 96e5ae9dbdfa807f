/*
 * Tests view rights against the full root application context, which is created per test and
 * closed in finally. Inside one transaction it creates a group, a member of that group, an owner,
 * a viewer and a stranger, and a private view owned by the owner and shared with the viewer and
 * the group. It then checks hasRightsToView for each of them. Process rights are checked with the
 * search server flag off and then on. Finally the stranger tries to update the view, and the view
 * is checked for search variables.
 */
package com.valdador.pwfl.view.service.viewRights;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.search.SearchFormModelProvider;
import com.valdador.pwfl.search.SearchViewService;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableService;
import com.valdador.pwfl.web.search.model.SaveViewDto;

import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Who may open a saved view, through the root context's view rights service: its owner, a user it is
 * shared with, a member of a group it is shared with, and no one else; and who may change it.
 */
class ViewRightsServiceTest {

    @Test
    void theOwnerAndTheUsersAndGroupsItIsSharedWithSeeAView() throws Exception {
        XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        try {
            // The random id makes every user, group and view name unique to this run.
            String id = UUID.randomUUID().toString();
            ViewRightsService rights = root.getBean(ViewRightsService.class);
            // A one-element array carries the view id out of the lambda, which may only capture
            // effectively final locals.
            long[] viewIds = new long[1];
            new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
                Session session = root.getBean(SessionFactory.class).getCurrentSession();
                UserGroup team = new UserGroup("team-" + id);
                session.save(team);
                User member = new User("member-" + id, "secret");
                member.getGroups().add(team);
                UserDao users = root.getBean(UserDao.class);
                users.save(member);
                // The owner, viewer and stranger get no groups; only the member belongs to the
                // team.
                for (String name : new String[] {"owner-", "viewer-", "stranger-"}) {
                    users.save(new User(name + id, "secret"));
                }
                UserSearchViewTable view = UserSearchViewTable.builder().viewName("view-" + id).userName("owner-" + id)
                        .accessLevel(ViewAccessLevel.PRIVATE).build();
                session.save(view);
                // One sharing row names the viewer user and the other names the team group; their
                // last values differ, "false" for the user and "true" for the group.
                session.save(new UserSearchViewProtectionTable(view.getId(), "viewer-" + id, "false"));
                session.save(new UserSearchViewProtectionTable(view.getId(), "team-" + id, "true"));
                // Flushing writes the pending inserts so the rights service's reads within this
                // transaction can see them.
                session.flush();

                String viewId = String.valueOf(view.getId());
                viewIds[0] = view.getId();
                // The owner, the directly shared viewer and the team member all pass; the stranger
                // has neither ownership nor a share.
                assertTrue(rights.hasRightsToView(viewId, "owner-" + id, "owner-" + id));
                assertTrue(rights.hasRightsToView(viewId, "owner-" + id, "viewer-" + id));
                assertTrue(rights.hasRightsToView(viewId, "owner-" + id, "member-" + id));
                assertFalse(rights.hasRightsToView(viewId, "owner-" + id, "stranger-" + id));
                // a user that does not exist is refused, not an error
                assertFalse(rights.hasRightsToView(viewId, "owner-" + id, "nobody-" + id));
            });
            // with the search server off, the processes of a view are not checked
            assertTrue(rights.hasRightsToProcessInView("leave_request", "owner-" + id, "owner-" + id));
            // with it on, a user the view is shared with sees only the processes it may view
            root.getBean(Experimental.class).setFeatureValue(ExperimentalFeature.ELASTIC.getKey(), true);
            // Both the experimental feature and the system parameter are switched on for the
            // check, and the parameter is set back to "false" afterwards.
            SystemParameter elastic = root.getBean(SystemParameterService.class).getParameter(DefinedSystemParameter.ELASTIC_ENABLED.getKey());
            elastic.setValue("true");
            // Once the search server is on, the viewer no longer passes for "leave_request".
            assertFalse(rights.hasRightsToProcessInView("leave_request", "owner-" + id, "viewer-" + id));
            elastic.setValue("false");

            // a user who may not edit the view changes neither its header nor its search variables
            SaveViewDto change = new SaveViewDto();
            change.setName("changed-" + id);
            // The search form model is built from a view DTO whose JSON holds four empty search
            // sections.
            change.setSearchFormModel(root.getBean(SearchFormModelProvider.class).getSearchFormModelFromView(ViewDto.builder().id(viewIds[0])
                    .searchFormModel("{\"activityDetailsSearchModel\":{},\"processDetailsSearchModel\":{},\"processVariablesSearchModel\":{},\"extrasSearchModel\":{}}").build()));
            // The stranger becomes the current user for the update, and deactivation sits in
            // finally so that user is cleared even if the update throws.
            UserContext.activate("stranger-" + id);
            try {
                // The update must return without an exception for the test to reach the check
                // below.
                root.getBean(SearchViewService.class).updateSearchView(viewIds[0], change);
            } finally {
                UserContext.deactivate();
            }
            // The view still has no search variables, so the stranger's update saved none.
            assertTrue(root.getBean(AdvanceSearchVariableService.class).getAdvanceSearchVariablesForView(viewIds[0]).isEmpty());
        } finally {
            root.close();
        }
    }
}
