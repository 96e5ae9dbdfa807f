package com.valdador.pwfl.archive;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.documents.DocumentActions;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The actions of the document classes: found by their event, and run through the handlers that
 * DocumentActions builds for them (archive events as for a new document in the archive, process
 * events as for a new document in a process), in one engine transaction. The actions are found
 * through the finder's transactional proxy.
 */
@Service
public class DocumentClassActionServiceImpl extends BaseFinderImpl<DocumentClassAction, Long, DocumentClassActionDao>
		implements DocumentClassActionFinder, DocumentClassActionService {

	@Autowired
	public void setDao(DocumentClassActionDao dao) {
		this.dao = dao;
	}

	@Override
	@Transactional
	public List<DocumentClassAction> findByType(Long docClassId, DocumentEventTypes eventType) {
		return findByCriteria(DetachedCriteria.forClass(DocumentClassAction.class)
				.add(Restrictions.eq("documentClass.id", docClassId))
				.add(Restrictions.eq("eventType", eventType))
				.addOrder(Order.asc("id")));
	}

	@Override
	public void executeArchiveActions(WfDocument document, DocumentEventTypes eventType) {
		execute(document, eventType, actions -> DocumentActions.getNewDocInArchiveHandlers(actions, null));
	}

	@Override
	public void executeProcessActions(WfDocument document, DocumentEventTypes eventType, String processId, String activityId) {
		execute(document, eventType, actions -> DocumentActions.getNewDocInProcessActionHandlers(actions, processId, activityId));
	}

	private void execute(WfDocument document, DocumentEventTypes eventType, Handlers handlers) {
		try {
			new SharkTransactionTemplate().execute((st, status) -> {
				DocumentActions.execute((WfActivityTransaction) st, handlers.of(FinderFactory.getDocumentClassActionFinder().findByType(document.getDocumentClassId(), eventType)),
						String.valueOf(document.getDocumentClassId()), String.valueOf(document.getFile().getId()), eventType);
				return null;
			});
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	private interface Handlers {
		List<DocumentEventHandler> of(List<DocumentClassAction> actions) throws Exception;
	}
}
