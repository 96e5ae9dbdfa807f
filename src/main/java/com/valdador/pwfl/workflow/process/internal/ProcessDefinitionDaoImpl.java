/*
 * Spring repository that implements ProcessDefinitionDao wholly through the inherited
 * HibernateBaseDao, with no methods of its own.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateBaseDao;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessDefinitionDao;

import org.springframework.stereotype.Repository;

@Repository
public class ProcessDefinitionDaoImpl extends HibernateBaseDao<ProcessDefinition, Long> implements ProcessDefinitionDao {
}
