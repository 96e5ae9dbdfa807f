/*
 * Each write allocates its own connection and commits at once, outside any SharkTransaction the
 * caller holds. It is skipped while the settings name no database URL. A failed write is only
 * logged and the caller goes on, whereas the engine's own persistence fails the call.
 */
package org.enhydra.shark;

import com.lutris.appserver.server.sql.DBConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import org.enhydra.dods.DODS;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the workflow engine: the rows of its instance tables (processes, activities,
 * assignmentstable, processdefinitions; the states in processstates and activitystates; the variables of
 * the closed activities in activitydata), written
 * from the in-memory processes on each change, where the settings name the engine's database. The
 * program reads them through its Hibernate mapping and its own SQL.
 */
public class InstanceTables {

    private static final Logger log = LoggerFactory.getLogger(InstanceTables.class);

    private interface Work {
        void run(DBConnection connection) throws Exception;
    }

    static boolean configured() {
        String database = SharkEngineManager.getInstance().getProperties().getProperty("DatabaseManager.DefaultDatabase");
        return database != null && SharkEngineManager.getInstance().getProperties()
                .getProperty("DatabaseManager.DB." + database + ".Connection.Url") != null;
    }

    private static void write(String what, Work work) {
        if (!configured()) {
            return;
        }
        try {
            DBConnection connection = DODS.getDatabaseManager().allocateConnection();
            try {
                work.run(connection);
                connection.commit();
            } finally {
                try {
                    connection.reset();
                } finally {
                    connection.release();
                }
            }
        } catch (Exception e) {
            log.error("Could not write the engine's rows of {}", what, e);
        }
    }

    private static void update(DBConnection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /** The processdefinitions rows of an opened package version's process definitions, as the engine makes them when it loads the package. */
    public static void store(Package pkg) {
        write(pkg.getId(), connection -> {
            for (Object definition : pkg.getWorkflowProcesses().toElements()) {
                storeDefinition(connection, pkg.getId(), pkg.getInternalVersion(), ((WorkflowProcess) definition).getId());
            }
        });
    }

    /** Writes a definition's row where it is missing; returns its name (package#version#definition). */
    private static String storeDefinition(DBConnection connection, String packageId, String version, String definitionId) throws Exception {
        String manager = packageId + "#" + version + "#" + definitionId;
        update(connection, "INSERT INTO processdefinitions (objectid, name, processdefinitionid, packageid, processdefinitionversion, "
                + "processdefinitioncreated) SELECT ?, ?, ?, ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM processdefinitions WHERE name = ?)",
                DODS.getDatabaseManager().allocateObjectId().toBigDecimal().longValue(), manager, definitionId, packageId,
                Long.parseLong(version), System.currentTimeMillis(), manager);
        return manager;
    }

    static void store(WfProcessImpl process) {
        write(process.getId(), connection -> {
            String packageId = process.packageId();
            String definitionId = process.processDefinitionId();
            String manager = storeDefinition(connection, packageId, process.packageVersion(), definitionId);
            update(connection, "INSERT INTO processes (id, objectid, version, name, description, state, processdefinition, pdefname, "
                    + "created, started, laststatetime, resourcerequesterid) VALUES (?, ?, ?, ?, ?, "
                    + "(SELECT objectid FROM processstates WHERE name = ?), "
                    + "(SELECT min(objectid) FROM processdefinitions WHERE name = ?), ?, ?, ?, ?, ?) "
                    + "ON CONFLICT (id) DO UPDATE SET version = EXCLUDED.version, state = EXCLUDED.state, "
                    + "started = EXCLUDED.started, laststatetime = EXCLUDED.laststatetime",
                    process.getId(), process.get_OId().toBigDecimal().longValue(), process.getVersion(), process.name(null),
                    process.description(null), process.state(), manager, manager,
                    process.createdTime(), process.startedTime(), process.lastStateTime(), process.requesterUsername());
        });
    }

    static void store(WfActivityWrapper activity) {
        write(activity.getActivityId(), connection -> {
            String accepted = null;
            for (WfAssignmentImpl assignment : activity.assignments()) {
                if (assignment.get_accepted_status()) {
                    accepted = assignment.username();
                }
            }
            if (activity.resourceId() != null) {
                accepted = activity.resourceId();
            }
            String manager = activity.process().packageId() + "#" + activity.process().packageVersion() + "#"
                    + activity.process().processDefinitionId();
            update(connection, "INSERT INTO activities (id, objectid, version, processid, activitydefinitionid, name, description, "
                    + "state, activated, started, laststatetime, resourceid, pdefname, process) VALUES (?, ?, ?, ?, ?, ?, ?, "
                    + "(SELECT objectid FROM activitystates WHERE name = ?), ?, ?, ?, ?, ?, (SELECT objectid FROM processes WHERE id = ?)) "
                    + "ON CONFLICT (id) DO UPDATE SET version = EXCLUDED.version, state = EXCLUDED.state, "
                    + "started = EXCLUDED.started, laststatetime = EXCLUDED.laststatetime, resourceid = EXCLUDED.resourceid",
                    activity.getActivityId(), activity.get_OId().toBigDecimal().longValue(), activity.getVersion(),
                    activity.getProcessId(), activity.getDefinitionId(), activity.name(), activity.description(null),
                    activity.state(), activity.createdTime(), activity.startedTime(), activity.lastStateTime(), accepted, manager,
                    activity.getProcessId());
            update(connection, "DELETE FROM assignmentstable WHERE activityid = ?", activity.getActivityId());
            for (WfAssignmentImpl assignment : activity.assignments()) {
                update(connection, "INSERT INTO assignmentstable (activity, activityid, processid, activityprocessid, "
                        + "activityprocessdefname, resourceid, isaccepted, version) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                        activity.get_OId().toBigDecimal().longValue(), activity.getActivityId(), activity.getProcessId(),
                        activity.getProcessId(), manager, assignment.username(), assignment.get_accepted_status() ? 1 : 0,
                        activity.getVersion());
            }
        });
    }

    /** The variables of an activity that closed, each in the column of its type, as the program's SQL reads them. */
    static void storeData(WfActivityWrapper activity) {
        write(activity.getActivityId(), connection -> {
            long objectId = activity.get_OId().toBigDecimal().longValue();
            update(connection, "DELETE FROM activitydata WHERE activity = ?", objectId);
            for (Map.Entry<String, Object> variable : activity.context().entrySet()) {
                Object value = variable.getValue();
                update(connection, "INSERT INTO activitydata (activity, variabledefinitionid, variablevaluevchar, variablevaluedbl, "
                        + "variablevaluelong, variablevaluedate, variablevaluebool) VALUES (?, ?, ?, ?, ?, ?, ?)", objectId, variable.getKey(),
                        value instanceof String ? value : null, value instanceof Double ? value : null,
                        value instanceof Long || value instanceof Integer ? ((Number) value).longValue() : null,
                        value instanceof Date date ? new Timestamp(date.getTime()) : null, value instanceof Boolean ? value.toString() : null);
            }
        });
    }

    static void delete(String processId) {
        write(processId, connection -> {
            update(connection, "DELETE FROM assignmentstable WHERE processid = ?", processId);
            update(connection, "DELETE FROM activitydata WHERE activity IN (SELECT objectid FROM activities WHERE processid = ?)", processId);
            update(connection, "DELETE FROM activities WHERE processid = ?", processId);
            update(connection, "DELETE FROM processes WHERE id = ?", processId);
        });
    }
}
