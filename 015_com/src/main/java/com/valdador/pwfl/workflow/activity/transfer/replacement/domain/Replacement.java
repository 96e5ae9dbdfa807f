/*
 * JPA entity stored as pm_change_user_repl that records, for one process definition and one of its
 * variables, which kind of user data (login or full name) should be swapped when a user is
 * replaced. Its id comes from the sequence of the same name.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.domain;

import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Encja do przechowywania definicji podmiany danych użytkownika.
 *
 */
@Entity(name = "pm_change_user_repl")
@Builder
@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
public class Replacement {

	private static final String SEQ = "pm_change_user_repl_id";

	@Id
	@GeneratedValue(generator = SEQ)
	@SequenceGenerator(name = SEQ, sequenceName = SEQ)
	private Long id;

	@Column
	private String processDefId;

	@Column
	private String variableId;

	@Column
	@Enumerated(EnumType.STRING)
	private UserInfoType type;
	
	/**
	 * The id is left null, so the result is a new, unsaved entity. The type string must equal a
	 * constant name exactly, e.g. "LOGIN", or valueOf throws IllegalArgumentException.
	 */
	public static Replacement from(ReplacementDto dto) {
		return builder().processDefId(dto.getProcessDefId())
				.variableId(dto.getVariableId())
				.type(UserInfoType.valueOf(dto.getType())).build();
	}
}
