/*
 * Maps one row of pm_idxhistory, recording a change to a variable within a package and process
 * definition with its type and time. Rows are built through create or its Lombok builder, which
 * set every field but the id; Lombok also adds getters, setters and toString.
 */
package com.valdador.pwfl.workflowData.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name="pm_idxhistory")
@SequenceGenerator(name="pm_idxhistory_seq", sequenceName="pm_idxhistory_seq")
@Getter
@Setter
@ToString
public class DatafieldHistory {
	
	/**
	 * Drawn from the sequence pm_idxhistory_seq; stays null until the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_idxhistory_seq")
	private Long id;
	
	private String packageId;
	
	private String processDefId;
	
	@Column(nullable = false)
	private String variableId;
	
	@Column(nullable = true)
	private String variableClass;
	
	@Column(nullable = true)
	private String renamedColumn;
	
	@Column(nullable = true)
	private String renamedColumnClass;
	
	@Column(nullable = false)
	private Date changeDate;
	
	/**
	 * Stored as the constant's name, so renaming a ChangeType constant would leave existing rows
	 * unmatched.
	 */
	@Column(nullable = false)
	@Enumerated(EnumType.STRING)
	private ChangeType changeType;
	
    /**
     * The builder's build() calls this method, so changeDate is stamped with the current time and
     * cannot be passed in; the nullable=false columns are not checked here.
     */
    @Builder
    public static DatafieldHistory create(ChangeType changeType, String packageId, String processDefId, String variableId, String renamedColumn, String variableClass, String renamedColumnClass) {
        DatafieldHistory entity = new DatafieldHistory();
        entity.setChangeDate(new Date());
        entity.setChangeType(changeType);
        entity.setPackageId(packageId);
        entity.setProcessDefId(processDefId);
        entity.setVariableId(variableId);
        entity.setVariableClass(variableClass);
        entity.setRenamedColumn(renamedColumn);
        entity.setRenamedColumnClass(renamedColumnClass);
        return entity;
    }
}
