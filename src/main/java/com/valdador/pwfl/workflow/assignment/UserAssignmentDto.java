/*
 * Converts rows of the assignment queries, given as column-name maps, to DTOs and back. Both
 * directions use the same lowercase column names plus the version column, whose name the native
 * database layer gives. A row converted to a DTO and back therefore keeps those ten columns, with
 * state as text.
 */
package com.valdador.pwfl.workflow.assignment;

import com.talrarex.database.dbspecific.NativeDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of the engine's assignments table, with its activity's state and definition ids, as the
 * assignment queries read it.
 */
@Getter
@Setter
public class UserAssignmentDto {

	private Long activity;
	private String activityId;
	private String processId;
	private String processDefName;
	private Integer isAccepted;
	private String state;
	private Integer version;
	private String processDefId;
	private String activityDefId;
	private String username;

	public static UserAssignmentDto convertToDto(Map<String, Object> row) {
		UserAssignmentDto dto = new UserAssignmentDto();
		// These are plain casts: a value of another type, such as an Integer where a Long is
		// expected, throws ClassCastException, while a missing column gives null.
		dto.setActivity((Long) row.get("activity"));
		dto.setActivityId((String) row.get("activityid"));
		dto.setProcessId((String) row.get("activityprocessid"));
		dto.setProcessDefName((String) row.get("activityprocessdefname"));
		dto.setIsAccepted((Integer) row.get("isaccepted"));
		// state is kept as text whatever its column type, and stays null when the column is null.
		dto.setState(row.get("state") == null ? null : row.get("state").toString());
		// The version column's name depends on the database, so it is looked up rather than
		// written out.
		dto.setVersion((Integer) row.get(NativeDatabase.getSharkObjectVersionColumnName()));
		dto.setProcessDefId((String) row.get("processdefinitionid"));
		dto.setActivityDefId((String) row.get("activitydefinitionid"));
		dto.setUsername((String) row.get("resourceid"));
		return dto;
	}

	public static List<UserAssignmentDto> convertToDto(List<Map<String, Object>> rows) {
		List<UserAssignmentDto> dtos = new ArrayList<>();
		// Produces one DTO per row, in the rows' order; an empty list gives an empty list.
		rows.forEach(row -> dtos.add(convertToDto(row)));
		return dtos;
	}

	/** The rows again, under the columns that the queries read them from. */
	public static List<Map<String, Object>> convertToMap(List<UserAssignmentDto> dtos) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (UserAssignmentDto dto : dtos) {
			Map<String, Object> row = new HashMap<>();
			row.put("activity", dto.getActivity());
			row.put("activityid", dto.getActivityId());
			row.put("activityprocessid", dto.getProcessId());
			row.put("activityprocessdefname", dto.getProcessDefName());
			row.put("isaccepted", dto.getIsAccepted());
			row.put("state", dto.getState());
			row.put(NativeDatabase.getSharkObjectVersionColumnName(), dto.getVersion());
			row.put("processdefinitionid", dto.getProcessDefId());
			row.put("activitydefinitionid", dto.getActivityDefId());
			row.put("resourceid", dto.getUsername());
			rows.add(row);
		}
		return rows;
	}
}
