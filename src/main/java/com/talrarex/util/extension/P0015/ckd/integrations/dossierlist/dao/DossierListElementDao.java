/*
 * Data access for dossier list entries, built on HibernateEditableDao with DossierKey as the
 * identifier.
 */
package com.talrarex.util.extension.P0015.ckd.integrations.dossierlist.dao;

import com.talrarex.util.extension.P0015.ckd.integrations.dossierlist.DossierKey;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierlist.DossierListElement;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class DossierListElementDao extends HibernateEditableDao<DossierListElement, DossierKey> {

	public DossierListElement getIfExistsByKey(DossierKey key) {
		return get(key);
	}

	/**
	 * Dossier sklepu otwarte w IPAO, których data sprawdzenia jest inna niż podana.
	 */
	public List<DossierListElement> getAllIpaoOpenNotUpdated(int store_no, Date date_of_check) {
		// An entry that was never checked (null date) also matches, because the <> test alone
		// would be unknown for null and would exclude it. Passed the date of the current check,
		// the query returns open entries not yet stamped with that date.
		return getSession().createQuery("from DossierListElement where key.store_no = :store and ipao_open = true"
				+ " and (date_of_check is null or date_of_check <> :checked)", DossierListElement.class)
				.setParameter("store", store_no).setParameter("checked", date_of_check).list();
	}
}
