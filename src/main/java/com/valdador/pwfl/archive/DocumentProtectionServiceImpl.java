/*
 * Reads, writes and deletes access rules for documents of a document class at two levels:
 * per-document DocumentProtection rows found with Hibernate criteria, and class-level
 * DocumentClassProtection rows keyed by class id, group flag and resource id. A resource is a user
 * or a group, both stored in the userId property and told apart by isGroup, so lookups and deletes
 * filter on both. Bulk deletes run as HQL through the QueryExecutor, while single-row changes go
 * through the two DAOs.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentProtectionService")
@Transactional
@Provides(DocumentProtectionService.class)
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentProtectionServiceImpl implements DocumentProtectionService {

    private final DocumentProtectionDao dao;

    private final DocumentClassProtectionDao docClassProtDao;

    private final QueryExecutor queryExecutor;

    private final MessageHelperBean messageHelper;

    @Override
    public List<DocumentProtection> getDocumentProtectionForUser(String userId, boolean isGroup, Long docClassId) {
        return getDocumentProtectionForResource(userId, isGroup, docClassId);
    }

    /**
     * Fixes the flag to false, so a group that shares the user's name is never matched.
     */
    public List<DocumentProtection> getDocumentProtectionForUser(String userId, Long docClassId) {
        return getDocumentProtectionForResource(userId, false, docClassId);
    }

	@Override
	public List<DocumentProtection> getDocumentProtectionForGroup(String groupName, Long docClassId) {
		return getDocumentProtectionForResource(groupName, true, docClassId);
	}

	@Override
	public List<DocumentProtection> getDocumentProtectionForResource(String resourceId, boolean isGroup, Long docClassId) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentProtection.class);
        dc.add(Restrictions.eq("userId", resourceId));

		// The alias lets the criteria filter on the associated class id as dc.id; the reassigned
		// criteria is the instance the restrictions go on.
		dc = dc.createAlias("documentClass", "dc");
		dc.add(Restrictions.eq("dc.id", docClassId));
		dc.add(Restrictions.eq("isGroup", isGroup));
		return dao.findByCriteria(dc);
	}

    @Override
    public List<DocumentProtection> getDocumentProtection(Long docClassId) {
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentProtection.class);

        dc = dc.createAlias("documentClass", "dc");
        dc.add(Restrictions.eq("dc.id", docClassId));
        return dao.findByCriteria(dc);
    }

    @Override
    public void deleteDocumentProtection(Long id) {
        // A missing id raises a ServiceException with a localized message rather than passing null
        // on to delete.
        DocumentProtection documentProtection = Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new ServiceException(
                        messageHelper.getMessage("Uprawnienie_o_podanym_id_nie_istnieje", id)
                ));
        dao.delete(documentProtection);
    }

	@Override
	public int deleteByResource(String resourceId, boolean isGroup) {
		String hqlQuery = "delete DocumentProtection dp where dp.isGroup=:isGroup and dp.userId=:userId";
		Query query = queryExecutor.createQuery(hqlQuery);
		query.setParameter("isGroup", isGroup);
		query.setString("userId", resourceId);
		return query.executeUpdate();
	}

	@Override
	public void createDocumentProtection(DocumentProtection dp) {
		dao.save(dp);
	}

    public void updateDocumentProtection(DocumentProtection dp) {
        dao.update(dp);
    }

    @Override
    public void createDocumentClassProtection(DocumentClassProtection dcp) {
        DocumentClassProtectionPk pk = dcp.getPk();
        DocumentClassProtection existingDocClassProtection = getDocumentClassProtection(pk);

        if(existingDocClassProtection != null) {
            existingDocClassProtection.setLogicalConnection(dcp.getLogicalConnection());
            docClassProtDao.update(existingDocClassProtection);
        } else {

            docClassProtDao.save(dcp);
        }
    }

    public void updateDocumentClassProtection(DocumentClassProtection dcp) {
        docClassProtDao.update(dcp);
    }

    @Override
    public DocumentClassProtection getDocumentClassProtection(DocumentClassProtectionPk pk) {

        return docClassProtDao.get(pk);
    }

	@Override
	public DocumentClassProtection getDocumentClassProtection(String resourceId, boolean isGroup, Long docClassId) {
		// The key constructor takes class id, group flag, resource id, the reverse of this
		// method's parameter order.
		DocumentClassProtectionPk pk = new DocumentClassProtectionPk(docClassId, isGroup, resourceId);
		return docClassProtDao.get(pk);
	}

	@Override
    public void deleteDocumentClassProtection(DocumentClassProtectionPk id) {
        // Per-document rules of the resource in this class are removed first, and the class-level
        // delete is skipped when no row exists, so an absent key is not an error.
        deleteDocumentProtection(id.getResourceId(), id.getIsGroup(), id.getDocClassId());
        DocumentClassProtection protection = getDocumentClassProtection(id);
        if (protection != null) {
            docClassProtDao.delete(protection);
        }
    }

	@Override
	public void deleteDocumentClassProtection(String resourceId, boolean isGroup, Long documentClassId) {
		deleteDocumentClassProtection(new DocumentClassProtectionPk(documentClassId, isGroup, resourceId));
	}

	public void deleteDocumentProtection(String resourceId, boolean isGroup, Long docClassId) {
		// Narrows the delete to one class through dp.documentClass.id; the row count is discarded.
		String hqlQuery = "delete DocumentProtection dp where dp.isGroup=:isGroup and dp.userId=:userId and dp.documentClass.id=:docClassId";
		Query query = queryExecutor.createQuery(hqlQuery);
		query.setParameter("isGroup", isGroup);
		query.setString("userId", resourceId);
		query.setLong("docClassId", docClassId);
		query.executeUpdate();
	}

	@Override
	public Long getIndexIdFromCondition(DocumentProtection documentProtection) {
		String condition = documentProtection.getCondition();
		if(StringUtils.isEmpty(condition)) {
			return null;
		}
		Pattern patter = Pattern.compile("[i][d][x][0][0][0]\\d+");
		Matcher m = patter.matcher(condition);

		if (m.find()) {
			String indexColumnName = m.group();
			return Long.valueOf(indexColumnName.replace("idx000",""));
		}
		return null;
	}
}
