/*
 * Removes every dashboard share granted to one user. It finds those shares with a criteria query
 * on the user property. Each share is then taken out of its dashboard's share collection and
 * deleted through the inherited DAO.
 */
package com.valdador.pwfl.dashboard.internal.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.dashboard.persistence.DashboardShareDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class DashboardShareDaoImpl extends HibernateEditableDao<DashboardShare, Long>
        implements DashboardShareDao {

    @Override
    public void removeDashboardSharesForUser(User user) {
        // The user name is read before any query, so a null user fails here.
        log.debug("Removing dashboard shares to user {}", user.getUserName());

        DetachedCriteria criteria = DetachedCriteria.forClass(DashboardShare.class);
        criteria.add(Restrictions.eq("user", user));

        List<DashboardShare> dashboardShares = findByCriteria(criteria);
        for (DashboardShare share : dashboardShares) {
            UserDashboard dashboard = share.getDashboard();
            // Dropping the share from the loaded dashboard's collection before the delete means
            // the dashboard no longer lists a share that is being removed.
            dashboard.getDashboardShares().remove(share);

            delete(share);
        }
    }
}
