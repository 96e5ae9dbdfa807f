/*
 * Finds saved substitutions that clash in time with a given one, through the dao field from
 * BaseFinderImpl that Spring fills via the setter. Rows must share the substituted user,
 * substitute, process type and role. A null process type or role matches only rows where it is
 * null too, so an every-role substitution never clashes with a one-role one.
 */
package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class SubstitutionFinderImpl extends BaseFinderImpl<Substitution, Long, SubstitutionDao> implements SubstitutionFinder {

    @Autowired
    public void setDao(SubstitutionDao dao) {
        this.dao = dao;
    }

    @Override
    public List<Substitution> findOverlappedSubstitutions(Substitution substitution) {
        // A stored row can overlap only when it is open-ended or ends no earlier than this one
        // starts.
        DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class)
                .add(Restrictions.eq("substituted", substitution.getSubstituted()))
                .add(Restrictions.eq("substitute", substitution.getSubstitute()))
                .add(substitution.getProcessDefId() == null ? Restrictions.isNull("processDefId")
                        : Restrictions.eq("processDefId", substitution.getProcessDefId()))
                .add(substitution.getRole() == null ? Restrictions.isNull("role") : Restrictions.eq("role", substitution.getRole()))
                .add(Restrictions.or(Restrictions.isNull("lFinishDate"),
                        Restrictions.ge("lFinishDate", substitution.getLStartDate())));
        // An open-ended substitution has no upper bound. Both bounds are inclusive, so 10..20 and
        // 20..30 overlap.
        if (substitution.getLFinishDate() != null) {
            dc.add(Restrictions.le("lStartDate", substitution.getLFinishDate()));
        }
        // A saved substitution is left out, so an edit never clashes with its own row.
        if (substitution.getId() != null) {
            dc.add(Restrictions.ne("id", substitution.getId()));
        }
        return dao.findByCriteria(dc);
    }
}
