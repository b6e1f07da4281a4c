/*
 * Stand-in for the cloud services the app uploads to, which can't be reached from here: Dropbox
 * (API v2, as dropbox-core-sdk 3.0.8 calls it), Google Drive (REST v2) and Gmail (REST v1), as
 * google-api-services-drive/-gmail call them, and OneDrive (Live Connect v5.0, as the Live SDK
 * stand-in in stubs/com/microsoft/live calls it). One small HTTP server on this machine answers
 * only the calls the app makes, from what it was sent and what it keeps in its folder:
 *
 *   <folder>/dropbox/<account>/<path>          files uploaded to Dropbox
 *   <folder>/drive/<account>/<folder>/<title>  folders made in and files uploaded to Drive
 *   <folder>/gmail/<account>/<LABEL>/<id>.eml  messages sent through Gmail, raw RFC 822
 *   <folder>/onedrive/<folder>/<name>          folders made in and files uploaded to OneDrive
 *
 * The account is the OAuth bearer token sent, less the "token-" the Play services stand-in puts
 * before the account name. Ids are the path of what they name, so they hold across restarts.
 * Run it with: mvn -q compile exec:java -Dexec.mainClass=ru.zenvotia.callrecorder.standin.CloudServer
 *   -Dexec.arguments=8089,target/cloud
 * (port, folder; not -Dexec.args, which the build's own exec step would take) and point the app
 * at it with the settings the README names.
 */
package ru.zenvotia.callrecorder.standin;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class CloudServer {

    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    private static final List<String> GMAIL_SYSTEM_LABELS = Arrays.asList("INBOX", "SENT");

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Resumable uploads under way, by the upload_id this server made. */
    private final Map<String, Upload> uploads = new ConcurrentHashMap<String, Upload>();

    private static class Upload {
        File target;
        File part;
        String messageId;
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Cloud stand-in on http://127.0.0.1:" + args[0] + "/, keeping what arrives in "
                + server.root.getAbsolutePath());
    }

    public static CloudServer start(int port, File folder) throws IOException {
        return new CloudServer(port, folder);
    }

    private CloudServer(int port, File folder) throws IOException {
        root = folder.getCanonicalFile();
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    try {
                        answer(exchange, 500, error(String.valueOf(e)));
                    } catch (IOException answered) {
                        // the answer had begun; the client sees it cut off
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        if (path.startsWith("/v5.0/")) {
            oneDrive(ex, method, path.substring("/v5.0/".length()));
            return;
        }
        String account = account(ex);
        if (account == null) {
            answer(ex, 401, error("no bearer token"));
        } else if (path.equals("/2/users/get_current_account")) {
            dropboxAccount(ex, account);
        } else if (path.equals("/2/files/upload")) {
            dropboxUpload(ex, account);
        } else if (path.equals("/2/files/list_folder")) {
            dropboxList(ex, account);
        } else if (path.equals("/drive/v2/files") && method.equals("GET")) {
            driveList(ex, account);
        } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
            driveFolder(ex, account);
        } else if (path.equals("/upload/drive/v2/files") || path.matches("/upload/gmail/v1/users/[^/]+/messages/send")) {
            resumable(ex, account, method, path);
        } else if (path.matches("/gmail/v1/users/[^/]+/labels") && method.equals("GET")) {
            gmailLabels(ex, gmailUser(account, path));
        } else {
            answer(ex, 404, error("no such call: " + method + " " + path));
        }
    }

    // ------------------------------------------------------------------------------------ Dropbox

    private void dropboxAccount(HttpExchange ex, String account) throws IOException {
        body(ex);
        String hex = sha1(account);
        Map<String, Object> name = map("given_name", account, "surname", "", "familiar_name", account,
                "display_name", account, "abbreviated_name", account.substring(0, 1).toUpperCase(Locale.US));
        answer(ex, 200, map("account_id", "dbid:" + hex.substring(0, 35), "name", name,
                "email", account.contains("@") ? account : account + "@localhost",
                "email_verified", true, "disabled", false, "locale", "en",
                "referral_link", "http://" + ex.getRequestHeaders().getFirst("Host") + "/referrals/" + hex.substring(0, 12),
                "is_paired", false, "account_type", map(".tag", "basic"),
                "root_info", map(".tag", "user", "root_namespace_id", hex.substring(0, 10), "home_namespace_id", hex.substring(0, 10))));
    }

    private void dropboxUpload(HttpExchange ex, String account) throws IOException {
        // Every field of the Dropbox-API-Arg header except path is ignored, so mode, autorename
        // and the rest have no effect and an existing file at that path is always overwritten; the
        // Dropbox files/upload call honours them and, with its default add mode, does not replace
        // a file whose content differs.
        GenericJson arg = json(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"));
        String path = (String) arg.get("path");
        File file = inside(new File(root, "dropbox/" + account), path);
        file.getParentFile().mkdirs();
        write(file, body(ex));
        answer(ex, 200, dropboxEntry(account, file));
    }

    private void dropboxList(HttpExchange ex, String account) throws IOException {
        String path = (String) json(new String(body(ex), StandardCharsets.UTF_8)).get("path");
        File folder = inside(new File(root, "dropbox/" + account), path);
        if (!folder.isDirectory()) {
            answer(ex, 409, map("error_summary", "path/not_found/", "error",
                    map(".tag", "path", "path", map(".tag", "not_found"))));
            return;
        }
        List<Object> entries = new ArrayList<Object>();
        for (File child : sorted(folder)) {
            entries.add(dropboxEntry(account, child));
        }
        // The whole folder is always returned in one answer with has_more false, so a client never
        // continues with list_folder/continue; Dropbox may split a large listing across several
        // answers and return has_more true with a cursor to continue from.
        answer(ex, 200, map("entries", entries, "cursor", id(relative(folder)), "has_more", false));
    }

    private Map<String, Object> dropboxEntry(String account, File file) {
        String display = "/" + relative(file).substring(("dropbox/" + account + "/").length());
        Map<String, Object> entry = map(".tag", file.isDirectory() ? "folder" : "file", "name", file.getName(),
                "id", "id:" + id(display.toLowerCase(Locale.US)), "path_lower", display.toLowerCase(Locale.US),
                "path_display", display);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            entry.put("client_modified", modified);
            entry.put("server_modified", modified);
            entry.put("rev", String.format("%09x", file.lastModified()));
            entry.put("size", file.length());
        }
        return entry;
    }

    // -------------------------------------------------------------------------------- Google Drive

    private void driveList(HttpExchange ex, String account) throws IOException {
        Map<String, String> query = query(ex);
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 100;
        String type = null;
        // Only the first mimeType = '...' clause of q is read, and every other condition, such as
        // title, trashed or a parent, is ignored; Drive's files.list applies the whole query.
        Matcher q = Pattern.compile("mimeType\\s*=\\s*'([^']*)'").matcher(String.valueOf(query.get("q")));
        if (q.find()) {
            type = q.group(1);
        }
        List<Object> items = new ArrayList<Object>();
        List<File> pending = new ArrayList<File>(sorted(new File(root, "drive/" + account)));
        // The walk goes through the account's tree breadth first in name order, stops at
        // maxResults (100 when none is given) and returns no nextPageToken. Later items cannot be
        // reached, while Drive pages through the full result.
        while (!pending.isEmpty() && items.size() < max) {
            File file = pending.remove(0);
            Map<String, Object> item = driveFile(account, file);
            if (type == null || type.equals(item.get("mimeType"))) {
                items.add(item);
            }
            pending.addAll(sorted(file));
        }
        answer(ex, 200, map("kind", "drive#fileList", "items", items));
    }

    private void driveFolder(HttpExchange ex, String account) throws IOException {
        GenericJson body = json(new String(body(ex), StandardCharsets.UTF_8));
        // A metadata-only insert is accepted only for a folder; Drive files.insert can also create
        // an empty file from metadata alone, where this answers 400.
        if (!FOLDER_TYPE.equals(body.get("mimeType"))) {
            answer(ex, 400, error("only folders are made without content"));
            return;
        }
        File folder = inside(driveParent(account, body), (String) body.get("title"));
        folder.mkdirs();
        answer(ex, 200, driveFile(account, folder));
    }

    /** The folder named by the first of the metadata's parents, or the account's root. */
    private File driveParent(String account, GenericJson metadata) throws IOException {
        File drive = new File(root, "drive/" + account);
        Object parents = metadata.get("parents");
        if (parents instanceof List && !((List<?>) parents).isEmpty()) {
            String parentId = (String) ((Map<?, ?>) ((List<?>) parents).get(0)).get("id");
            if (!"root".equals(parentId)) {
                return inside(drive, path(parentId));
            }
        }
        return drive;
    }

    private Map<String, Object> driveFile(String account, File file) {
        String drive = "drive/" + account + "/";
        File parent = file.getParentFile();
        boolean atRoot = (relative(parent) + "/").equals(drive);
        // The id is the URL-safe Base64 of the file's path below the account's Drive folder, so
        // the same file has the same id after a restart and path() turns it back into a location;
        // Drive ids are opaque and stay the same when a file is renamed or moved.
        Map<String, Object> item = map("kind", "drive#file", "id", id(relative(file).substring(drive.length())),
                "title", file.getName(), "mimeType", file.isDirectory() ? FOLDER_TYPE : mimeType(file.getName()),
                "parents", Collections.singletonList(map("id", atRoot ? "root" : id(relative(parent).substring(drive.length())),
                        "isRoot", atRoot)));
        if (file.isFile()) {
            item.put("fileSize", String.valueOf(file.length()));
        }
        return item;
    }

    // ------------------------------------------------------------------------------------- Gmail

    /** The mailbox of the user in the path ("me" is the token's account); made with its system labels. */
    private File gmailUser(String account, String path) throws IOException {
        String user = URLDecoder.decode(path.split("/")[path.startsWith("/upload/") ? 5 : 4], "UTF-8");
        if (!user.equals("me") && !user.equals(account)) {
            return null;
        }
        File mailbox = new File(root, "gmail/" + account);
        for (String label : GMAIL_SYSTEM_LABELS) {
            new File(mailbox, label).mkdirs();
        }
        return mailbox;
    }

    private void gmailLabels(HttpExchange ex, File mailbox) throws IOException {
        if (mailbox == null) {
            answer(ex, 403, error("Delegation denied"));
            return;
        }
        List<Object> labels = new ArrayList<Object>();
        for (File label : sorted(mailbox)) {
            String type = GMAIL_SYSTEM_LABELS.contains(label.getName()) ? "system" : "user";
            labels.add(map("id", label.getName(), "name", label.getName(), "type", type));
        }
        answer(ex, 200, map("labels", labels));
    }

    // ----------------------------------------------------------------- resumable media uploads

    /**
     * POST ...?uploadType=resumable starts an upload (Drive: the file's metadata in the body;
     * Gmail: the message is the media) and answers its Location; PUTs to it carry the media,
     * whole or in chunks with Content-Range. 308 with Range for a chunk, 200 and the made file or
     * message once the last byte is in.
     */
    private void resumable(HttpExchange ex, String account, String method, String path) throws IOException {
        // Only the upload_id from this server's own Location is recognised. An upload that was
        // started before a restart is lost because the map lives in memory, and a PUT for it gets
        // 404.
        String id = query(ex).get("upload_id");
        if (method.equals("POST") && id == null) {
            byte[] metadata = body(ex);
            Upload upload = new Upload();
            if (path.startsWith("/upload/drive/")) {
                GenericJson file = metadata.length == 0 ? new GenericJson() : json(new String(metadata, StandardCharsets.UTF_8));
                upload.target = inside(driveParent(account, file), (String) file.get("title"));
            } else {
                File mailbox = gmailUser(account, path);
                if (mailbox == null) {
                    answer(ex, 403, error("Delegation denied"));
                    return;
                }
                upload.messageId = Long.toHexString(System.currentTimeMillis()) + sha1(UUID.randomUUID().toString()).substring(0, 4);
                upload.target = new File(mailbox, "SENT/" + upload.messageId + ".eml");
            }
            id = UUID.randomUUID().toString();
            upload.part = new File(root, ".uploads/" + id);
            upload.part.getParentFile().mkdirs();
            write(upload.part, new byte[0]);
            uploads.put(id, upload);
            ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + path
                    + "?uploadType=resumable&upload_id=" + id);
            answer(ex, 200, null);
            return;
        }
        Upload upload = id == null ? null : uploads.get(id);
        if (upload == null || !method.equals("PUT")) {
            answer(ex, 404, error("no such upload"));
            return;
        }
        byte[] chunk = body(ex);
        FileOutputStream out = new FileOutputStream(upload.part, true);
        try {
            out.write(chunk);
        } finally {
            out.close();
        }
        long received = upload.part.length();
        long total = received;
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        Matcher m = Pattern.compile("bytes \\S+/(\\d+)").matcher(range == null ? "" : range);
        if (m.find()) {
            total = Long.parseLong(m.group(1));
        }
        if (received < total) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));
            answer(ex, 308, null);
            return;
        }
        uploads.remove(id);
        upload.target.getParentFile().mkdirs();
        upload.target.delete();
        if (!upload.part.renameTo(upload.target)) {
            throw new IOException("cannot keep " + upload.target);
        }
        if (upload.messageId != null) {
            answer(ex, 200, map("id", upload.messageId, "threadId", upload.messageId, "labelIds", Collections.singletonList("SENT")));
        } else {
            answer(ex, 200, driveFile(account, upload.target));
        }
    }

    // ---------------------------------------------------------------------------------- OneDrive

    private void oneDrive(HttpExchange ex, String method, String path) throws IOException {
        File drive = new File(root, "onedrive");
        if (method.equals("POST") && path.equals("me/skydrive")) {
            GenericJson body = json(new String(body(ex), StandardCharsets.UTF_8));
            File folder = inside(drive, (String) body.get("name"));
            folder.mkdirs();
            answer(ex, 201, oneDriveItem(folder));
        } else if (method.equals("GET") && path.startsWith("folder.")) {
            File folder = inside(drive, path(path.substring("folder.".length())));
            // The folder is found only when it sits directly in the OneDrive root, so a folder id
            // that points to a nested folder gives 404 here.
            if (folder.isDirectory() && folder.getParentFile().equals(drive)) {
                answer(ex, 200, oneDriveItem(folder));
            } else {
                answer(ex, 404, map("error", map("code", "resource_not_found", "message", "no folder " + path)));
            }
        } else if (method.equals("PUT") && path.matches("folder\\.[^/]+/files/[^/]+")) {
            String[] parts = path.split("/");
            File folder = inside(drive, path(parts[0].substring("folder.".length())));
            if (!folder.isDirectory() || !folder.getParentFile().equals(drive)) {
                body(ex);
                answer(ex, 404, map("error", map("code", "resource_not_found", "message", "no folder " + parts[0])));
                return;
            }
            File file = inside(folder, URLDecoder.decode(parts[2].replace("+", "%2B"), "UTF-8"));
            write(file, body(ex));
            answer(ex, 201, oneDriveItem(file));
        } else {
            answer(ex, 404, map("error", map("code", "request_url_invalid", "message", method + " " + path)));
        }
    }

    private Map<String, Object> oneDriveItem(File file) {
        Map<String, Object> item = map("id", (file.isDirectory() ? "folder." : "file.") + id(relative(file).substring("onedrive/".length())),
                "name", file.getName(), "type", file.isDirectory() ? "folder" : "file");
        if (file.isDirectory()) {
            item.put("count", sorted(file).size());
        } else {
            item.put("size", file.length());
        }
        return item;
    }

    // ------------------------------------------------------------------------------------ common

    private static String account(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
            return null;
        }
        String token = auth.substring("Bearer ".length()).trim();
        return token.startsWith("token-") ? token.substring("token-".length()) : token;
    }

    /** base/relative, refused when it leaves base. */
    private static File inside(File base, String relative) throws IOException {
        if (relative == null || relative.trim().isEmpty()) {
            throw new IOException("no name given");
        }
        File file = new File(base, relative).getCanonicalFile();
        if (!file.getPath().startsWith(base.getCanonicalPath() + File.separator)) {
            throw new IOException("outside the store: " + relative);
        }
        return file;
    }

    private String relative(File file) {
        return file.getAbsolutePath().substring(root.getPath().length() + 1).replace(File.separatorChar, '/');
    }

    private static String id(String path) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private static String path(String id) throws IOException {
        try {
            return new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new IOException("no such id: " + id);
        }
    }

    private static List<File> sorted(File folder) {
        File[] children = folder.listFiles();
        List<File> list = children == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(children));
        Collections.sort(list);
        return list;
    }

    private static String mimeType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void write(File file, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static GenericJson json(String text) throws IOException {
        if (text == null) {
            throw new IOException("no JSON sent");
        }
        return JacksonFactory.getDefaultInstance().fromString(text, GenericJson.class);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> error(String message) {
        return map("error", map("message", message));
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A JSON answer, or none (json null). Each connection is closed after its answer, so no
     * client keeps one that a restart of the server would leave dead.
     */
    private static void answer(HttpExchange ex, int status, Map<String, Object> json) throws IOException {
        ex.getResponseHeaders().set("Connection", "close");
        if (json == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = JacksonFactory.getDefaultInstance().toString(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
