package com.valdador.pwfl.administration.substitution;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * A substitution as the page of the delegations shows it: the users by their names, the role by its
 * name (none: every role), the process type (none: every one) and the dates.
 */
@Getter
public class SubstitutionDto
{
	private Long id;
	private String substituted;
	private String substitute;
	private String roleName;
	private String processDefId;
	private Date startDate;
	private Date finishDate;

	public static List<SubstitutionDto> build(List<Substitution> substitutions)
	{
		return substitutions.stream().map(SubstitutionDto::build).collect(Collectors.toList());
	}

	private static SubstitutionDto build(Substitution substitution)
	{
		SubstitutionDto dto = new SubstitutionDto();
		dto.id = substitution.getId();
		dto.substituted = substitution.getSubstituted().getUserName();
		dto.substitute = substitution.getSubstitute().getUserName();
		dto.roleName = substitution.getRole() == null ? null : substitution.getRole().getRoleName();
		dto.processDefId = substitution.getProcessDefId();
		dto.startDate = new Date(substitution.getLStartDate());
		dto.finishDate = substitution.getLFinishDate() == null ? null : new Date(substitution.getLFinishDate());
		return dto;
	}
}
