/*
 * Requests pass the OAuth paths first, then the bearer check, then the Drive routes, and all of
 * them share the in-memory maps of codes, tokens, upload sessions and files.
 */
package standin.googledrive;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import standin.LocalHttpServer;

/**
 * STAND-IN for Google's OAuth 2 server and the Google Drive v3 API, which cannot be reached here: a
 * small in-memory server on this machine that answers what the project's Drive client asks of
 * them. OAuth: authorize (/o/oauth2/auth) signs in the login_hint user, or "me", and redirects with
 * a code; the token endpoint (/token) takes the authorization_code, refresh_token and a service
 * account's JWT bearer grants (the account named in the assertion's "iss"). Drive, behind the
 * bearer token: resumable uploads, listing files (of a shared drive with driveId), reading a file's
 * content (alt=media), deleting, and the files' permissions (the uploader is the owner). Export
 * gives a file in the type it was uploaded in, and refuses every conversion, which only Google's
 * editors do. Everything lives in memory and is lost when it stops.
 */
public class GoogleDriveStandIn extends LocalHttpServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> uploads = new ConcurrentHashMap<>();
    private final Map<String, DriveFile> files = new ConcurrentHashMap<>();

    private static class DriveFile {
        final String id = UUID.randomUUID().toString();
        ObjectNode metadata;
        String uploadedType;
        byte[] content;
        final List<ObjectNode> permissions = new ArrayList<>();
    }

    public GoogleDriveStandIn(int port) {
        super(port, "/");
    }

    @Override
    protected void failed(HttpExchange exchange, RuntimeException e) throws IOException {
        send(exchange, 400, error(400, String.valueOf(e.getMessage())));
    }

    /** Lets every access token given so far expire: the clients must refresh. */
    public void expireAccessTokens() {
        accessTokens.clear();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        // Unlike Google's authorize endpoint, this signs the user in without consent and without
        // checking the client or its redirect_uri, and it does not send the state parameter back
        // with the code, which Google does.
        if (path.equals("/o/oauth2/auth")) {
            String code = UUID.randomUUID().toString();
            codes.put(code, query.getOrDefault("client_id", "") + " " + query.getOrDefault("login_hint", "me"));
            exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(302, -1);
            return;
        }
        if (path.equals("/token") && method.equals("POST")) {
            token(exchange);
            return;
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String user = header == null ? null : accessTokens.get(header.replaceFirst("^Bearer ", ""));
        if (user == null) {
            send(exchange, 401, error(401, "Request had invalid authentication credentials."));
            return;
        }
        if (path.equals("/upload/drive/v3/files")) {
            upload(exchange, query, user);
            return;
        }
        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            ArrayNode listed = JSON.createArrayNode();
            // The q parameter is ignored and no nextPageToken is given, unlike Google, so files
            // past pageSize cannot be reached by asking for a further page.
            files.values().stream().filter(f -> query.get("driveId") == null
                    ? f.permissions.stream().anyMatch(p -> user.equals(p.path("emailAddress").asText()))
                    : f.metadata.path("parents").toString().contains("\"" + query.get("driveId") + "\""))
                    .limit(Integer.parseInt(query.getOrDefault("pageSize", "100"))).forEach(f -> listed.add(f.metadata));
            send(exchange, 200, JSON.createObjectNode().put("kind", "drive#fileList").set("files", listed));
            return;
        }
        Matcher matcher = Pattern.compile("(?:/download)?/drive/v3/files/([^/]+)(/(export|permissions))?(/([^/]+))?").matcher(path);
        // Reading, exporting and deleting need only a valid token, not a permission on the file,
        // whereas Google answers 404 to a user the file is not shared with.
        DriveFile file = matcher.matches() ? files.get(decode(matcher.group(1))) : null;
        if (file == null) {
            send(exchange, 404, error(404, "File not found: " + path));
            return;
        }
        String action = matcher.group(3) == null ? "" : matcher.group(3);
        switch (method + " " + action) {
            case "GET " -> {
                if ("media".equals(query.get("alt"))) {
                    exchange.getResponseHeaders().add("Content-Type", file.uploadedType);
                    exchange.sendResponseHeaders(200, file.content.length == 0 ? -1 : file.content.length);
                    exchange.getResponseBody().write(file.content);
                } else {
                    send(exchange, 200, file.metadata);
                }
            }
            case "DELETE " -> {
                files.remove(file.id);
                send(exchange, 204, null);
            }
            case "GET export" -> {
                if (!file.uploadedType.equals(query.get("mimeType"))) {
                    send(exchange, 400, error(400, "This server converts no documents: " + file.uploadedType + " to " + query.get("mimeType")));
                } else {
                    exchange.sendResponseHeaders(200, file.content.length == 0 ? -1 : file.content.length);
                    exchange.getResponseBody().write(file.content);
                }
            }
            case "POST permissions" -> {
                ObjectNode permission = ((ObjectNode) JSON.readTree(body(exchange)))
                        .put("kind", "drive#permission").put("id", UUID.randomUUID().toString());
                file.permissions.add(permission);
                send(exchange, 200, permission);
            }
            case "GET permissions" -> send(exchange, 200, JSON.createObjectNode().put("kind", "drive#permissionList")
                    .set("permissions", JSON.valueToTree(file.permissions)));
            case "DELETE permissions" -> {
                boolean removed = file.permissions.removeIf(p -> p.path("id").asText().equals(decode(matcher.group(5))));
                send(exchange, removed ? 204 : 404, removed ? null : error(404, "Permission not found"));
            }
            default -> send(exchange, 400, error(400, method + " " + path + " is not supported"));
        }
    }

    /** A resumable upload: the metadata starts a session, whose URL then takes the content. */
    private void upload(HttpExchange exchange, Map<String, String> query, String user) throws IOException {
        if (query.get("upload_id") == null) {
            byte[] body = body(exchange);
            ObjectNode metadata = body.length == 0 ? JSON.createObjectNode() : (ObjectNode) JSON.readTree(body);
            metadata.put("uploadedType", String.valueOf(exchange.getRequestHeaders().getFirst("X-Upload-Content-Type")));
            metadata.put("owner", user);
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, metadata);
            exchange.getResponseHeaders().add("Location", "http://localhost:" + getPort() + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        ObjectNode metadata = uploads.remove(query.get("upload_id"));
        if (metadata == null) {
            send(exchange, 404, error(404, "No such upload session"));
            return;
        }
        DriveFile file = new DriveFile();
        file.uploadedType = metadata.remove("uploadedType").asText();
        String owner = metadata.remove("owner").asText();
        file.content = body(exchange);
        file.metadata = metadata.put("kind", "drive#file").put("id", file.id);
        if (!metadata.has("mimeType")) {
            metadata.put("mimeType", file.uploadedType);
        }
        file.permissions.add(JSON.createObjectNode().put("kind", "drive#permission").put("id", UUID.randomUUID().toString())
                .put("type", "user").put("role", "owner").put("emailAddress", owner));
        files.put(file.id, file);
        send(exchange, 200, file.metadata);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(body(exchange), StandardCharsets.UTF_8));
        String grantType = form.getOrDefault("grant_type", "");
        String grant = switch (grantType) {
            case "authorization_code" -> codes.remove(form.getOrDefault("code", ""));
            case "refresh_token" -> refreshTokens.get(form.getOrDefault("refresh_token", ""));
            case "urn:ietf:params:oauth:grant-type:jwt-bearer" -> serviceAccount(form.getOrDefault("assertion", ""));
            default -> null;
        };
        // a user's grant holds "client user": it is good only for the client that it was given to
        if (grant == null || (!grantType.startsWith("urn:") && !grant.startsWith(form.getOrDefault("client_id", "") + " "))) {
            send(exchange, 400, JSON.createObjectNode().put("error", "invalid_grant").put("error_description", "Bad Request"));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, grant.substring(grant.indexOf(' ') + 1));
        // Here expires_in is only reported: a token stays valid until expireAccessTokens clears
        // it, whereas Google's access tokens stop working once that time is over.
        ObjectNode answer = JSON.createObjectNode().put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", 3599);
        if (grantType.equals("authorization_code")) {
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, grant);
            answer.put("refresh_token", refreshToken);
        }
        send(exchange, 200, answer);
    }

    /** "service iss" of a signed JWT whose claims name the account (iss) and this token endpoint (aud). */
    private String serviceAccount(String assertion) throws IOException {
        String[] parts = assertion.split("\\.");
        // Unlike Google, this stub verifies neither the signature nor the exp claim of the
        // assertion; it needs only a non-empty third part and the iss and aud claims.
        if (parts.length != 3 || parts[2].isEmpty()) {
            return null;
        }
        JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
        return claims.hasNonNull("iss") && claims.path("aud").asText().endsWith("/token") ? "service " + claims.get("iss").asText() : null;
    }

    /** The request's body, unpacked where the client gzipped it. */
    private static byte[] body(HttpExchange exchange) throws IOException {
        return "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()).readAllBytes() : exchange.getRequestBody().readAllBytes();
    }

    private static ObjectNode error(int code, String message) {
        ObjectNode error = JSON.createObjectNode();
        ObjectNode details = error.putObject("error").put("code", code).put("message", message);
        details.putArray("errors").addObject().put("message", message).put("reason", code == 401 ? "authError" : "invalid");
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs alone: {@code mvn exec:java -Dexec.mainClass=standin.googledrive.GoogleDriveStandIn -Dexec.args=9311}. */
    public static void main(String[] args) throws IOException {
        new GoogleDriveStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9311).start();
    }
}
