package com.valdador.pwfl.audit.builder;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder.ManualAudit;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.Date;
import java.util.Map;

/**
 * An audit entry of an action, timed from the builder's creation to its build: its user is the
 * one that the thread works for (UserContext), else the logged user; built as a success or a
 * failure, and stored as ManualAuditBuilder stores it.
 */
public class AuditBuilder {

	private final ManualAuditBuilder builder = ManualAuditBuilder.getInstance().started(new Date());

	public static AuditBuilder getInstance() {
		AuditBuilder auditBuilder = new AuditBuilder();
		auditBuilder.builder.username(UserContext.isActive() ? UserContext.current().getUser().getUserName() : SessionUtils.getLoggedUserName());
		return auditBuilder;
	}

	public AuditBuilder type(AuditTypes type) {
		builder.type(type);
		return this;
	}

	public AuditBuilder params(Map<String, ?> params) {
		builder.params(params);
		return this;
	}

	public ManualAudit buildSuccess() {
		return builder.success(true).build();
	}

	public ManualAudit buildFailure() {
		return builder.success(false).build();
	}
}
