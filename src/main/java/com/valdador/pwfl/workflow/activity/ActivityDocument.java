package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * An archived file attached to a process, and to one of its activities where activity is set
 * (pm_activity_document): the version attached, who attached it and when.
 */
@Getter
@Setter
public class ActivityDocument {

	private Long id;
	private WfFile file;
	private WfFile version;
	private ProcessEntity process;
	private ActivityEntity activity;
	private User user;
	private Date date;
	private Boolean addedHere;
}
