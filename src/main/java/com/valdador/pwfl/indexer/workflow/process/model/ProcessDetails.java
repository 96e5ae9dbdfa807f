/*
 * Immutable Lombok value holding a process's identifiers, localized name and description maps,
 * state, lifecycle dates, version and initiator; ProcessModel reads its ids and version to place
 * and version the indexed document.
 */
package com.valdador.pwfl.indexer.workflow.process.model;

import com.valdador.pwfl.indexer.workflow.user.model.UserModel;
import com.valdador.pwfl.workflow.process.ProcessState;

import java.util.Date;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Value;

/**
 * The forced private no-args constructor leaves every field null.
 */
@Value
@AllArgsConstructor
@Builder
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
public class ProcessDetails {
	String processId;
	String packageId;
	String processDefId;
	Long packageVersion;
	Map<String, String> name;
	Map<String, String> description;
	ProcessState state;
	Date createdDate;
	Date startedDate;
	Date endDate;
	Date deadlineDate;
	Long version;
	UserModel initiator;
}
