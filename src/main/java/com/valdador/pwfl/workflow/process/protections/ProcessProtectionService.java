/*
 * Contract for reading and maintaining process protections, the per-resource right sets of a
 * process definition. A protection can be deleted either by DTO or by its resource id, group flag
 * and definition id. Adding and editing may throw SQLException.
 */
package com.valdador.pwfl.workflow.process.protections;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface ProcessProtectionService {

	ProcessProtectionDto getGlobalProcessProtection(String login, String processDefId, boolean isGroup);

	List<ProcessProtectionDto> getProcessProtectionsForProcess(String processDefId);

	Map<String, String> addProcessProtection(ProcessProtectionDto processProtection) throws SQLException;

	void editProcessProtection(ProcessProtectionDto processProtection) throws SQLException;

	void deleteProcessProtection(ProcessProtectionDto processProtection);

	void deleteProcessProtection(String resourceId, boolean isGroup, String processDefId);
}
