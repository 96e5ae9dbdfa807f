/*
 * Spring service named "domainService" and annotated @Provides(DomainService.class) that answers
 * domain lookups by name, by id, or as a light list, all through DomainDao.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.plugin.framework.service.Provides;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "domainService")
@Transactional
@Provides(DomainService.class)
public class DomainServiceImpl implements DomainService {

    @Autowired
    private DomainDao dao;

    @Override
    public Domain getByName(String name, String... joins){
        // Matches on the domainName property; the join names are passed through to the DAO
        // unchanged.
        return dao.getByField("domainName",name,joins);
    }

    @Override
    public List<Domain> getDomainList() {
        // The projection loads only domainName and id, and aliasToBean copies them onto new Domain
        // instances, so other fields of the listed domains stay unset.
        DetachedCriteria dc = DetachedCriteria.forClass(Domain.class);
        ProjectionList pl = Projections.projectionList();
        // Each alias must equal a Domain property name for aliasToBean to set it.
        pl.add(Projections.property("domainName"),"domainName");
        pl.add(Projections.property("id"),"id");
        dc.setProjection(pl);
        dc.setResultTransformer(Transformers.aliasToBean(Domain.class));

        return dao.findByCriteria(dc);
    }

    @Override
    public Domain getDomain(Long id) {
        return dao.get(id);
    }
}
