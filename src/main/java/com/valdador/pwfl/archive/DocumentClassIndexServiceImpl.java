/*
 * Read service for the indexes of a document class, exposed as DocumentClassIndexFinder. The
 * findByDocumentClass overloads chain: the id-only form sorts by orderId ascending, and the paged
 * form without a locale uses the current thread's locale from LocaleContextHolder. The paged form
 * takes translated names and descriptions from TranslatedResultsQueryBuilder, copies them onto the
 * entities and pairs the page with a separate total count. Class-level @Transactional wraps each
 * public method in a transaction.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.translation.TranslatedResultsQueryBuilder;
import com.valdador.pwfl.translation.configElements.DocumentClassIndexTranslation;
import com.valdador.pwfl.translation.configElements.dao.DocumentClassIndexTranslationDao;
import com.valdador.pwfl.translation.support.TranslatedResult;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentClassIndexService")
@Provides(DocumentClassIndexFinder.class)
@Transactional
public class DocumentClassIndexServiceImpl extends BaseFinderImpl<DocumentClassIndex, Long, DocumentClassIndexDao> implements DocumentClassIndexFinder {
	
	@Autowired
	private DocumentClassIndexTranslationDao translationDao;

	/**
	 * Setter injection fills the inherited dao field that every query here runs through.
	 */
	@Autowired
	public void setDao(DocumentClassIndexDao dao) {
		this.dao = dao;
	}

	@Override
	public List<DocumentClassIndex> findByDocumentClass(Long docClassId) {
		Sorter sorter = new Sorter("orderId", SortDirection.ASC);
		return findByDocumentClass(docClassId, sorter);
	}

	public List<DocumentClassIndex> findByDocumentClass(Long docClassId, Sorter sorter) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassIndex.class);
		// A null sorter leaves the result unordered; the order is added on the root, before the
		// criteria switches to the association.
		if (sorter != null) {
			if (sorter.getDirection() == SortDirection.ASC) {
				dc.addOrder(Order.asc(sorter.getProperty()));
			} else {
				dc.addOrder(Order.desc(sorter.getProperty()));
			}
		}
		// createCriteria returns a criteria rooted at documentClass, so idEq below matches the
		// class's id, not the index's; distinct root entities drop duplicate index rows the join
		// can produce.
		dc = dc.createCriteria("documentClass");
		dc.add(Restrictions.idEq(docClassId));
		dc.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		return dao.findByCriteria(dc);
	}

	public CountedResult<DocumentClassIndex> findByDocumentClass(Long docClassId, Integer start, Integer limit, String sortBy,
			SortDirection sortDirection) {
		return findByDocumentClass(docClassId, LocaleContextHolder.getLocale(), start, limit, sortBy, sortDirection);
	}

	public CountedResult<DocumentClassIndex> findByDocumentClass(Long docClassId, Locale locale, Integer start, Integer limit, String sortBy,
			SortDirection sortDirection) {
		List<TranslatedResult<DocumentClassIndex>> results = new TranslatedResultsQueryBuilder<DocumentClassIndex>(DocumentClassIndex.class)
				.withName("name", "translatedName").withDescription("description", "translatedDescription")
				.withCustomRestriction("documentClass.id", docClassId).forLocale(locale).sortedBy(sortBy, sortDirection).execute(start, limit);
		// Each returned entity is the query's own object with its translated fields set, so
		// callers read translatedName and translatedDescription from it.
		List<DocumentClassIndex> data = results.stream().map(result -> {
			DocumentClassIndex documentClassIndex = result.getEntity();
			documentClassIndex.setTranslatedName(result.getTranslatedName());
			documentClassIndex.setTranslatedDescription(result.getTranslatedDescription());
			return documentClassIndex;
		}).collect(Collectors.toList());
		// The total is counted with only the class restriction and ignores start and limit: for 25
		// indexes, a page of 10 still reports 25.
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DocumentClassIndex.class);
		detachedCriteria.add(Restrictions.eq("documentClass.id", docClassId));
		return new CountedResult<DocumentClassIndex>(count(detachedCriteria), data);
	}

	@Override
	public DocumentClassIndex findById(Long id) {
		return dao.get(id);
	}

	@Override
	public DocumentClassIndex findById(Long id, String... joins) {
		return dao.get(id, joins);
	}

	@Override
	public List<DocumentClassIndexTranslation> findDocumentClassIndexTranslationsForLocale(Locale locale, String... joins) {
		return translationDao.findByLocale(locale, joins);
	}
}
