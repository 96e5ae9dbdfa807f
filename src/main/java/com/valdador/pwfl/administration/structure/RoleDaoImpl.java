package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class RoleDaoImpl extends HibernateEditableDao<Role, Long> implements RoleDao {

    @Override
    public Role getRole(String packageId, String processDefId, String roleId) {
        return findOne(DetachedCriteria.forClass(Role.class)
                .add(Restrictions.eq("packageId", packageId))
                .add(processDefId == null ? Restrictions.isNull("processDefId") : Restrictions.eq("processDefId", processDefId))
                .add(Restrictions.eq("roleId", roleId)));
    }
}
