/*
 * Hibernate DAO for processes; its only method of its own removes a process's data from the index
 * table of its definition.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.util.CoreTools;
import com.valdador.pwfl.support.HibernateBaseDao;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDao;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import org.springframework.stereotype.Repository;

@Repository
public class ProcessDaoImpl extends HibernateBaseDao<Process, Long> implements ProcessDao {

	@Override
	public void deleteProcessDataFromIdxTable(String processId) {
		// An unknown process id ends the call with nothing removed.
		ProcessEntity process = getSession().get(ProcessEntity.class, processId);
		if (process == null) {
			return;
		}
		String table = CoreTools.GetProcessTypesTable(process.getProcessDefinition().getProcessDefinitionId());
		// Where no table name comes back for the definition, nothing is rolled back.
		if (table != null) {
			CoreTools.rollbackPmIdxData(processId, table);
		}
	}
}
