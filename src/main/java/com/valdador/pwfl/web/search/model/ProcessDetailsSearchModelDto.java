/*
 * Groups one value model per process attribute, covering definition, name, description, initiator,
 * state, dates and deadline, for a search over process details. A default instance starts with an
 * empty value model in every slot, and cloning yields copies whose nested values are independent
 * of the source. Builder and all-args instances keep whatever references they were given,
 * including null for any field left unset.
 */
package com.valdador.pwfl.web.search.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class ProcessDetailsSearchModelDto implements Serializable, Cloneable {

	private ValueSearchModelDto processDefinitionId;
	private ValueSearchModelDto name;
	private ValueSearchModelDto description;
	private ValueSearchModelDto initiator;
	private ValueSearchModelDto state;
	private ValueSearchModelDto createdDate;
	private ValueSearchModelDto finishedDate;
	private ValueSearchModelDto deadlineTimeDays;

	/**
	 * Every one of the eight fields gets its own new value model, so no two fields or instances
	 * share one.
	 */
	public ProcessDetailsSearchModelDto() {
		this.processDefinitionId = new ValueSearchModelDto();
		this.name = new ValueSearchModelDto();
		this.description = new ValueSearchModelDto();
		this.initiator = new ValueSearchModelDto();
		this.state = new ValueSearchModelDto();
		this.createdDate = new ValueSearchModelDto();
		this.finishedDate = new ValueSearchModelDto();
		this.deadlineTimeDays = new ValueSearchModelDto();
	}

	@Override
	protected ProcessDetailsSearchModelDto clone() throws CloneNotSupportedException {
		// After the shallow copy, each of the eight fields is replaced by a clone of its value
		// model. A field added later needs the same step, or it stays shared with the original.
		ProcessDetailsSearchModelDto cloned = (ProcessDetailsSearchModelDto) super.clone();
		cloned.setProcessDefinitionId(this.processDefinitionId.clone());
		cloned.setName(this.name.clone());
		cloned.setDescription(this.description.clone());
		cloned.setInitiator(this.initiator.clone());
		cloned.setState(this.state.clone());
		cloned.setCreatedDate(this.createdDate.clone());
		cloned.setFinishedDate(this.finishedDate.clone());
		cloned.setDeadlineTimeDays(this.deadlineTimeDays.clone());
		return cloned;
	}

}
