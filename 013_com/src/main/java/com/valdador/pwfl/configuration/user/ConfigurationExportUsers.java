/*
 * Builds the user part of a configuration export as DTOs sorted by display value.
 * exportConfiguration loads all users, all user settings, document classes and links once. For
 * each user it then filters the shared lists in memory: settings by the owning user's object id,
 * document views by user name, and rights through getUserRights. The caller supplies the view and
 * right lists, so those are read outside this class.
 */
package com.valdador.pwfl.configuration.user;

import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.Right;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserData;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.right.ConfigurationDtoRightConverter;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoDocumentViewConverter;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.sql.JoinType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportUsers {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationExportUsers.class);

    @Autowired
    private UserFinder userFinder;

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private LinkService linkService;

    /**
     * Each filter scans the full lists once per user, so the work grows with the number of users
     * times the number of settings, views and rights.
     */
    public List<ConfigurationDtoUser> exportConfiguration(List<DocumentViewsTable> viewsForAllProcesses,
                                    List<UserSearchViewTable> allViewsInBase, List<Right> allRights) {
        List<ConfigurationDtoUser> usersDto = new ArrayList<>();
        final List<User> users = userFinder.getAll("groups", "positions");
        // Settings of all users are read in one query and matched per user below, instead of one
        // query per user.
        List<UserData> usersData = getAllSettings();
        List<DocumentClass> docClasses = documentClassService.getAll();
        List<Link> links = linkService.getAll();
        for (User user : users) {
            ConfigurationDtoUser userDto = ConfigurationDtoUserConverter.convertToDto(user);

            // Settings without a user, which the outer join in getAllSettings keeps, are dropped
            // here by the null check.
            List<UserData> userData = usersData.stream()
                    .filter(ud -> ud.getUser() != null && ud.getUser().getObjectId().equals(user.getObjectId()))
                    .collect(Collectors.toList());
            userDto.getSettings().setList(ConfigurationDtoUserSettingConverter.convertToDto(userData, docClasses, links, allViewsInBase));

            // Views are matched by comparing their user_id field with the user name, not with the
            // object id used for settings.
            List<DocumentViewsTable> userViewsForAllProcesses = viewsForAllProcesses.stream()
                    .filter(uv -> uv.getUser_id().equals(user.getUserName()))
                    .collect(Collectors.toList());
            userDto.getDocumentViews().setList(ConfigurationDtoDocumentViewConverter.convertToDto(userViewsForAllProcesses, docClasses));

            userDto.getRights().setList(getUserRights(user, allRights));

            usersDto.add(userDto);
            log.trace("[CONFIG TRANSFER] User {} loaded", userDto.getUserName());
            log.trace("[CONFIG TRANSFER] User {} document views {} loaded", userDto.getUserName(), userViewsForAllProcesses.stream().map(DocumentViewsTable::getDocument_view_name).collect(Collectors.joining(", ")));
        }
        return usersDto.stream()
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    /**
     * Opens its own Hibernate transaction through the static TransactionWrapper accessor. The left
     * outer join on user keeps UserData rows that have no user.
     */
    public List<UserData> getAllSettings() {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            DetachedCriteria dc = DetachedCriteria.forClass(UserData.class);
            dc.createAlias("user","user" , JoinType.LEFT_OUTER_JOIN);
            return dc.getExecutableCriteria(session).list();
        });
    }

    /**
     * A right belongs to the user when its resource id equals the user name and it is not a group
     * right; of those, only type 0 rights at a system level are exported. The group export applies
     * the same filters with the group flag set, so a user and a group with the same name stay
     * apart.
     */
    private List<ConfigurationDtoRight> getUserRights(User user, List<Right> allRights) {
        List<Right> userRights = allRights.stream()
                .filter(r -> r.getResourceId().equals(user.getUserName()) && !r.getGroup())
                .filter(r -> r.getType() == 0)
                .filter(r -> ConfigurationDtoRight.isSystemRight(r.getLevel()))
                .collect(Collectors.toList());

        return ConfigurationDtoRightConverter.convertToDto(userRights);
    }
}
