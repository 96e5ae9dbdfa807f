/*
 * Keeps the activity documents in the search server. It deletes them by process id or by activity
 * id across the indexes under the ACTIVITY prefix, drops those indexes, and rewrites a login
 * inside them with a server-side script. Only the delete by process ids checks the shared Elastic
 * flag of elasticConfig and lowers it when the connection fails. The other calls go to the server
 * without looking at the flag. Every request goes through the inherited helpers and elasticClient.
 */
package com.valdador.pwfl.indexer.workflow.activity.repository;

import com.valdador.pwfl.elastic.search.field.ActivityField;
import com.valdador.pwfl.elastic.search.field.ProcessField;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
import com.valdador.pwfl.indexer.model.IndexPrefix;
import com.valdador.pwfl.indexer.repository.AbstractIndexingRepository;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;

import java.util.List;

import lombok.SneakyThrows;
import org.springframework.stereotype.Service;

/**
 * The activity documents, one index per activity definition under the ACTIVITY prefix; each holds
 * its process's details, so the activities of a process are found by the process id.
 */
@Service
public class ActivityIndexingRepository extends AbstractIndexingRepository<ActivityModel> {

    /**
     * Fails fast without a request while the Elastic flag is down, as the process repository does.
     */
    public void deleteByProcessIds(List<String> processIds) throws ElasticConnectionException, ElasticRequestException {
        // While the flag is down no request is sent, and the caller gets the same connection
        // exception that a failed request would raise.
        if (!elasticConfig.isElasticWorks()) {
            throw new ElasticConnectionException();
        }
        try {
            // Matches on the process id field that each activity document carries with its process
            // details, so one request removes all activities of the listed processes.
            deleteDocumentsByIndexPrefixAndField(IndexPrefix.ACTIVITY, ProcessField.ID.getFieldName(), processIds);
        } catch (ElasticConnectionException e) {
            // Only a connection failure lowers the flag; a request error leaves it set, and both
            // reach the caller.
            elasticConfig.setElasticWorks(false);
            throw e;
        }
    }

    /**
     * Lombok rethrows the checked Elastic exceptions without declaring them, so callers of this
     * overload get no compile-time hint of them.
     */
    @SneakyThrows
    public boolean deleteIndexes() {
        // The varargs overload adds its parts after ACTIVITY, so this call passes ACTIVITY as both
        // the prefix and the one extra part.
        return deleteIndexes(IndexPrefix.ACTIVITY);
    }

    public boolean deleteIndexes(String... prefixes) throws ElasticConnectionException, ElasticRequestException {
        // The index name comes from ElasticUtils.buildIndexName, with the given parts following
        // the ACTIVITY prefix.
        return elasticClient.deleteIndexes(ElasticUtils.buildIndexName(IndexPrefix.ACTIVITY, prefixes));
    }

    public void deleteByActivityIds(List<String> activityIds) throws ElasticConnectionException, ElasticRequestException {
        // Neither checks nor changes the Elastic flag, so a connection failure reaches the caller
        // with the flag left as it was.
        deleteDocumentsByIndexPrefixAndField(IndexPrefix.ACTIVITY, ActivityField.ID.getFieldName(), activityIds);
    }

    /**
     * Replaces the login where a whole value equals it: the process's initiator, the activity's
     * assignments and the variables, as the process repository does for its documents.
     */
    @SneakyThrows
    public String updateLogin(String oldLogin, String newLogin) {
        // Only a whole string equal to the old login is replaced, inside maps and lists at any
        // depth; a value that merely contains it stays. For example, with old login "u1" and new
        // login "u9", a variable list ["u1", "u12"] becomes ["u9", "u12"]. The initiator is
        // compared directly, since it is a single known field.
        String script = "void replaceRecursively(Object obj, String oldValue, String newValue) {\n"
                + "  if (obj instanceof Map) {\n    Map map = (Map) obj;\n    for (String key : map.keySet()) {\n"
                + "      if (map[key] instanceof String) {\n        if (map[key].equals(oldValue)) {\n          map[key] = newValue;\n        }\n      }\n"
                + "      else {\n        replaceRecursively(map[key], oldValue, newValue);\n      }\n    }\n  }\n"
                + "  else if (obj instanceof List) {\n    List list = (List) obj;\n    for (int i = 0; i < list.size(); i++) {\n"
                + "      if (list[i] instanceof String) {\n        if (list[i].equals(oldValue)) {\n          list[i] = newValue;\n        }\n      }\n"
                + "      else {\n        replaceRecursively(list[i], oldValue, newValue);\n      }\n    }\n  }\n}\n\n"
                + "String oldLogin = params.oldLogin;\nString newLogin = params.newLogin;\n\n"
                + "if (ctx._source.processDetails.initiator.userName.equals(oldLogin)) {\n"
                + "  ctx._source.processDetails.initiator.userName = newLogin;\n}\n\n"
                + "replaceRecursively(ctx._source.activityDetails.assignments, oldLogin, newLogin);\n"
                + "replaceRecursively(ctx._source.headerVariables, oldLogin, newLogin);\n"
                + "replaceRecursively(ctx._source.variableSetVariables, oldLogin, newLogin);\n";
        // Runs over the activity indexes in one call, with the logins passed as script parameters
        // rather than written into the script text; the client's result is returned unchanged.
        return elasticClient.updateByScript(ElasticUtils.buildIndexName(IndexPrefix.ACTIVITY), script,
                java.util.Map.of("oldLogin", oldLogin, "newLogin", newLogin));
    }
}
