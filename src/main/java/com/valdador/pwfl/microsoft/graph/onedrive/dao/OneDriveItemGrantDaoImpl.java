/*
 * Hibernate criteria lookups of OneDrive item grants by file. Both queries start from byFile,
 * which filters grants on the file's id. The per-user lookup narrows this further with a subquery
 * that turns the user name into that user's e-mail, so grants are matched by e-mail address rather
 * than by a link to the user row.
 */
package com.valdador.pwfl.microsoft.graph.onedrive.dao;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.microsoft.graph.onedrive.domain.OneDriveItemGrant;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class OneDriveItemGrantDaoImpl extends HibernateEditableDao<OneDriveItemGrant, Long> implements OneDriveItemGrantDao {

    @Override
    @Transactional
    public List<OneDriveItemGrant> getByFile(WfFile file) {
        return findByCriteria(byFile(file));
    }

    @Override
    @Transactional
    public Optional<OneDriveItemGrant> getByFileAndUser(WfFile file, String userName) {
        // Yields the email of each User with this userName; when no such user exists the IN
        // matches nothing and the Optional is empty.
        DetachedCriteria userEmail = DetachedCriteria.forClass(User.class)
                .add(Restrictions.eq("userName", userName))
                .setProjection(Projections.property("email"));
        return Optional.ofNullable(findOne(byFile(file).add(Subqueries.propertyIn("email", userEmail))));
    }

    /**
     * Builds new criteria on each call, so the subquery added by getByFileAndUser never carries
     * over into another query; a null file fails with NullPointerException on getId.
     */
    private DetachedCriteria byFile(WfFile file) {
        DetachedCriteria dc = DetachedCriteria.forClass(OneDriveItemGrant.class);
        dc.createAlias("file", "file");
        dc.add(Restrictions.eq("file.id", file.getId()));
        return dc;
    }
}
