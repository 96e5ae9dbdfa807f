/*
 * A mutable bean for a process that implements Process. Lombok generates accessors for every
 * field, and getIndexValue reads from the indexValues map, which ProcessTransformer fills by index
 * id when a search returns the process.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.workflow.activity.ActivityEntity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A process read from the engine, with its definition, activities and index values when they are
 * joined.
 */
@Getter
@Setter
public class ProcessEntity implements Process {

	private Long objectId;
	private Long objectVersion;
	private String processId;
	private String rawName;
	private String description;
	private ProcessState state;
	private ProcessStateEntity processState;
	private Date createdTime;
	private Date startedTime;
	private Date lastStateTime;
	private String resourceRequesterId;
	private String activityRequesterProcessId;
	private String activityRequesterId;
	private ProcessDefinition processDefinition;
	private Set<ActivityEntity> activities;
	/**
	 * Starts as an empty map so that lookups work before any value is put; an index id with no
	 * entry reads as null.
	 */
	private Map<String, Object> indexValues = new HashMap<>();

	@Override
	public Object getIndexValue(String indexName) {
		return indexValues.get(indexName);
	}
}
