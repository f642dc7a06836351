// Stands in for the desktop program's Wi-Fi sync service, which cannot be had here. It is a small
// HTTP server on 127.0.0.1 that answers SyncWiFiActivity's POST of DataController.toSyncXml() the
// way the app's DataController.parseXml(reply, pwd) expects.
//
// Protocol (as read from the app):
//  - Request body: <datavault signature2="B64" iv="B64"> ... </datavault> (LogMode "1") or
//    <datavault signature="md5hex(pwd)"> ... </datavault>. Category/type/item names, field labels,
//    field values and notes are Base64(AES(...)); template names/fields and history are plain text.
//  - signature2 form: key = PBKDF2-HMAC-SHA256(pwd, salt = "Talravio" + iv + "DataVault", 20000,
//    256 bits); signature2 = Base64(AES/CBC/PKCS5Padding(key, iv, first 3 chars of pwd)); every
//    value uses the same key and iv. "Talravio"+16-byte iv+"DataVault" is 33 bytes, while the app
//    copies it into a 32-byte buffer; both the full 33-byte salt and the salt cut to 32 bytes are
//    tried, and the reply uses whichever one matched.
//  - signature form: md5 hex of pwd (compared ignoring case); values are AES/ECB/PKCS5Padding keyed
//    by the password cut to 16 chars or padded with "FEDCBA9876543210" (AES.get16LengthPassword).
//  - Header matches our password: merge by id (new ids are added; a newer modifiedTime or a
//    deleteTime > 0 wins) for categories+types (one id space), items and templates, store the vault,
//    and answer the merged vault under the posted header (same signature / iv / key form).
//  - Header does not match (or is missing): change nothing and answer our own vault under OUR
//    password (signature2 form with a fresh random iv, or signature form if that was posted), so
//    parseXml returns false. A body that is not a datavault document, or whose values do not
//    decrypt, gets HTTP 400. The reply is HTTP 200 and pure ASCII (non-ASCII is written as &#N;).
//
// Vault file (plain, unencrypted XML; a missing file is an empty vault):
//  <vault>
//   <category id="00000002-0000-0000-0000-000000000000" name="Personal" deleteTime="0" modifiedTime="0" createdTime="0"/>
//   <type id="00000032-0000-0000-0000-000000000000" parentId="00000002-0000-0000-0000-000000000000" name="Logins"/>
//   <item id="a1b2c3d4-0000-0000-0000-000000000001" name="Bank" icon="10" typeId="00000032-0000-0000-0000-000000000000"
//         deleteTime="0" modifiedTime="1700000000" createdTime="1700000000">
//    <field name="Username" mask="0">alice</field><field name="Password" mask="1">s3cret</field>
//    <notes>branch on Main St</notes>
//   </item>
//   <template id="..." name="Login" icon="10"><field>Web Site</field><field>Username</field></template>
//  </vault>
// Every element may also hold <history>text</history>; missing times/icon are 0; items have up to 10
// fields (padded to 10 on the wire). An item whose typeId is missing or not a type in the vault, and a
// type whose parentId is not a category, are sent under the app's built-in Unfiled type/category
// (ids below), which are added to the vault when absent.
package com.talravio.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public final class WiFiSyncStandIn {
    public static final String UNFILED_CATEGORY_ID = "00000015-0000-0000-0000-000000000000";
    public static final String UNFILED_TYPE_ID = "0000000b-0000-0000-0000-000000000000";

    /** One category, type, item or template, with plain (decrypted) text. */
    static final class Rec {
        final String kind;
        final Map<String, String> a = new LinkedHashMap<>(); // id name icon parentId typeId *Time
        final List<String[]> fields = new ArrayList<>();      // {label, mask "0"/"1", value}
        String notes = "", history = "";
        Rec(String kind) { this.kind = kind; }
        String get(String k, String def) { String v = a.get(k); return v == null ? def : v; }
        long time(String k) { try { return Long.parseLong(get(k, "0").trim()); } catch (NumberFormatException e) { return 0; } }
        String id() { return get("id", ""); }
    }

    /** The key form a document is encrypted with. */
    static final class Form {
        byte[] iv, key; String pwd; // key != null: CBC form, else password-keyed ECB form
    }

    private final HttpServer server;
    private final File file;
    private final String password;
    private final Map<String, Rec> cats = new LinkedHashMap<>(), items = new LinkedHashMap<>(), templates = new LinkedHashMap<>();
    private int requests;

    private WiFiSyncStandIn(int port, File vaultFile, String password) throws Exception {
        this.file = vaultFile;
        this.password = password;
        load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WiFiSyncStandIn start(int port, File vaultFile, String password) throws Exception {
        return new WiFiSyncStandIn(port, vaultFile, password);
    }

    public int getPort() { return server.getAddress().getPort(); }
    public synchronized int getRequestCount() { return requests; }
    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception { // port vaultFile password
        WiFiSyncStandIn s = start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println("Wi-Fi sync stand-in on 127.0.0.1:" + s.getPort());
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        requests++;
        int status = 200;
        String reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            reply = answer(body);
        } catch (Exception e) {
            status = 400;
            reply = "bad sync request: " + e;
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    String answer(String body) throws Exception {
        if (!body.startsWith("<datavault")) throw new IllegalArgumentException("not a <datavault> document");
        Node root = parse(body);
        String sig2 = root.attrs.get("signature2"), sig = root.attrs.get("signature");
        Form form = null;
        if (sig2 != null && root.attrs.get("iv") != null) {
            byte[] iv = Base64.getDecoder().decode(root.attrs.get("iv"));
            for (boolean cut : new boolean[] {false, true}) {
                Form f = cbcForm(password, iv, cut);
                if (sig2.equals(signature2(f))) { form = f; break; }
            }
        } else if (sig != null && sig.equalsIgnoreCase(md5(password))) {
            form = new Form();
            form.pwd = password;
        }
        if (form == null) { // mismatch: change nothing, answer our own vault under our own password
            Form own = new Form();
            own.pwd = password;
            if (sig == null) {
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                own = cbcForm(password, iv, false);
            }
            return render(own);
        }
        List<Rec> in = readPosted(root, form);
        for (Rec r : in) merge(r.kind.equals("item") ? items : r.kind.equals("template") ? templates : cats, r);
        save();
        return render(form);
    }

    // ---- crypto ----

    static Form cbcForm(String pwd, byte[] iv, boolean cut) throws Exception {
        byte[] a = "Talravio".getBytes(StandardCharsets.UTF_8), b = "DataVault".getBytes(StandardCharsets.UTF_8);
        byte[] salt = new byte[a.length + iv.length + b.length];
        System.arraycopy(a, 0, salt, 0, a.length);
        System.arraycopy(iv, 0, salt, a.length, iv.length);
        System.arraycopy(b, 0, salt, a.length + iv.length, b.length);
        if (cut) salt = Arrays.copyOf(salt, 32);
        Form f = new Form();
        f.pwd = pwd;
        f.iv = iv;
        f.key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pwd.toCharArray(), salt, 20000, 256)).getEncoded();
        return f;
    }

    static String signature2(Form f) throws Exception {
        return enc(f, f.pwd.length() > 3 ? f.pwd.substring(0, 3) : f.pwd);
    }

    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }

    static Cipher cipher(Form f, int mode) throws Exception {
        if (f.key != null) {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(f.key, "AES"), new IvParameterSpec(f.iv));
            return c;
        }
        String p = f.pwd.length() > 16 ? f.pwd.substring(0, 16) : f.pwd + "FEDCBA9876543210".substring(0, 16 - f.pwd.length());
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(p.getBytes(StandardCharsets.UTF_8), "AES"));
        return c;
    }

    static String enc(Form f, String s) throws Exception {
        if (s == null || s.isEmpty()) return "";
        return Base64.getEncoder().encodeToString(cipher(f, Cipher.ENCRYPT_MODE).doFinal(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String dec(Form f, String s) throws Exception {
        if (s == null || s.trim().isEmpty()) return "";
        return new String(cipher(f, Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(s.trim())), StandardCharsets.UTF_8);
    }

    // ---- vault model ----

    static String norm(String id) { return id == null ? "" : id.replace("-", "").toLowerCase(); }

    static void merge(Map<String, Rec> map, Rec r) {
        Rec mine = map.get(norm(r.id()));
        if (mine == null || r.time("modifiedTime") > mine.time("modifiedTime") || r.time("deleteTime") > 0) map.put(norm(r.id()), r);
    }

    private void ensureUnfiled() {
        if (!cats.containsKey(norm(UNFILED_CATEGORY_ID))) {
            Rec c = new Rec("category"); c.a.put("id", UNFILED_CATEGORY_ID); c.a.put("name", "Unfiled");
            cats.put(norm(UNFILED_CATEGORY_ID), c);
        }
        if (!cats.containsKey(norm(UNFILED_TYPE_ID))) {
            Rec t = new Rec("type"); t.a.put("id", UNFILED_TYPE_ID); t.a.put("parentId", UNFILED_CATEGORY_ID); t.a.put("name", "Unfiled");
            cats.put(norm(UNFILED_TYPE_ID), t);
        }
    }

    /** Reads the app's nested document into flat records (category > type > item; templates). */
    static List<Rec> readPosted(Node root, Form f) throws Exception {
        List<Rec> out = new ArrayList<>();
        for (Node c : root.kids) {
            if (c.name.equals("template")) { out.add(toRec(c, null, null, null)); continue; }
            if (!c.name.equals("category")) continue;
            out.add(toRec(c, f, null, null));
            for (Node t : c.kids) {
                if (!t.name.equals("type")) continue;
                out.add(toRec(t, f, "parentId", c.attrs.get("id")));
                for (Node i : t.kids) if (i.name.equals("item")) out.add(toRec(i, f, "typeId", t.attrs.get("id")));
            }
        }
        return out;
    }

    /** f == null: plain text (the vault file and templates); otherwise names/labels/values/notes decrypt. */
    static Rec toRec(Node n, Form f, String parentKey, String parentId) throws Exception {
        Rec r = new Rec(n.name);
        r.a.putAll(n.attrs);
        boolean crypt = f != null && !n.name.equals("template");
        if (crypt) r.a.put("name", dec(f, n.attrs.get("name")));
        if (parentKey != null) r.a.put(parentKey, parentId);
        for (Node k : n.kids) {
            String text = k.text.toString();
            if (k.name.equals("history")) r.history = text;
            else if (k.name.equals("notes")) r.notes = crypt ? dec(f, text) : text;
            else if (k.name.equals("field")) r.fields.add(new String[] {
                    crypt ? dec(f, k.attrs.get("name")) : k.attrs.getOrDefault("name", ""),
                    "1".equals(k.attrs.get("mask")) ? "1" : "0", crypt ? dec(f, text) : text});
        }
        return r;
    }

    private void load() throws Exception {
        if (file.exists()) {
            Node root = parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Node n : root.kids) {
                Map<String, Rec> m = n.name.equals("item") ? items : n.name.equals("template") ? templates
                        : n.name.equals("category") || n.name.equals("type") ? cats : null;
                if (m != null) { Rec r = toRec(n, null, null, null); m.put(norm(r.id()), r); }
            }
        }
        ensureUnfiled();
    }

    private void save() throws IOException {
        StringBuilder b = new StringBuilder("<vault>\n");
        for (Map<String, Rec> m : List.of(cats, items, templates)) {
            for (Rec r : m.values()) {
                b.append('<').append(r.kind);
                for (Map.Entry<String, String> e : r.a.entrySet()) attr(b, e.getKey(), e.getValue());
                b.append(">\n");
                for (String[] fl : r.fields) {
                    b.append("<field");
                    if (!r.kind.equals("template")) { attr(b, "name", fl[0]); attr(b, "mask", fl[1]); }
                    b.append('>').append(esc(fl[2])).append("</field>\n");
                }
                if (r.kind.equals("item")) b.append("<notes>").append(esc(r.notes)).append("</notes>\n");
                b.append("<history>").append(esc(r.history)).append("</history>\n</").append(r.kind).append(">\n");
            }
        }
        b.append("</vault>\n");
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The whole vault as a <datavault> document in the structure parseXml reads. */
    private String render(Form f) throws Exception {
        StringBuilder b = new StringBuilder("<datavault");
        if (f.key != null) { attr(b, "signature2", signature2(f)); attr(b, "iv", Base64.getEncoder().encodeToString(f.iv)); }
        else attr(b, "signature", md5(f.pwd));
        b.append(">\n");
        for (Rec c : cats.values()) {
            if (!c.kind.equals("category")) continue;
            open(b, c, enc(f, c.get("name", "")), false);
            for (Rec t : cats.values()) {
                if (!t.kind.equals("type") || !norm(parentOf(t)).equals(norm(c.id()))) continue;
                open(b, t, enc(f, t.get("name", "")), false);
                for (Rec i : items.values()) {
                    if (!norm(typeOf(i)).equals(norm(t.id()))) continue;
                    open(b, i, enc(f, i.get("name", "")), true);
                    for (int k = 0; k < 10; k++) {
                        String[] fl = k < i.fields.size() ? i.fields.get(k) : new String[] {"", "0", ""};
                        b.append("<field");
                        attr(b, "name", enc(f, fl[0]));
                        attr(b, "mask", fl[1]);
                        b.append('>').append(enc(f, fl[2])).append("</field>\n");
                    }
                    b.append("<notes>").append(enc(f, i.notes)).append("</notes>\n");
                    b.append("<history>").append(esc(i.history)).append("</history>\n</item>\n");
                }
                b.append("</type>\n");
            }
            b.append("</category>\n");
        }
        for (Rec t : templates.values()) {
            open(b, t, t.get("name", ""), true);
            for (int k = 0; k < Math.min(12, t.fields.size()); k++) b.append("<field>").append(esc(t.fields.get(k)[2])).append("</field>\n");
            b.append("<history>").append(esc(t.history)).append("</history>\n</template>\n");
        }
        return b.append("</datavault>").toString();
    }

    private String parentOf(Rec t) {
        Rec p = cats.get(norm(t.get("parentId", "")));
        return p != null && p.kind.equals("category") ? p.id() : UNFILED_CATEGORY_ID;
    }

    private String typeOf(Rec i) {
        Rec t = cats.get(norm(i.get("typeId", "")));
        return t != null && t.kind.equals("type") ? t.id() : UNFILED_TYPE_ID;
    }

    /** Start tag; category and type get their (required) <history> right away, items/templates get it later. */
    private static void open(StringBuilder b, Rec r, String name, boolean hasIcon) {
        b.append('<').append(r.kind);
        attr(b, "name", name);
        if (hasIcon) attr(b, "icon", r.get("icon", "0"));
        attr(b, "id", r.id());
        for (String k : new String[] {"deleteTime", "modifiedTime", "createdTime"}) attr(b, k, String.valueOf(r.time(k)));
        b.append(">\n");
        if (r.kind.equals("category") || r.kind.equals("type")) b.append("<history>").append(esc(r.history)).append("</history>\n");
    }

    private static void attr(StringBuilder b, String k, String v) {
        b.append(' ').append(k).append("=\"").append(esc(v)).append('"');
    }

    /** XML-escapes and writes everything outside printable ASCII as &#N; so the output is pure ASCII. */
    static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        s.codePoints().forEach(c -> {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default:
                    if (c >= 32 && c < 127) b.append((char) c);
                    else if (c == 9 || c == 10 || c == 13 || c >= 127) b.append("&#").append(c).append(';');
            }
        });
        return b.toString();
    }

    // ---- minimal XML tree (StAX only: javax.* is shared with Robolectric's sandbox, org.w3c.dom is not) ----

    static final class Node {
        String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Node> kids = new ArrayList<>();
        final StringBuilder text = new StringBuilder();
    }

    static Node parse(String xml) throws Exception {
        XMLInputFactory f = XMLInputFactory.newDefaultFactory();
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader r = f.createXMLStreamReader(new StringReader(xml));
        Deque<Node> stack = new ArrayDeque<>();
        Node root = null;
        while (r.hasNext()) {
            int ev = r.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                Node n = new Node();
                n.name = r.getLocalName();
                for (int i = 0; i < r.getAttributeCount(); i++) n.attrs.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
                if (stack.isEmpty()) root = n; else stack.peek().kids.add(n);
                stack.push(n);
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                stack.pop();
            } else if ((ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA) && !stack.isEmpty()) {
                stack.peek().text.append(r.getText());
            }
        }
        if (root == null) throw new IllegalArgumentException("empty document");
        return root;
    }
}
