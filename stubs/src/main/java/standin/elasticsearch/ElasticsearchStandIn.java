package standin.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import standin.LocalHttpServer;

/**
 * STAND-IN for the Elasticsearch search server, which cannot be had here: a small in-memory server
 * on this machine that answers the REST requests that the project's indexer sends through the
 * Elasticsearch Java client. It keeps indexes of JSON documents and does the work of the requests:
 * ping, index existence and creation, deleting indexes by name or pattern, bulk indexing and
 * deletion, delete by query, searches and queries (match_all, term, terms, ids, exists, range,
 * bool) with from, size and sort on a field, getting a document, index settings, cluster settings,
 * the shards list, and tasks. Update by query starts a task that runs no script: scripts are a
 * language of the real server, so the task ends with an error that says so. Documents and settings
 * live in memory and are lost when it stops.
 */
public class ElasticsearchStandIn extends LocalHttpServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, Map<String, ObjectNode>> indexes = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> indexSettings = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> tasks = new ConcurrentHashMap<>();
    private final ObjectNode persistentSettings = JSON.createObjectNode();
    private final ObjectNode transientSettings = JSON.createObjectNode();
    private final AtomicLong taskIds = new AtomicLong();

    public ElasticsearchStandIn(int port) {
        super(port, "/");
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> parts = new ArrayList<>();
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    parts.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
                }
            }
            Object answer = route(method, parts, query, body);
            if (answer instanceof Integer) {
                send(exchange, (Integer) answer, null);
            } else {
                send(exchange, 200, answer);
            }
        } catch (ElasticError e) {
            ObjectNode error = JSON.createObjectNode();
            error.putObject("error").put("type", e.type).put("reason", e.getMessage());
            error.put("status", e.status);
            send(exchange, e.status, error);
        } catch (Exception e) {
            ObjectNode error = JSON.createObjectNode();
            error.putObject("error").put("type", "parse_exception").put("reason", String.valueOf(e.getMessage()));
            error.put("status", 400);
            send(exchange, 400, error);
        }
    }

    private Object route(String method, List<String> parts, Map<String, String> query, String body) throws IOException {
        String first = parts.isEmpty() ? "" : parts.get(0);
        String second = parts.size() > 1 ? parts.get(1) : "";
        if (parts.isEmpty()) {
            return "HEAD".equals(method) ? (Object) 200 : JSON.createObjectNode().put("name", "standin").put("cluster_name", "standin")
                    .set("version", JSON.createObjectNode().put("number", "8.15.5"));
        }
        switch (first) {
            case "_bulk":
                return bulk(body, null);
            case "_cluster":
                return clusterSettings(method, body, query);
            case "_tasks":
                return task(second);
            case "_cat":
                return catShards(parts.size() > 2 ? parts.get(2) : "*");
            case "_search":
                return search("*", body, query);
            default:
        }
        switch (second) {
            case "":
                return index(method, first);
            case "_bulk":
                return bulk(body, first);
            case "_doc":
                return getDocument(first, parts.get(2));
            case "_search":
                return search(first, body, query);
            case "_delete_by_query":
                return deleteByQuery(first, body);
            case "_update_by_query":
                return updateByQuery(first);
            case "_settings":
                return indexSettings(method, first, body);
            default:
                throw new ElasticError(400, "illegal_argument_exception", "no handler for " + method + " /" + String.join("/", parts));
        }
    }

    private Object index(String method, String name) throws IOException {
        switch (method) {
            case "HEAD":
                return matching(name, false).isEmpty() ? 404 : 200;
            // The request body is ignored, so mappings and settings sent when an index is created
            // are dropped here; Elasticsearch applies them.
            case "PUT":
                if (indexes.putIfAbsent(name, new ConcurrentHashMap<>()) != null) {
                    throw new ElasticError(400, "resource_already_exists_exception", "index [" + name + "] already exists");
                }
                return JSON.createObjectNode().put("acknowledged", true).put("shards_acknowledged", true).put("index", name);
            case "DELETE":
                // Index patterns are deleted here whatever the cluster settings say, while
                // Elasticsearch 8 by default refuses wildcard deletion of indexes through
                // action.destructive_requires_name.
                for (String index : matching(name, true)) {
                    indexes.remove(index);
                    indexSettings.remove(index);
                }
                return JSON.createObjectNode().put("acknowledged", true);
            default:
                throw new ElasticError(405, "method_not_allowed", method + " on an index");
        }
    }

    /**
     * The indexes that a comma-separated list of names and patterns ('*' for any text) names. A
     * plain name that does not exist is an error where required says so.
     */
    private List<String> matching(String names, boolean required) {
        List<String> result = new ArrayList<>();
        for (String name : names.split(",")) {
            if (name.contains("*")) {
                Pattern pattern = Pattern.compile(Pattern.quote(name).replace("*", "\\E.*\\Q"));
                indexes.keySet().stream().filter(index -> pattern.matcher(index).matches()).sorted().forEach(result::add);
            } else if (indexes.containsKey(name)) {
                result.add(name);
            } else if (required) {
                throw new ElasticError(404, "index_not_found_exception", "no such index [" + name + "]");
            }
        }
        return result;
    }

    private ObjectNode bulk(String body, String defaultIndex) throws IOException {
        ArrayNode items = JSON.createArrayNode();
        boolean errors = false;
        BufferedReader lines = new BufferedReader(new java.io.StringReader(body));
        String line;
        while ((line = lines.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            JsonNode action = JSON.readTree(line);
            String type = action.fieldNames().next();
            JsonNode meta = action.get(type);
            String index = meta.has("_index") ? meta.get("_index").asText() : defaultIndex;
            String id = meta.has("_id") ? meta.get("_id").asText() : java.util.UUID.randomUUID().toString();
            ObjectNode item = JSON.createObjectNode().put("_index", index).put("_id", id);
            if ("delete".equals(type)) {
                Map<String, ObjectNode> documents = indexes.get(index);
                boolean found = documents != null && documents.remove(id) != null;
                item.put("status", found ? 200 : 404).put("result", found ? "deleted" : "not_found");
            } else {
                JsonNode source = JSON.readTree(lines.readLine());
                if (!source.isObject()) {
                    errors = true;
                    item.put("status", 400).putObject("error").put("type", "mapper_parsing_exception").put("reason", "the document is not an object");
                } else {
                    // The create and update actions take this branch too. A create overwrites an
                    // existing document where Elasticsearch answers 409. The doc wrapper of an
                    // update body is stored whole as the document rather than merged into it.
                    Map<String, ObjectNode> documents = indexes.computeIfAbsent(index, i -> new ConcurrentHashMap<>());
                    boolean created = documents.put(id, (ObjectNode) source) == null;
                    // The _version stays 1 on every write; Elasticsearch raises it on each change
                    // to the document.
                    item.put("status", created ? 201 : 200).put("result", created ? "created" : "updated").put("_version", 1);
                }
            }
            items.addObject().set(type, item);
        }
        ObjectNode response = JSON.createObjectNode().put("took", 1).put("errors", errors);
        response.set("items", items);
        return response;
    }

    private ObjectNode getDocument(String index, String id) {
        Map<String, ObjectNode> documents = indexes.get(index);
        ObjectNode response = JSON.createObjectNode().put("_index", index).put("_id", id);
        ObjectNode source = documents == null ? null : documents.get(id);
        response.put("found", source != null);
        if (source == null) {
            // A missing document is answered as an error here, where Elasticsearch answers 404
            // with a body that holds found false.
            throw new ElasticError(404, "document_missing_exception", "[" + id + "]: document missing");
        }
        response.set("_source", source);
        return response;
    }

    private ObjectNode search(String names, String body, Map<String, String> query) throws IOException {
        JsonNode request = body.isBlank() ? JSON.createObjectNode() : JSON.readTree(body);
        List<ObjectNode> hits = new ArrayList<>();
        for (String index : matching(names, false)) {
            indexes.get(index).forEach((id, source) -> {
                if (matches(source, request.path("query"), id)) {
                    // Each hit scores 1.0, and ties are ordered by index and id. Elasticsearch
                    // computes relevance and sorts by score by default.
                    ObjectNode hit = JSON.createObjectNode().put("_index", index).put("_id", id).put("_score", 1.0);
                    hit.set("_source", source);
                    hits.add(hit);
                }
            });
        }
        hits.sort(Comparator.comparing(hit -> hit.get("_index").asText() + "/" + hit.get("_id").asText()));
        for (JsonNode sort : reversed(request.path("sort"))) {
            String field = sort.isTextual() ? sort.asText() : sort.fieldNames().next();
            JsonNode order = sort.isTextual() ? null : sort.get(field);
            boolean descending = order != null && "desc".equals(order.isObject() ? order.path("order").asText() : order.asText());
            // A hit without the field sorts last when ascending, but the reversed comparator puts
            // it first for desc. By default Elasticsearch puts missing values last in both orders.
            Comparator<ObjectNode> comparator = Comparator.comparing(hit -> value(hit.get("_source"), field), ElasticsearchStandIn::compare);
            hits.sort(descending ? comparator.reversed() : comparator);
        }
        int from = request.path("from").asInt(Integer.parseInt(query.getOrDefault("from", "0")));
        // Nothing caps from plus size here; Elasticsearch rejects a window past
        // index.max_result_window, which is 10000 by default.
        int size = request.path("size").asInt(Integer.parseInt(query.getOrDefault("size", "10")));
        ObjectNode response = JSON.createObjectNode().put("took", 1).put("timed_out", false);
        response.putObject("_shards").put("total", 1).put("successful", 1).put("skipped", 0).put("failed", 0);
        ObjectNode hitsNode = response.putObject("hits");
        // The total is always the exact count with relation eq; by default Elasticsearch counts up
        // to 10000 and then reports gte.
        hitsNode.putObject("total").put("value", hits.size()).put("relation", "eq");
        hitsNode.put("max_score", 1.0);
        ArrayNode page = hitsNode.putArray("hits");
        hits.stream().skip(from).limit(size).forEach(page::add);
        return response;
    }

    private static List<JsonNode> reversed(JsonNode array) {
        List<JsonNode> list = new ArrayList<>();
        array.forEach(list::add);
        java.util.Collections.reverse(list);
        return list;
    }

    /** The query clauses that the stand-in knows; any other is an error, as on an unknown query. */
    private boolean matches(JsonNode source, JsonNode query, String id) {
        if (query.isMissingNode() || query.isEmpty()) {
            return true;
        }
        String type = query.fieldNames().next();
        JsonNode clause = query.get(type);
        switch (type) {
            case "match_all":
                return true;
            case "ids":
                for (JsonNode value : clause.path("values")) {
                    if (value.asText().equals(id)) {
                        return true;
                    }
                }
                return false;
            case "term": {
                String field = clause.fieldNames().next();
                JsonNode expected = clause.get(field).isObject() ? clause.get(field).get("value") : clause.get(field);
                return values(source, field).stream().anyMatch(value -> value.asText().equals(expected.asText()));
            }
            case "terms": {
                String field = clause.fieldNames().next();
                List<String> expected = new ArrayList<>();
                clause.get(field).forEach(value -> expected.add(value.asText()));
                return values(source, field).stream().anyMatch(value -> expected.contains(value.asText()));
            }
            case "exists":
                return !values(source, clause.path("field").asText()).isEmpty();
            case "range": {
                String field = clause.fieldNames().next();
                JsonNode bounds = clause.get(field);
                return values(source, field).stream().anyMatch(value ->
                        (!bounds.has("gt") || compare(value, bounds.get("gt")) > 0)
                                && (!bounds.has("gte") || compare(value, bounds.get("gte")) >= 0)
                                && (!bounds.has("lt") || compare(value, bounds.get("lt")) < 0)
                                && (!bounds.has("lte") || compare(value, bounds.get("lte")) <= 0));
            }
            case "bool": {
                for (String all : new String[] { "must", "filter" }) {
                    for (JsonNode inner : list(clause.path(all))) {
                        if (!matches(source, inner, id)) {
                            return false;
                        }
                    }
                }
                for (JsonNode inner : list(clause.path("must_not"))) {
                    if (matches(source, inner, id)) {
                        return false;
                    }
                }
                List<JsonNode> should = list(clause.path("should"));
                int minimum = clause.path("minimum_should_match").asInt(clause.has("must") || clause.has("filter") ? 0 : 1);
                return should.isEmpty() || should.stream().filter(inner -> matches(source, inner, id)).count() >= minimum;
            }
            default:
                throw new ElasticError(400, "parsing_exception", "unknown query [" + type + "]");
        }
    }

    private static List<JsonNode> list(JsonNode node) {
        List<JsonNode> list = new ArrayList<>();
        if (node.isArray()) {
            node.forEach(list::add);
        } else if (!node.isMissingNode()) {
            list.add(node);
        }
        return list;
    }

    /** The values at a dotted path; arrays on the way give all their elements' values. */
    private static List<JsonNode> values(JsonNode source, String path) {
        List<JsonNode> current = List.of(source);
        for (String name : path.split("\\.")) {
            List<JsonNode> next = new ArrayList<>();
            for (JsonNode node : current) {
                JsonNode child = node.path(name);
                if (child.isArray()) {
                    child.forEach(next::add);
                } else if (!child.isMissingNode() && !child.isNull()) {
                    next.add(child);
                }
            }
            current = next;
        }
        return current;
    }

    private static JsonNode value(JsonNode source, String path) {
        List<JsonNode> values = values(source, path);
        return values.isEmpty() ? null : values.get(0);
    }

    private static int compare(JsonNode a, JsonNode b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (a.isNumber() && b.isNumber() || a.isNumber() && isNumber(b.asText()) || b.isNumber() && isNumber(a.asText())) {
            return Double.compare(Double.parseDouble(a.asText()), Double.parseDouble(b.asText()));
        }
        return a.asText().compareTo(b.asText());
    }

    private static boolean isNumber(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private ObjectNode deleteByQuery(String names, String body) throws IOException {
        JsonNode query = JSON.readTree(body).path("query");
        long deleted = 0;
        for (String index : matching(names, true)) {
            Iterator<Map.Entry<String, ObjectNode>> documents = indexes.get(index).entrySet().iterator();
            while (documents.hasNext()) {
                Map.Entry<String, ObjectNode> document = documents.next();
                if (matches(document.getValue(), query, document.getKey())) {
                    documents.remove();
                    deleted++;
                }
            }
        }
        ObjectNode response = JSON.createObjectNode().put("took", 1).put("timed_out", false).put("total", deleted)
                .put("deleted", deleted).put("batches", 1).put("version_conflicts", 0).put("noops", 0);
        response.putArray("failures");
        return response;
    }

    /** Runs no script (see the class comment): the task that it starts ends with that error. */
    private ObjectNode updateByQuery(String names) {
        matching(names, true);
        String id = "standin:" + taskIds.incrementAndGet();
        ObjectNode task = JSON.createObjectNode().put("completed", true);
        task.putObject("task").put("node", "standin").put("id", taskIds.get()).put("type", "transport")
                .put("action", "indices:data/write/update/byquery").put("start_time_in_millis", System.currentTimeMillis())
                .put("running_time_in_nanos", 0).put("cancellable", true).putObject("headers");
        task.putObject("error").put("type", "illegal_argument_exception").put("reason", "the stand-in search server runs no scripts");
        tasks.put(id, task);
        return JSON.createObjectNode().put("task", id);
    }

    private ObjectNode task(String id) {
        ObjectNode task = tasks.get(id);
        if (task == null) {
            throw new ElasticError(404, "resource_not_found_exception", "task [" + id + "] isn't running and hasn't stored its results");
        }
        return task;
    }

    private synchronized ObjectNode clusterSettings(String method, String body, Map<String, String> query) throws IOException {
        if ("PUT".equals(method)) {
            JsonNode request = JSON.readTree(body);
            putAll(persistentSettings, request.path("persistent"));
            putAll(transientSettings, request.path("transient"));
            ObjectNode response = JSON.createObjectNode().put("acknowledged", true);
            response.set("persistent", request.path("persistent").isObject() ? request.get("persistent") : JSON.createObjectNode());
            response.set("transient", request.path("transient").isObject() ? request.get("transient") : JSON.createObjectNode());
            return response;
        }
        ObjectNode response = JSON.createObjectNode();
        response.set("persistent", persistentSettings.deepCopy());
        response.set("transient", transientSettings.deepCopy());
        return response;
    }

    /** Stores settings by their flat names; a null value removes the setting. */
    private static void putAll(ObjectNode settings, JsonNode values) {
        flatten("", values).forEach((name, value) -> {
            if (value.isNull()) {
                settings.remove(name);
            } else {
                settings.set(name, value.isValueNode() ? JSON.getNodeFactory().textNode(value.asText()) : value);
            }
        });
    }

    private static Map<String, JsonNode> flatten(String prefix, JsonNode node) {
        Map<String, JsonNode> flat = new LinkedHashMap<>();
        if (node.isObject()) {
            node.fields().forEachRemaining(field -> flat.putAll(flatten(prefix + field.getKey() + ".", field.getValue())));
        } else if (!node.isMissingNode()) {
            flat.put(prefix.substring(0, prefix.length() - 1), node);
        }
        return flat;
    }

    private ObjectNode indexSettings(String method, String names, String body) throws IOException {
        if ("PUT".equals(method)) {
            JsonNode request = JSON.readTree(body);
            for (String index : matching(names, true)) {
                ObjectNode settings = indexSettings.computeIfAbsent(index, i -> JSON.createObjectNode());
                // Any setting name is accepted and stored as text; Elasticsearch rejects unknown
                // index settings.
                flatten("", request).forEach((name, value) -> settings.put(name.startsWith("index.") ? name : "index." + name, value.asText()));
            }
            return JSON.createObjectNode().put("acknowledged", true);
        }
        ObjectNode response = JSON.createObjectNode();
        for (String index : matching(names, true)) {
            ObjectNode settings = response.putObject(index).putObject("settings");
            // Only the settings stored through PUT come back; Elasticsearch also returns those it
            // sets itself, such as number_of_shards, uuid and creation_date.
            indexSettings.getOrDefault(index, JSON.createObjectNode()).fields().forEachRemaining(setting -> {
                ObjectNode parent = settings;
                String[] path = setting.getKey().split("\\.");
                for (int i = 0; i < path.length - 1; i++) {
                    parent = parent.has(path[i]) ? (ObjectNode) parent.get(path[i]) : parent.putObject(path[i]);
                }
                parent.set(path[path.length - 1], setting.getValue());
            });
        }
        return response;
    }

    private ArrayNode catShards(String names) {
        ArrayNode shards = JSON.createArrayNode();
        for (String index : matching(names, false)) {
            // Each index gets one started primary shard. The answer is always JSON whatever format
            // is asked, while Elasticsearch's _cat answers plain text unless format=json is given.
            shards.addObject().put("index", index).put("shard", "0").put("prirep", "p").put("state", "STARTED")
                    .put("docs", String.valueOf(indexes.get(index).size()));
        }
        return shards;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                result.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.elasticsearch+json;compatible-with=8");
        if (body == null || "HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = JSON.writeValueAsBytes(body);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** An error that the server answers with its status, type and reason. */
    private static class ElasticError extends RuntimeException {
        private final int status;
        private final String type;

        ElasticError(int status, String type, String reason) {
            super(reason);
            this.status = status;
            this.type = type;
        }
    }

    /** Runs the stand-in on its own: the port is the first argument, 9200 if none. */
    public static void main(String[] args) throws IOException {
        ElasticsearchStandIn standIn = new ElasticsearchStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        standIn.start();
        System.out.println("Search server stand-in on localhost:" + standIn.getPort());
    }
}
