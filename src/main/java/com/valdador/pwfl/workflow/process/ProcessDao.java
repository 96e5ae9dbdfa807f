package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.BaseDao;

public interface ProcessDao extends BaseDao<Process, Long> {

	/** Removes the process's row from its definition's index table. */
	void deleteProcessDataFromIdxTable(String processId);
}
