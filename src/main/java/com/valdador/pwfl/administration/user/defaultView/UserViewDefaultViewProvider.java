/*
 * Builds default views for a user's saved process search views. It merges the user's own views
 * with the public views found for that user and removes duplicates through a set. If anything
 * remains, it emits a "my views" header at order 10000 and then one entry per view. Each entry has
 * a fresh search id, so URLs differ on every call.
 */
package com.valdador.pwfl.administration.user.defaultView;

import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.CoreTools;
import com.valdador.plugin.framework.defaultView.DefaultView;
import com.valdador.plugin.framework.defaultView.DefaultViewProvider;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.view.ViewService;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
class UserViewDefaultViewProvider implements DefaultViewProvider {

    private static final int VIEWS_ORDER = 10000;

    private final ViewService viewService;
    private final MessageHelperBean messageHelper;

    @Override
    public List<DefaultView> getDefaultViewsForUser(String userId) {
        Set<UserSearchViewTable> userViews = getUserViews(userId);
        // With no views, an immutable empty list is returned and no header is emitted.
        if (userViews.isEmpty()) {
            return List.of();
        }

        List<DefaultView> defaultViews = new LinkedList<>();
        defaultViews.add(new DefaultView("myviews", messageHelper.getMessage("Moje_widoki"), "WorkflowViews.do", VIEWS_ORDER));

        // Counter starts at 1, so entries get orders 10001, 10002 and so on. HashSet iteration
        // order is undefined, though, so which view gets which number can vary.
        int counter = 1;
        for (UserSearchViewTable userView : userViews) {
            defaultViews.add(new DefaultView(
                "myview_" + userView.getId(),
                viewService.getViewTranslation(userView.getId(), TranslatedFieldType.NAME),
                String.format("NewAdvanceProcessSearchView.do?viewId=%s&searchId=%s", userView.getId(), UUID.randomUUID()),
                VIEWS_ORDER + counter,
                1));
            counter++;
        }
        return defaultViews;
    }

    private Set<UserSearchViewTable> getUserViews(String userId) {
        // The raw List cast turns the mapped entities into a mutable list so public views can be
        // appended.
        List<UserSearchViewTable> userViews = (List) viewService.getMyViewsForUser(userId).stream()
            .map(UserSearchViewTable::toEntity)
            .collect(Collectors.toList());
        List<UserSearchViewTable> publicUserViews = CoreTools.getAllUserSearchViewsForUserWithType(userId, "public");
        // A null result from the public view lookup is skipped rather than added.
        if (publicUserViews != null) {
            userViews.addAll(publicUserViews);
        }
        // Duplicates are removed only as far as UserSearchViewTable's equals and hashCode treat
        // two views as equal.
        return new HashSet<>(userViews);
    }
}
