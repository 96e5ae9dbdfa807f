package com.valdador.pwfl.audit.builder;

import com.talrarex.database.hibernate.query.NamedParametersQuery;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An audit entry that the code writes itself: its type, user, start and stop, success and
 * parameters. log() stores it in pm_audit, the parameters as "name=value" joined by
 * "@AUDIT_PARAM@", as the audit's readers split them.
 */
public class ManualAuditBuilder {

	public static final String PARAM_SEPARATOR = "@AUDIT_PARAM@";

	private AuditTypes type;
	private String username;
	private Date started;
	private Date stopped;
	private boolean success;
	private Map<String, ?> params = new HashMap<>();

	public static ManualAuditBuilder getInstance() {
		return new ManualAuditBuilder();
	}

	public ManualAuditBuilder type(AuditTypes type) {
		this.type = type;
		return this;
	}

	public ManualAuditBuilder username(String username) {
		this.username = username;
		return this;
	}

	public ManualAuditBuilder started(Date started) {
		this.started = started;
		return this;
	}

	public ManualAuditBuilder stopped(Date stopped) {
		this.stopped = stopped;
		return this;
	}

	public ManualAuditBuilder success(boolean success) {
		this.success = success;
		return this;
	}

	public ManualAuditBuilder params(Map<String, ?> params) {
		this.params = params;
		return this;
	}

	/**
	 * The entry as it is now; a start or stop not given is the time of this call.
	 */
	public ManualAudit build() {
		Date now = new Date();
		return new ManualAudit(type, username, started != null ? started : now, stopped != null ? stopped : now, success,
				params.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue())
						.collect(Collectors.joining(PARAM_SEPARATOR)));
	}

	public static class ManualAudit {
		private final Map<String, Object> row = new HashMap<>();

		ManualAudit(AuditTypes type, String username, Date started, Date stopped, boolean success, String params) {
			row.put("type", type.name());
			row.put("userId", username);
			row.put("threadId", Thread.currentThread().getName());
			row.put("started", started.getTime());
			row.put("stopped", stopped.getTime());
			row.put("duration", stopped.getTime() - started.getTime());
			row.put("success", success);
			row.put("params", params);
		}

		public void log() {
			new NamedParametersQuery("INSERT INTO pm_audit (userid, threadid, audittype, auditstarted, auditstopped,"
					+ " auditduration, auditsuccess, auditparams) VALUES (:userId, :threadId, :type, :started, :stopped,"
					+ " :duration, :success, :params)", row, null).executeUpdate();
		}
	}
}
