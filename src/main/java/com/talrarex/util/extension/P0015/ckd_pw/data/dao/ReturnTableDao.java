/*
 * Reads and writes ReturnTable rows through the current Hibernate session. The class-level
 * @Transactional gives each public call a Spring transaction, which getCurrentSession needs.
 */
package com.talrarex.util.extension.P0015.ckd_pw.data.dao;

import com.talrarex.util.extension.P0015.ckd_pw.data.ReturnTable;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class ReturnTableDao {

	@Autowired
	private SessionFactory sessionFactory;

	public ReturnTable getIfExistsByNrBonuAndSklep(String nr_bonu, int store_no) {
		return getBy("nr_bonu_wyjscia", nr_bonu, store_no);
	}

	public ReturnTable getIfExistsByNrOdbioruAndSklep(String nr_odbioru, int store_no) {
		return getBy("nr_odbioru", nr_odbioru, store_no);
	}

	private ReturnTable getBy(String property, String value, int store_no) {
		// The property name is spliced into the HQL, so only the two fixed names above reach here.
		// Ordering by id descending and taking one result keeps the newest row when duplicates
		// exist, and null comes back when there is none.
		return sessionFactory.getCurrentSession().createQuery("from ReturnTable where " + property + " = :value and store_no = :store"
				+ " order by id desc", ReturnTable.class).setParameter("value", value).setParameter("store", store_no).setMaxResults(1)
				.uniqueResult();
	}

	public void addReturnTable(ReturnTable returnTable) {
		sessionFactory.getCurrentSession().save(returnTable);
	}

	public void updateReturnTable(ReturnTable returnTable) {
		sessionFactory.getCurrentSession().merge(returnTable);
	}
}
