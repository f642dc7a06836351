// A stand-in for Dropbox's API servers (api.dropboxapi.com and content.dropboxapi.com), which
// can't be reached here. It keeps files in a folder on disk and answers the few API v2 routes the
// app uses, so the real Dropbox SDK and its OkHttp client run unchanged against it.
//
// How it is reached: start() sets https.proxyHost/https.proxyPort to this server, so OkHttp's
// default ProxySelector sends every HTTPS request here as an HTTP CONNECT tunnel. The server
// answers the CONNECT, then speaks TLS with the certificate in dropbox-standin.p12. The SDK trusts
// only the CA list in com/dropbox/core/trusted-certs.raw. The copy next to this file holds just
// that certificate and shadows the jar's copy, because test classes come first on the class path.
package com.talravio.host;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;

public final class DropboxStandIn {
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    private static final String[] PROXY_PROPS = {"https.proxyHost", "https.proxyPort"};

    private final File root;
    private final String token;
    private final String displayName;
    private final ServerSocket server;
    private final SSLSocketFactory tls;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Map<String, String> savedProps = new HashMap<>();
    private volatile boolean running = true;

    private DropboxStandIn(File root, String token, String displayName) throws IOException {
        this.root = root;
        this.token = token;
        this.displayName = displayName;
        this.tls = serverTls();
        this.server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Serves files under dir, accepts only "Bearer token", and points https.proxyHost/Port here. */
    public static DropboxStandIn start(File dir, String token, String displayName) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        DropboxStandIn s = new DropboxStandIn(dir, token, displayName);
        for (String p : PROXY_PROPS) s.savedProps.put(p, System.getProperty(p));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(s.port()));
        Thread t = new Thread(s::acceptLoop, "dropbox-standin-accept");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int port() { return server.getLocalPort(); }

    public File root() { return root; }

    /** Closes the server and its connections, and puts the proxy properties back as they were. */
    public void stop() {
        running = false;
        try { server.close(); } catch (IOException ignored) { }
        for (Socket s : sockets) try { s.close(); } catch (IOException ignored) { }
        for (String p : PROXY_PROPS) {
            String old = savedProps.get(p);
            if (old == null) System.clearProperty(p); else System.setProperty(p, old);
        }
    }

    private static SSLSocketFactory serverTls() throws IOException {
        try (InputStream in = DropboxStandIn.class.getResourceAsStream("/dropbox-standin.p12")) {
            if (in == null) throw new IOException("dropbox-standin.p12 not on the class path");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx.getSocketFactory();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS setup failed", e);
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                sockets.add(s);
                Thread t = new Thread(() -> connection(s), "dropbox-standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    // ---- connection: CONNECT tunnel, then TLS, then keep-alive HTTP/1.1 ----

    private void connection(Socket raw) {
        try {
            InputStream rin = raw.getInputStream();
            OutputStream rout = raw.getOutputStream();
            String line = readLine(rin);                  // byte by byte: TLS bytes follow
            if (line == null) return;
            readHeaders(rin);
            String[] parts = line.split(" ");
            if (parts.length < 2 || !parts[0].equals("CONNECT")) {
                rout.write(ascii("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
                return;
            }
            String target = parts[1].toLowerCase(Locale.ROOT);
            // Only these two hosts are tunnelled; any other, such as notify.dropboxapi.com, which
            // Dropbox uses for long polling, gets 502.
            if (!target.equals("api.dropboxapi.com:443") && !target.equals("content.dropboxapi.com:443")) {
                rout.write(ascii("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
                return;
            }
            rout.write(ascii("HTTP/1.1 200 Connection established\r\n\r\n"));
            rout.flush();
            SSLSocket ssl = (SSLSocket) tls.createSocket(raw, null, raw.getPort(), true);
            sockets.add(ssl);
            ssl.setUseClientMode(false);
            ssl.startHandshake();
            InputStream in = new BufferedInputStream(ssl.getInputStream());
            OutputStream out = new BufferedOutputStream(ssl.getOutputStream());
            while (running) {
                String req = readLine(in);
                if (req == null) return;
                if (req.isEmpty()) continue;
                Map<String, String> h = readHeaders(in);
                byte[] body = readBody(in, h);
                String[] rl = req.split(" ");
                String path = rl.length > 1 ? rl[1] : "/";
                int q = path.indexOf('?');
                // The query string is dropped, so arguments sent in the URL's arg parameter, which
                // the Dropbox service also accepts, are never read.
                if (q >= 0) path = path.substring(0, q);
                Response r = handle(path, h, body);
                boolean close = "close".equalsIgnoreCase(h.get("connection"));
                StringBuilder head = new StringBuilder("HTTP/1.1 ").append(r.status).append(' ')
                        .append(reason(r.status)).append("\r\n");
                head.append("Content-Type: ").append(r.type).append("\r\n");
                head.append("Content-Length: ").append(r.body.length).append("\r\n");
                head.append("X-Dropbox-Request-Id: standin").append(Integer.toHexString(r.hashCode())).append("\r\n");
                if (r.apiResult != null) head.append("Dropbox-API-Result: ").append(r.apiResult).append("\r\n");
                if (close) head.append("Connection: close\r\n");
                head.append("\r\n");
                out.write(ascii(head.toString()));
                out.write(r.body);
                out.flush();
                if (close) return;
            }
        } catch (IOException | RuntimeException e) {
            // client went away, or a broken request: drop the connection
        } finally {
            try { raw.close(); } catch (IOException ignored) { }
            sockets.removeIf(s -> s == raw || s.isClosed());
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') return b.toString("ISO-8859-1").replaceAll("\r$", "");
            b.write(c);
        }
        return b.size() == 0 ? null : b.toString("ISO-8859-1");
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> h = new HashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int i = line.indexOf(':');
            if (i > 0) h.put(line.substring(0, i).trim().toLowerCase(Locale.ROOT), line.substring(i + 1).trim());
        }
        return h;
    }

    private static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
            while (true) {
                String size = readLine(in);
                if (size == null) throw new EOFException();
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) { readHeaders(in); break; }        // trailers, then the blank line
                copy(in, b, n);
                readLine(in);                                   // CRLF after each chunk
            }
        } else if (h.containsKey("content-length")) {
            copy(in, b, Long.parseLong(h.get("content-length")));
        }
        return b.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out, long n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, (int) Math.min(buf.length, n));
            if (r < 0) throw new EOFException();
            out.write(buf, 0, r);
            n -= r;
        }
    }

    // ---- API routes ----

    private static final class Response {
        final int status; final String type; final byte[] body; final String apiResult;
        Response(int status, String type, byte[] body, String apiResult) {
            this.status = status; this.type = type; this.body = body; this.apiResult = apiResult;
        }
    }

    private static Response json(int status, String json) {
        return new Response(status, "application/json", json.getBytes(StandardCharsets.UTF_8), null);
    }

    /** A route error (409): summary like "path/not_found", error like {".tag":"path",...}. */
    private static Response error(String summary, String errorJson) {
        return json(409, "{\"error_summary\":" + q(summary + "/..") + ",\"error\":" + errorJson + "}");
    }

    private static Response lookupError(String tag, String lookup) {
        return error(tag + "/" + lookup, "{\".tag\":\"" + tag + "\",\"" + tag + "\":{\".tag\":\"" + lookup + "\"}}");
    }

    private Response handle(String route, Map<String, String> h, byte[] body) throws IOException {
        if (!("Bearer " + token).equals(h.get("authorization"))) {
            return json(401, "{\"error_summary\":\"invalid_access_token/..\",\"error\":{\".tag\":\"invalid_access_token\"}}");
        }
        try {
            boolean content = route.equals("/2/files/upload") || route.equals("/2/files/download");
            String argText = content ? h.get("dropbox-api-arg") : new String(body, StandardCharsets.UTF_8);
            Object parsed = argText == null || argText.trim().isEmpty() ? null : new Json(argText).value();
            Map<?, ?> arg = parsed instanceof Map ? (Map<?, ?>) parsed : Collections.emptyMap();
            switch (route) {
                case "/2/users/get_current_account": return json(200, account());
                case "/2/files/get_metadata": return getMetadata(arg);
                case "/2/files/list_folder": return listFolder(arg);
                case "/2/files/list_folder/continue":
                    // Always returns an empty page with has_more false and echoes the cursor,
                    // whereas the Dropbox service returns the changes made since that cursor, so
                    // files added later are never reported here.
                    return json(200, "{\"entries\":[],\"cursor\":" + q(String.valueOf(arg.get("cursor"))) + ",\"has_more\":false}");
                case "/2/files/delete": return delete(arg, false);
                case "/2/files/delete_v2": return delete(arg, true);
                case "/2/files/upload": return upload(arg, body);
                case "/2/files/download": return download(arg);
                default:
                    return new Response(400, "text/plain; charset=utf-8", ascii("Unknown API function: " + route), null);
            }
        } catch (IllegalArgumentException e) {
            return new Response(400, "text/plain; charset=utf-8",
                    ("Error in call: " + e.getMessage()).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private String account() {
        String id = "dbid:" + String.format("%35s", Integer.toHexString(displayName.hashCode())).replace(' ', 'A');
        String given = displayName.contains(" ") ? displayName.substring(0, displayName.indexOf(' ')) : displayName;
        String surname = displayName.contains(" ") ? displayName.substring(displayName.indexOf(' ') + 1) : "";
        StringBuilder abbr = new StringBuilder();
        for (String w : displayName.trim().split("\\s+")) if (!w.isEmpty()) abbr.append(w.charAt(0));
        // The name fields follow displayName, but the email, country, locale and account type are
        // the same for any token.
        return "{\"account_id\":" + q(id)
                + ",\"name\":{\"given_name\":" + q(given) + ",\"surname\":" + q(surname)
                + ",\"familiar_name\":" + q(given) + ",\"display_name\":" + q(displayName)
                + ",\"abbreviated_name\":" + q(abbr.toString()) + "}"
                + ",\"email\":\"standin@example.invalid\",\"email_verified\":true,\"disabled\":false"
                + ",\"country\":\"US\",\"locale\":\"en\",\"referral_link\":\"https://www.dropbox.com/referrals/standin\""
                + ",\"is_paired\":false,\"account_type\":{\".tag\":\"basic\"}"
                + ",\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"1\",\"home_namespace_id\":\"1\"}}";
    }

    private Response getMetadata(Map<?, ?> arg) {
        File f = resolve(path(arg));
        if (f == null || f.equals(root) || !f.exists()) return lookupError("path", "not_found");
        return json(200, metadata(f));
    }

    private Response listFolder(Map<?, ?> arg) {
        File dir = resolve(path(arg));
        if (dir == null || !dir.exists()) return lookupError("path", "not_found");
        if (!dir.isDirectory()) return lookupError("path", "not_folder");
        List<File> all = new ArrayList<>();
        collect(dir, Boolean.TRUE.equals(arg.get("recursive")), all);
        StringBuilder sb = new StringBuilder("{\"entries\":[");
        for (int i = 0; i < all.size(); i++) sb.append(i == 0 ? "" : ",").append(metadata(all.get(i)));
        // The whole listing comes in one page with has_more false, whereas Dropbox may split a
        // large listing into pages; each call gets a fresh cursor that continue never reads.
        sb.append("],\"cursor\":").append(q("standin-cursor-" + System.nanoTime())).append(",\"has_more\":false}");
        return json(200, sb.toString());
    }

    private static void collect(File dir, boolean recursive, List<File> out) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        Arrays.sort(kids);
        for (File k : kids) {
            out.add(k);
            if (recursive && k.isDirectory()) collect(k, true, out);
        }
    }

    private Response delete(Map<?, ?> arg, boolean v2) {
        File f = resolve(path(arg));
        if (f == null || f.equals(root) || !f.exists()) return lookupError("path_lookup", "not_found");
        String meta = metadata(f);
        deleteTree(f);
        return json(200, v2 ? "{\"metadata\":" + meta + "}" : meta);
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private Response upload(Map<?, ?> arg, byte[] body) throws IOException {
        File f = resolve(path(arg));
        if (f == null || f.equals(root)) return lookupError("path", "malformed_path");
        // Only mode and autorename are read from the argument; client_modified, mute and
        // strict_conflict are ignored, and the times reported later come from the file's
        // last-modified time rather than the client_modified that Dropbox stores.
        Object m = arg.get("mode");                 // "add", "overwrite" or {".tag":"update","update":rev}
        String mode = m instanceof Map ? String.valueOf(((Map<?, ?>) m).get(".tag")) : m == null ? "add" : m.toString();
        boolean replace = mode.equals("overwrite")
                || mode.equals("update") && f.isFile() && rev(f).equals(((Map<?, ?>) m).get("update"));
        if (f.isDirectory() || f.exists() && !replace) {
            if (!Boolean.TRUE.equals(arg.get("autorename"))) return conflict(f.isDirectory() ? "folder" : "file");
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
            for (int i = 1; f.exists(); i++) f = new File(f.getParentFile(), base + " (" + i + ")" + ext);
        }
        for (File p = f.getParentFile(); p != null && !p.equals(root); p = p.getParentFile()) {
            if (p.isFile()) return conflict("file_ancestor");
        }
        f.getParentFile().mkdirs();
        File tmp = new File(f.getParentFile(), "." + f.getName() + ".part");
        // No size check is made, while the Dropbox service refuses a single upload above 150 MB.
        Files.write(tmp.toPath(), body);
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return json(200, metadata(f));
    }

    private static Response conflict(String what) {
        return error("path/conflict/" + what, "{\".tag\":\"path\",\"reason\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\""
                + what + "\"}},\"upload_session_id\":\"standin\"}");
    }

    private Response download(Map<?, ?> arg) throws IOException {
        File f = resolve(path(arg));
        if (f == null || f.equals(root) || !f.exists()) return lookupError("path", "not_found");
        if (f.isDirectory()) return lookupError("path", "not_file");
        return new Response(200, "application/octet-stream", Files.readAllBytes(f.toPath()), metadata(f));
    }

    private static String path(Map<?, ?> arg) {
        Object p = arg.get("path");
        if (!(p instanceof String)) throw new IllegalArgumentException("missing \"path\"");
        return (String) p;
    }

    /**
     * Maps a Dropbox path ("" is the root) to a file under the root. Each part matches an existing
     * name ignoring case, as Dropbox paths do; otherwise it is taken as given. Null if malformed.
     */
    private File resolve(String path) {
        // Only slash paths resolve: an "id:" path, which Dropbox accepts, does not start with a
        // slash and gives null.
        if (path.isEmpty() || path.equals("/")) return root;
        if (!path.startsWith("/") || path.endsWith("/")) return null;
        File f = root;
        for (String part : path.substring(1).split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return null;
            File match = new File(f, part);
            String[] names = f.list();
            if (names != null) for (String n : names) if (n.equalsIgnoreCase(part)) match = new File(f, n);
            f = match;
        }
        return f;
    }

    private String display(File f) {
        String rel = root.toURI().relativize(f.toURI()).getPath();
        if (rel.endsWith("/")) rel = rel.substring(0, rel.length() - 1);
        return "/" + rel;
    }

    private String metadata(File f) {
        String display = display(f);
        String lower = display.toLowerCase(Locale.ROOT);
        // The id comes from a hash of the lower-case path, so a file re-created at the same path
        // gets the old id; Dropbox ids stay with one file and are not reused.
        String id = "id:standin" + Integer.toHexString(lower.hashCode());
        String common = "\"name\":" + q(f.getName()) + ",\"path_lower\":" + q(lower)
                + ",\"path_display\":" + q(display) + ",\"id\":" + q(id);
        if (f.isDirectory()) return "{\".tag\":\"folder\"," + common + "}";
        String time = q(iso(f.lastModified()));
        // File metadata carries no content_hash, which Dropbox returns for files.
        return "{\".tag\":\"file\"," + common + ",\"client_modified\":" + time + ",\"server_modified\":" + time
                + ",\"rev\":" + q(rev(f)) + ",\"size\":" + f.length()
                + ",\"is_downloadable\":true}";
    }

    /**
     * The rev is the last-modified time in hex, so two writes in the same millisecond share a rev;
     * Dropbox gives each revision its own.
     */
    private static String rev(File f) { return String.format("%015x", f.lastModified()); }

    private static String iso(long millis) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(millis));
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 409: return "Conflict";
            default: return "Status";
        }
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

    /** A JSON string literal, ASCII only (so it also fits the Dropbox-API-Result header). */
    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** A minimal JSON reader: objects to Map, arrays to List, numbers to Double. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("bad JSON");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (peek('}')) return m;
                do {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (peek(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (peek(']')) return l;
                do { l.add(value()); ws(); } while (peek(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"}) {
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw new IllegalArgumentException("bad JSON at " + i);
            return Double.valueOf(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    default: sb.append(e);
                }
            }
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw new IllegalArgumentException("bad JSON: expected '" + c + "' at " + i);
        }
    }
}
