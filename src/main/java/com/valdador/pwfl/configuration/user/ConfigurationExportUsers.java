/*
 * Builds the user section of a configuration export, one DTO per user, sorted by display value.
 * Users, user settings, document classes and links are each loaded once. The loop then filters the
 * settings and the caller-supplied views and rights for each user in memory. Settings are matched
 * on user object id, document views on user name, and rights on user name as resource id, keeping
 * only non-group system-level rights. Settings are read in their own Hibernate transaction through
 * TransactionWrapper. The three list arguments are only filtered here and never queried.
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
import com.valdador.pwfl.configuration.converters.user.ConfigurationDtoUserConverter;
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
     * The three lists cover all users and are scanned once per user, so the cost grows with users
     * times list size. The result is a new list and holds no order from the finder.
     */
    public List<ConfigurationDtoUser> exportConfiguration(List<DocumentViewsTable> viewsForAllProcesses, List<UserSearchViewTable> allViewsInBase, List<Right> allRights) {
        List<ConfigurationDtoUser> usersDto = new ArrayList<>();

        List<User> users = userFinder.getAll("groups", "positions");

        // Settings for every user are read in one query before the loop, rather than one query per
        // user.
        List<UserData> usersData = getAllSettings();

        // Document classes and links are read once and shared by every user's settings and view
        // conversion.
        List<DocumentClass> docClasses = documentClassService.getAll();
        List<Link> links = linkService.getAll();
        for (User user : users) {
            ConfigurationDtoUser userDto = ConfigurationDtoUserConverter.convertToDto(user);
            // Settings whose user is null, which the outer join in getAllSettings can return, are
            // dropped by the null check before the object ids are compared.
            List<UserData> userData = usersData.stream().filter(ud -> ud.getUser() != null && ud.getUser().getObjectId().equals(user.getObjectId())).collect(Collectors.toList());
            userDto.getSettings().setList(ConfigurationDtoUserSettingConverter.convertToDto(userData, docClasses, links, allViewsInBase));

            // Views are tied to users by name: getUser_id holds the user name here, not the object
            // id used for settings just above.
            List<DocumentViewsTable> userViewsForAllProcesses = viewsForAllProcesses.stream().filter(uv -> uv.getUser_id().equals(user.getUserName())).collect(Collectors.toList());
            userDto.getDocumentViews().setList(ConfigurationDtoDocumentViewConverter.convertToDto(userViewsForAllProcesses, docClasses));

            // Rights come from the shared list, filtered by getUserRights for this user only.
            userDto.getRights().setList(getUserRights(user, allRights));
            usersDto.add(userDto);

            log.trace("[CONFIG TRANSFER] User {} loaded", userDto.getUserName());
            log.trace("[CONFIG TRANSFER] User {} document views {} loaded", userDto.getUserName(), userViewsForAllProcesses.stream().map(DocumentViewsTable::getDocument_view_name).collect(Collectors.joining(", ")));
        }

        // Sorting happens once, after every user is built, using String natural order, which is
        // case-sensitive: "Zoe" sorts before "adam" because uppercase letters come first.
        return usersDto.stream().sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue())).collect(Collectors.toList());
    }

    /**
     * Uses a left outer join on the user alias, so settings rows with no user are still returned,
     * and the export loop's null check then skips them. The query runs inside its own Hibernate
     * transaction opened through TransactionWrapper.
     */
    public List<UserData> getAllSettings() {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            DetachedCriteria dc = DetachedCriteria.forClass(UserData.class);
            dc.createAlias("user", "user", JoinType.LEFT_OUTER_JOIN);

            return dc.getExecutableCriteria(session).list();
        });
    }

    /**
     * Keeps a right only if it is not a group right, its resource id equals the user name, and its
     * level counts as a system right. The group check stops a group right from being taken as a
     * user right when the group shares the user's name.
     */
    private List<ConfigurationDtoRight> getUserRights(User user, List<Right> allRights) {
        List<Right> userRights = allRights.stream().filter(r ->
                !r.getGroup() && r.getResourceId().equals(user.getUserName()) && ConfigurationDtoRight.isSystemRight(r.getLevel())
        ).collect(Collectors.toList());

        return ConfigurationDtoRightConverter.convertToDto(userRights);
    }
}
