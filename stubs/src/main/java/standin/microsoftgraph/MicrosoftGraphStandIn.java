/*
 * Serves OAuth and Graph requests from plain maps: authorize stores each code as "client user",
 * token trades a code or refresh token for fresh tokens, and handle maps the bearer token back to
 * its user before routing drive paths to driveRequest. driveRequest keeps one map of items per
 * owner, keyed by id, and picks its action from the method and the path's action segment.
 */
package standin.microsoftgraph;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.LocalHttpServer;

/**
 * STAND-IN for the Microsoft identity platform and the Microsoft Graph service, which cannot be
 * reached here: a small in-memory server on this machine that answers what the project's Graph
 * client asks of them. The identity side runs the OAuth 2 authorization-code flow (authorize
 * signs in the login_hint user, or "me", and redirects with a code) and the token endpoint
 * (authorization_code and refresh_token grants; each refresh rotates the refresh token). The Graph
 * side checks the bearer token and keeps one OneDrive per user (/me/drive for the token's user,
 * /users/{id}/drive): uploading by path, replacing, reading, deleting items and their content,
 * sharing links, invitations, permissions and preview links; /users lists the users that have a
 * drive, and it hosts no SharePoint sites or groups. It converts no file formats: a content
 * request with a format answers 406. Everything lives in memory and is lost when it stops.
 */
public class MicrosoftGraphStandIn extends LocalHttpServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern DRIVE = Pattern.compile("/v1\\.0/(me|users/([^/]+))/drive(/.*)?");

    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Item>> drives = new ConcurrentHashMap<>();

    private static class Item {
        final String id = UUID.randomUUID().toString();
        String name;
        String parentPath;
        byte[] content;
        OffsetDateTime modified;
        final List<ObjectNode> permissions = new ArrayList<>();
    }

    public MicrosoftGraphStandIn(int port) {
        super(port, "/");
    }

    @Override
    protected void failed(HttpExchange exchange, RuntimeException e) throws IOException {
        send(exchange, 400, error("invalidRequest", String.valueOf(e.getMessage())));
    }

    /** Ends every session: the access and refresh tokens given so far are refused from now on. */
    public void revokeTokens() {
        accessTokens.clear();
        refreshTokens.clear();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        if (path.endsWith("/oauth2/v2.0/authorize")) {
            authorize(exchange);
            return;
        }
        if (path.endsWith("/oauth2/v2.0/token") && method.equals("POST")) {
            token(exchange);
            return;
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String user = header == null ? null : accessTokens.get(header.replaceFirst("^Bearer ", ""));
        if (user == null) {
            send(exchange, 401, error("InvalidAuthenticationToken", "Access token is empty or invalid."));
            return;
        }
        // Always an empty list here; real Graph returns the sites and groups that the caller can
        // see.
        if (path.equals("/v1.0/sites") || path.equals("/v1.0/groups")) {
            send(exchange, 200, JSON.createObjectNode().set("value", JSON.createArrayNode()));
            return;
        }
        if (path.equals("/v1.0/users")) {
            ArrayNode users = JSON.createArrayNode();
            // Lists only users that have opened a drive here, with the id standing in as principal
            // name; real Graph lists the directory's users.
            drives.keySet().forEach(id -> users.addObject().put("id", id).put("userPrincipalName", id));
            send(exchange, 200, JSON.createObjectNode().set("value", users));
            return;
        }
        Matcher drive = DRIVE.matcher(path);
        if (!drive.matches()) {
            send(exchange, 404, error("itemNotFound", "Unknown resource " + path));
            return;
        }
        String owner = drive.group(2) != null ? decode(drive.group(2)) : user;
        Map<String, Item> items = drives.computeIfAbsent(owner, o -> new ConcurrentHashMap<>());
        driveRequest(exchange, owner, items, drive.group(3) == null ? "" : drive.group(3), method);
    }

    private void driveRequest(HttpExchange exchange, String owner, Map<String, Item> items, String rest, String method)
            throws IOException {
        if (rest.isEmpty()) {
            ObjectNode drive = JSON.createObjectNode().put("id", "drive-" + owner).put("driveType", "business");
            drive.putObject("owner").putObject("user").put("displayName", owner);
            send(exchange, 200, drive);
            return;
        }
        Matcher byPath = Pattern.compile("/root:/(.+):/content").matcher(rest);
        if (byPath.matches() && method.equals("PUT")) {
            String fullPath = decode(byPath.group(1));
            int slash = fullPath.lastIndexOf('/');
            String parent = "/drive/root:" + (slash < 0 ? "" : "/" + fullPath.substring(0, slash));
            String name = fullPath.substring(slash + 1);
            Item item = items.values().stream().filter(i -> i.parentPath.equals(parent) && i.name.equals(name)).findFirst()
                    .orElseGet(Item::new);
            item.name = name;
            item.parentPath = parent;
            item.content = exchange.getRequestBody().readAllBytes();
            item.modified = OffsetDateTime.now(ZoneOffset.UTC);
            boolean created = items.putIfAbsent(item.id, item) == null;
            send(exchange, created ? 201 : 200, toJson(owner, item));
            return;
        }
        Matcher byId = Pattern.compile("/items/([^/]+)(/[^/]+)?(/([^/]+))?").matcher(rest);
        Item item = byId.matches() ? items.get(decode(byId.group(1))) : null;
        if (item == null) {
            send(exchange, 404, error("itemNotFound", "The resource could not be found."));
            return;
        }
        // actions are named as the SDK names them ("/microsoft.graph.invite") or in short ("/invite")
        String action = byId.group(2) == null ? "" : byId.group(2).replace("/microsoft.graph.", "/");
        JsonNode body = method.equals("POST") ? readJson(exchange) : null;
        switch (method + " " + action) {
            // The item is removed at once here; OneDrive moves a deleted item to the recycle bin.
            case "GET " -> send(exchange, 200, toJson(owner, item));
            case "DELETE " -> {
                items.remove(item.id);
                send(exchange, 204, null);
            }
            case "GET /content" -> {
                String query = exchange.getRequestURI().getRawQuery();
                if (query != null && query.contains("format=")) {
                    send(exchange, 406, error("notSupported", "This server converts no file formats"));
                } else {
                    // The bytes come back directly here; Graph answers this request with a 302
                    // redirect to a download URL.
                    exchange.sendResponseHeaders(200, item.content.length == 0 ? -1 : item.content.length);
                    exchange.getResponseBody().write(item.content);
                }
            }
            case "PUT /content" -> {
                item.content = exchange.getRequestBody().readAllBytes();
                item.modified = OffsetDateTime.now(ZoneOffset.UTC);
                send(exchange, 200, toJson(owner, item));
            }
            case "POST /createLink" -> {
                ObjectNode permission = permission(item, "view".equals(body.path("type").asText()) ? "read" : "write");
                permission.putObject("link").put("type", body.path("type").asText()).put("scope", body.path("scope").asText())
                        .put("webUrl", "http://localhost:" + getPort() + "/s/" + permission.get("id").asText());
                send(exchange, 201, permission);
            }
            case "POST /invite" -> {
                ArrayNode created = JSON.createArrayNode();
                for (JsonNode recipient : body.path("recipients")) {
                    ObjectNode permission = permission(item, body.path("roles").path(0).asText("read"));
                    permission.putObject("invitation").put("email", recipient.path("email").asText())
                            .put("signInRequired", body.path("requireSignIn").asBoolean());
                    if (!body.path("requireSignIn").asBoolean()) {
                        permission.putObject("link").put("type", "view")
                                .put("webUrl", "http://localhost:" + getPort() + "/s/" + permission.get("id").asText());
                    }
                    created.add(permission);
                }
                send(exchange, 200, JSON.createObjectNode().set("value", created));
            }
            case "GET /permissions" -> send(exchange, 200, JSON.createObjectNode().set("value", JSON.valueToTree(item.permissions)));
            case "DELETE /permissions" -> {
                boolean removed = item.permissions.removeIf(p -> p.get("id").asText().equals(decode(byId.group(4))));
                send(exchange, removed ? 204 : 404, removed ? null : error("itemNotFound", "No such permission"));
            }
            case "POST /preview" -> send(exchange, 200, JSON.createObjectNode()
                    .put("getUrl", "http://localhost:" + getPort() + "/preview/" + item.id));
            default -> send(exchange, 400, error("invalidRequest", method + " " + action + " is not supported"));
        }
    }

    private ObjectNode permission(Item item, String role) {
        ObjectNode permission = JSON.createObjectNode().put("id", UUID.randomUUID().toString());
        permission.putArray("roles").add(role);
        item.permissions.add(permission);
        return permission;
    }

    private ObjectNode toJson(String owner, Item item) {
        ObjectNode json = JSON.createObjectNode().put("id", item.id).put("name", item.name).put("size", item.content.length)
                .put("lastModifiedDateTime", item.modified.toString())
                .put("webUrl", "http://localhost:" + getPort() + "/personal/" + owner + "/_layouts/15/Doc.aspx?sourcedoc=" + item.id);
        json.putObject("parentReference").put("driveId", "drive-" + owner).put("path", item.parentPath);
        json.putObject("file");
        return json;
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String code = UUID.randomUUID().toString();
        // No sign-in page and no check of client, redirect_uri or scope here, and the state
        // parameter is not sent back, unlike the identity platform.
        codes.put(code, query.getOrDefault("client_id", "") + " " + query.getOrDefault("login_hint", "me"));
        exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grant = switch (form.getOrDefault("grant_type", "")) {
            // Only the client id is checked here; the identity platform also checks the
            // redirect_uri and, for confidential clients, the secret.
            case "authorization_code" -> codes.remove(form.getOrDefault("code", ""));
            case "refresh_token" -> refreshTokens.remove(form.getOrDefault("refresh_token", ""));
            default -> null;
        };
        // a grant holds "client user": it is good only for the client that it was given to
        if (grant == null || !grant.startsWith(form.getOrDefault("client_id", "") + " ")) {
            send(exchange, 400, JSON.createObjectNode().put("error", "invalid_grant")
                    .put("error_description", "The code or refresh token is invalid, expired or of another client."));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, grant.substring(grant.indexOf(' ') + 1));
        refreshTokens.put(refreshToken, grant);
        // expires_in is sent, but the access token stays valid here until revokeTokens; access
        // tokens from the identity platform lapse.
        send(exchange, 200, JSON.createObjectNode().put("token_type", "Bearer").put("expires_in", 3600)
                .put("scope", form.getOrDefault("scope", "")).put("access_token", accessToken).put("refresh_token", refreshToken));
    }

    private static JsonNode readJson(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        return body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
    }

    private static ObjectNode error(String code, String message) {
        ObjectNode error = JSON.createObjectNode();
        error.putObject("error").put("code", code).put("message", message);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs alone: {@code mvn exec:java -Dexec.mainClass=standin.microsoftgraph.MicrosoftGraphStandIn -Dexec.args=9310}. */
    public static void main(String[] args) throws IOException {
        new MicrosoftGraphStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9310).start();
    }
}
