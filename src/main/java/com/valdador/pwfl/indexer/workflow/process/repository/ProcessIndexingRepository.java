/*
 * Deletes and updates process documents in the Elasticsearch indexes named with the PROCESS
 * prefix, using the inherited repository helpers and the elasticConfig and elasticClient fields.
 * Deletion by process id fails fast when the shared elastic-works flag is already down. It also
 * clears that flag on a connection error, so later calls through this method skip the request. A
 * login rename runs as one Painless update script applied across the process indexes.
 */
package com.valdador.pwfl.indexer.workflow.process.repository;

import com.valdador.pwfl.elastic.search.field.ProcessField;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
import com.valdador.pwfl.indexer.model.IndexPrefix;
import com.valdador.pwfl.indexer.repository.AbstractIndexingRepository;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;

import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ProcessIndexingRepository extends AbstractIndexingRepository<ProcessModel> {

	public void deleteByProcessIds(List<String> processIds) throws ElasticConnectionException, ElasticRequestException {
		if (!elasticConfig.isElasticWorks()) {
			throw new ElasticConnectionException();
		}
		try {
			deleteDocumentsByIndexPrefixAndField(IndexPrefix.PROCESS, ProcessField.ID.getFieldName(), processIds);
		} catch (ElasticConnectionException e) {
			// Only connection failures clear the flag; an ElasticRequestException passes through
			// and leaves the flag as it was.
			elasticConfig.setElasticWorks(false);
			throw e;
		}
	}

	@SneakyThrows
	public boolean deleteIndexes() {
		return deleteIndexes(IndexPrefix.PROCESS);
	}

	public boolean deleteIndexes(String... prefixes) throws ElasticConnectionException, ElasticRequestException {
		return elasticClient.deleteIndexes(ElasticUtils.buildIndexName(IndexPrefix.PROCESS, prefixes));
	}

	@SneakyThrows
	public String updateLogin(String oldLogin, String newLogin) {
		// The script rewrites the initiator userName. It also walks nested maps and lists in
		// headerVariables and variableSetVariables and rewrites every string value that equals
		// oldLogin exactly. For example, with oldLogin u1 and newLogin u2, a value u1 becomes u2
		// but u12 stays unchanged, because the replace runs only after a whole-value equals check.
		String script = "void replaceRecursively(Object obj, String oldValue, String newValue) {\n"
				+ "  if (obj instanceof Map) {\n" + "    Map map = (Map) obj;\n" + "    for (String key : map.keySet()) {\n"
				+ "      if (map[key] instanceof String) {\n"
				+ "        if (map[key].equals(oldValue)) {\n"
				+ "          map[key] = map[key].replace(oldValue, newValue);\n" + "        }\n" + "      }\n"
				+ "      else {\n" + "        replaceRecursively(map[key], oldValue, newValue);\n" + "      }\n"
				+ "    }\n" + "  }\n" + "  else if (obj instanceof List) {\n" + "    List list = (List) obj;\n"
				+ "    for (int i = 0; i < list.size(); i++) {\n" + "      if (list[i] instanceof String) {\n"
				+ "        if (list[i].equals(oldValue)) {\n"
				+ "          list[i] = list[i].replace(oldValue, newValue);\n" + "        }\n" + "      }\n"
				+ "      else {\n" + "        replaceRecursively(list[i], oldValue, newValue);\n" + "      }\n"
				+ "    }\n" + "  }\n" + "}\n\n" + "String oldLogin = '" + escapeScriptLiteral(oldLogin) + "';\n" + "String newLogin = '"
				+ escapeScriptLiteral(newLogin) + "';\n\n"
				+ "if (ctx._source.processDetails.initiator.userName.equals(oldLogin)) {\n"
				+ "  ctx._source.processDetails.initiator.userName=newLogin;\n" + "}\n\n"
				+ "replaceRecursively(ctx._source.headerVariables, oldLogin, newLogin);\n"
				+ "replaceRecursively(ctx._source.variableSetVariables, oldLogin, newLogin);\n\n";
		return updateDocumentsByIndexPrefixAndFields(IndexPrefix.PROCESS, script);
	}

	// Escapes a value for use inside a single-quoted Painless string literal
	private static String escapeScriptLiteral(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes must be doubled before quotes are escaped: for a'b the result is a\'b,
		// whereas the reverse order would double the inserted backslash into a\\'b and end the
		// literal early.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
