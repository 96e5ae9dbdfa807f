/*
 * Stand-in: Spring 5 no longer ships its Hibernate 4 package, which the user service still imports.
 * The Hibernate 5 transaction manager under the old name, so that the one manager of the context
 * answers to both.
 */
package org.springframework.orm.hibernate4;

public class HibernateTransactionManager extends org.springframework.orm.hibernate5.HibernateTransactionManager {
}
