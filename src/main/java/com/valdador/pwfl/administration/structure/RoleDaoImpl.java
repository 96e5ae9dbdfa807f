package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class RoleDaoImpl extends HibernateEditableDao<Role, Long> implements RoleDao {

    @Override
    public Role getRole(String packageId, String processDefId, String roleId) {
        Role role = findOne(DetachedCriteria.forClass(Role.class)
                .add(Restrictions.eq("packageId", packageId))
                .add(processDefId == null ? Restrictions.isNull("processDefId") : Restrictions.eq("processDefId", processDefId))
                .add(Restrictions.eq("roleId", roleId)));
        // a role declared on the package serves each process of the package that declares none of that id
        return role == null && processDefId != null ? getRole(packageId, null, roleId) : role;
    }
}
