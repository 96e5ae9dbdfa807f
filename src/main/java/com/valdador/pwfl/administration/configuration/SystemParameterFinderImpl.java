/*
 * Runs Hibernate criteria queries for categories and parameters in read-only transactions on the
 * current session; the joins arguments name extra associations to fetch eagerly in the same query.
 */
package com.valdador.pwfl.administration.configuration;

import java.util.List;

import org.hibernate.FetchMode;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SystemParameterFinderImpl implements SystemParameterFinder {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<Category> getAllCategories(String... joins) {
        // The parameter list is join-fetched so it stays readable after the transaction closes.
        DetachedCriteria dc = DetachedCriteria.forClass(Category.class)
                .setFetchMode("systemParameters", FetchMode.JOIN);
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        // The join returns one row per parameter; this folds them back, so a category with three
        // parameters appears once, not three times.
        dc.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return dc.getExecutableCriteria(sessionFactory.getCurrentSession()).list();
    }

    @Override
    @Transactional(readOnly = true)
    public Category findCategory(String key) {
        // uniqueResult returns null when no row matches; the key column is unique, so at most one
        // can.
        return (Category) DetachedCriteria.forClass(Category.class).add(Restrictions.eq("key", key))
                .getExecutableCriteria(sessionFactory.getCurrentSession()).uniqueResult();
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<SystemParameter> findByCategory(String categoryKey, String... joins) {
        // The alias joins the category so its key can be restricted.
        DetachedCriteria dc = DetachedCriteria.forClass(SystemParameter.class).createAlias("category", "category")
                .add(Restrictions.eq("category.key", categoryKey));
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        return dc.getExecutableCriteria(sessionFactory.getCurrentSession()).list();
    }
}
