// Replacement for the product's provisioning, sync and file servers, for local runs only:
// the one state the three share. Accounts and the vault each account serves come from the seed
// file; what the app changes lives in memory until the process stops.
package stubserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

final class State {
    /** A wallet account: its activation code, its vault and what the app sent to it. */
    static final class Account {
        final String code, type;
        final int step;
        final boolean dual;
        boolean used;
        Document doc;
        final Map<String, Element> users = new LinkedHashMap<>(), cats = new LinkedHashMap<>(),
                protos = new LinkedHashMap<>(), cards = new LinkedHashMap<>(), resources = new LinkedHashMap<>(),
                protoElems = new HashMap<>();
        final Set<String> deletedResources = new HashSet<>();
        final Map<String, byte[]> resData = new HashMap<>(), fileData = new HashMap<>();
        final Map<String, String[]> fileMeta = new HashMap<>();
        final Map<String, Guest> guests = new LinkedHashMap<>();
        final List<String> events = new ArrayList<>();

        Account(String code, String type, int step, boolean dual) {
            this.code = code; this.type = type; this.step = step; this.dual = dual;
        }

        boolean totp() { return type.startsWith("totp"); }

        Element owner() {
            for (Element u : users.values()) if ("true".equals(u.getAttribute("owner"))) return u;
            return null;
        }
    }

    static final class Guest {
        String uid, name, login, password, expiration, kind;
        List<String> cards = new ArrayList<>();
    }

    /** A provisioned credential. expected is the next HOTP counter the server looks for. */
    static final class Tok {
        String id;
        byte[] secret;
        Account acc;
        boolean active;
        long expected = 1;
        final Set<String> hidden = new HashSet<>(), sent = new HashSet<>();
        boolean more;
        String pushToken, pushNonce;

        long find(String otp, long lo, long hi) {
            for (long c = Math.max(0, lo); c < hi; c++) if (Crypto.hotp(secret, c).equals(otp)) return c;
            return -1;
        }

        /** A time-based code at the current step, one step either side. */
        boolean totpOk(String otp) {
            long t = System.currentTimeMillis() / 1000 / acc.step;
            for (long s = t - 1; s <= t + 1; s++) if (Crypto.hotp(secret, s).equals(otp)) return true;
            return false;
        }
    }

    static final class Session {
        String id, nonce, code, tokenId;
    }

    final Path seedFile;
    final String base;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Tok> tokens = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final List<String[]> config = new ArrayList<>();
    final String configTs;
    Element appInfo;
    String appInfoType;
    final Map<String, String[]> icons = new HashMap<>();
    final Map<String, byte[]> texts = new HashMap<>(), statics = new HashMap<>();
    Account last;
    private long lastStamp, seq;

    State(Path seedFile, String base) throws Exception {
        this.seedFile = seedFile;
        this.base = base;
        Element root = loadSeed().getDocumentElement();
        for (Element e : kids(root, null)) {
            switch (e.getTagName()) {
                case "account" -> addAccount(e.getAttribute("code"), e.getAttribute("type"), num(e.getAttribute("timeStep"), 30),
                        "true".equals(e.getAttribute("dual")));
                case "config" -> config.add(new String[] { e.getAttribute("name"), e.getAttribute("useDefault"), e.getTextContent() });
                case "app-info" -> appInfo = e;
                case "icon" -> icons.put(e.getAttribute("name"), new String[] { e.getAttribute("color"), e.getAttribute("shape") });
                case "text" -> texts.put(e.getAttribute("name"), e.getTextContent().getBytes(StandardCharsets.UTF_8));
                case "static" -> statics.put(e.getAttribute("name"), e.getTextContent().getBytes(StandardCharsets.UTF_8));
                default -> { }
            }
        }
        configTs = stamp();
    }

    Account addAccount(String code, String type, int step, boolean dual) {
        String prefix = code.substring(0, code.length() - 2);
        for (String c : accounts.keySet())
            if (c.substring(0, c.length() - 2).equals(prefix)) throw new IllegalArgumentException("code prefix taken: " + code);
        Account a = new Account(code, type.isEmpty() ? "ctop" : type, step, dual);
        accounts.put(code, a);
        return a;
    }

    /** The seed with ${base} and the relative times {{+Nd}}, {{+Nd HH:mm}}, {{+Nh}}, {{+Nm}} filled in. */
    Document loadSeed() throws Exception {
        String text = Files.readString(seedFile).replace("${base}", base);
        Matcher m = Pattern.compile("\\{\\{([+-]\\d+)([dhm])(?: (\\d\\d:\\d\\d))?\\}\\}").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Calendar c = Calendar.getInstance();
            int n = Integer.parseInt(m.group(1).replace("+", ""));
            String fmt = "yyyy-MM-dd HH:mm:ss";
            if (m.group(2).equals("d")) {
                c.add(Calendar.DATE, n);
                if (m.group(3) == null) fmt = "yyyy-MM-dd";
                else fmt = "yyyy-MM-dd '" + m.group(3) + ":00'";
            } else {
                c.add(m.group(2).equals("h") ? Calendar.HOUR_OF_DAY : Calendar.MINUTE, n);
                c.set(Calendar.SECOND, 0);
            }
            m.appendReplacement(sb, new SimpleDateFormat(fmt).format(c.getTime()));
        }
        m.appendTail(sb);
        return parse(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The account's vault, built from the seed's vault section on first use. */
    Account vault(Account a) throws Exception {
        if (a.doc != null) return a;
        Element root = loadSeed().getDocumentElement();
        a.doc = root.getOwnerDocument();
        Element v = kids(root, "vault").get(0);
        for (Element e : kids(v, null)) {
            switch (e.getTagName()) {
                case "user" -> {
                    Element u = a.doc.createElement("user");
                    u.setAttribute("last-update", stamp());
                    if ("true".equals(e.getAttribute("owner"))) u.setAttribute("owner", "true");
                    child(u, "uid", e.getAttribute("uid"));
                    child(u, "login-name", e.getAttribute("login"));
                    child(u, "legal-name", e.getAttribute("name"));
                    child(u, "legal-version", e.getAttribute("legal"));
                    for (String c : e.getAttribute("cats").split(",")) if (!c.isBlank()) ref(u, "category", c.trim());
                    a.users.put(e.getAttribute("uid"), u);
                }
                case "category" -> a.cats.put(e.getAttribute("uid"), convert(a, e, "category", CAT));
                case "prototype" -> {
                    Element p = convert(a, e, "prototype", PROTO);
                    ref(p, "category", e.getAttribute("cat"));
                    for (Element pe : kids(e, "pe")) p.appendChild(protoElement(a, pe));
                    a.protos.put(e.getAttribute("uid"), p);
                }
                case "card" -> {
                    Element p = a.protos.get(e.getAttribute("proto"));
                    if (p == null) throw new IllegalArgumentException("seed card with unknown prototype: " + e.getAttribute("uid"));
                    List<Element> els = new ArrayList<>();
                    for (Element s : kids(e, "e")) els.add(seedElement(a, s));
                    Element c = card(a, e.getAttribute("uid"), p, e.getAttribute("user"), e.getAttribute("nickname"),
                            e.getAttribute("meta"), e.getAttribute("seq"), els);
                    for (String at : new String[] { "title", "expiration" }) child(c, at, e.getAttribute(at));
                    for (String at : new String[] { "display-date", "access-date" })
                        if (e.hasAttribute(at)) c.setAttribute(at, e.getAttribute(at));
                    a.cards.put(text(c, "uid"), c);
                }
                case "resource" -> {
                    byte[] data = e.getTextContent().getBytes(StandardCharsets.UTF_8);
                    addResource(a, e.getAttribute("uid"), e.getAttribute("id"), e.getAttribute("name"), e.getAttribute("type"),
                            e.getAttribute("mime"), data);
                }
                case "file" -> {
                    byte[] data = "base64".equals(e.getAttribute("encoding")) ? Base64.getMimeDecoder().decode(e.getTextContent())
                            : e.getTextContent().getBytes(StandardCharsets.UTF_8);
                    a.fileData.put(e.getAttribute("uid"), data);
                    a.fileMeta.put(e.getAttribute("uid"), new String[] { e.getAttribute("name"), e.getAttribute("mime") });
                }
                default -> { }
            }
        }
        return a;
    }

    // Seed attributes that become child elements, in the order written; other attributes are copied.
    static final String[][] CAT = { { "uid", "uid" }, { "name", "name" }, { "display", "display-name" }, { "icon", "icon" },
            { "desc", "description" }, { "seq", "sequence" } };
    static final String[][] PROTO = { { "uid", "uid" }, { "name", "name" }, { "display", "display-name" }, { "icon", "icon" },
            { "meta", "meta-info" }, { "desc", "description" }, { "seq", "sequence" }, { "infotype", "infotype" } };
    static final String[][] PE = { { "uid", "uid" }, { "name", "name" }, { "display", "display-name" }, { "desc", "description" },
            { "type", "type" }, { "min", "min-occurs" }, { "max", "max-occurs" }, { "field", "field-type" }, { "pattern", "pattern" },
            { "default", "default-value" }, { "mime", "mime-type" }, { "list", "list" }, { "icon", "icon" }, { "color", "color" },
            { "bg", "bg-color" } };
    static final Set<String> RESERVED = Set.of("cat", "proto", "user");

    Element convert(Account a, Element seed, String tag, String[][] map) {
        Element e = a.doc.createElement(tag);
        Set<String> mapped = new HashSet<>(RESERVED);
        for (String[] m : map) mapped.add(m[0]);
        NamedNodeMap at = seed.getAttributes();
        for (int i = 0; i < at.getLength(); i++)
            if (!mapped.contains(at.item(i).getNodeName())) e.setAttribute(at.item(i).getNodeName(), at.item(i).getNodeValue());
        e.setAttribute("last-update", stamp());
        for (String[] m : map) child(e, m[1], seed.getAttribute(m[0]));
        return e;
    }

    Element protoElement(Account a, Element seed) {
        if (!seed.hasAttribute("type")) seed.setAttribute("type", "simple");
        if (!seed.hasAttribute("min")) seed.setAttribute("min", "0");
        if (!seed.hasAttribute("max")) seed.setAttribute("max", "1");
        if (!seed.hasAttribute("field")) seed.setAttribute("field", "text");
        String own = ownText(seed);
        if (!seed.hasAttribute("default") && !own.isBlank()) seed.setAttribute("default", own);
        Element e = convert(a, seed, "element", PE);
        a.protoElems.put(seed.getAttribute("uid"), e);
        for (Element k : kids(seed, "pe")) e.appendChild(protoElement(a, k));
        return e;
    }

    Element seedElement(Account a, Element s) {
        String own = ownText(s);
        Element e = element(a, s.getAttribute("pe"), s.getAttribute("uid"), own.isBlank() ? null : own, s, s.getAttribute("meta"));
        if (e == null) throw new IllegalArgumentException("seed element with unknown pe: " + s.getAttribute("pe"));
        NamedNodeMap at = s.getAttributes();
        for (int i = 0; i < at.getLength(); i++) {
            String n = at.item(i).getNodeName();
            if (!Set.of("pe", "uid", "meta", "file", "mime-type", "encoding", "next").contains(n)) e.setAttribute(n, at.item(i).getNodeValue());
        }
        if (s.hasAttribute("next")) ref(e, "next", s.getAttribute("next"));
        for (Element k : kids(s, "e")) e.appendChild(seedElement(a, k));
        return e;
    }

    static final Set<String> NOT_ON_CARD_ELEMENT = Set.of("value", "no-value", "last-update", "not-browser");

    /** A card element built from its prototype element, as the app receives it; null for an unknown one. */
    Element element(Account a, String peUid, String uid, String value, Element valueAttrs, String meta) {
        Element pe = a.protoElems.get(peUid);
        if (pe == null) return null;
        Element e = a.doc.createElement("element");
        NamedNodeMap at = pe.getAttributes();
        for (int i = 0; i < at.getLength(); i++)
            if (!NOT_ON_CARD_ELEMENT.contains(at.item(i).getNodeName())) e.setAttribute(at.item(i).getNodeName(), at.item(i).getNodeValue());
        child(e, "uid", uid == null || uid.isEmpty() ? next("E") : uid);
        ref(e, "prototype-element", peUid);
        for (String t : new String[] { "name", "display-name", "type" }) child(e, t, text(pe, t));
        Element v = child(e, "value", value);
        if (v == null && valueAttrs != null && !valueAttrs.getAttribute("file").isEmpty()) {
            v = (Element) e.appendChild(a.doc.createElement("value")); // a file, its bytes uploaded apart
        }
        if (v != null && valueAttrs != null)
            for (String n : new String[] { "file", "mime-type", "encoding" })
                if (!valueAttrs.getAttribute(n).isEmpty()) v.setAttribute(n, valueAttrs.getAttribute(n));
        child(e, "meta-info", meta);
        child(e, "color", text(pe, "color"));
        child(e, "bg-color", text(pe, "bg-color"));
        return e;
    }

    static final Set<String> NOT_ON_CARD = Set.of("mobile-create", "list-cards", "not-visible", "no-nickname-display", "last-update");

    /** A card of the given prototype, with the prototype's flags and infotype, as the app receives it. */
    Element card(Account a, String uid, Element proto, String user, String nickname, String meta, String seq, List<Element> elements) {
        Element c = a.doc.createElement("card");
        NamedNodeMap at = proto.getAttributes();
        for (int i = 0; i < at.getLength(); i++)
            if (!NOT_ON_CARD.contains(at.item(i).getNodeName())) c.setAttribute(at.item(i).getNodeName(), at.item(i).getNodeValue());
        c.setAttribute("last-update", stamp());
        child(c, "uid", uid == null || uid.isEmpty() ? next("C") : uid);
        child(c, "nickname", nickname);
        child(c, "meta-info", meta);
        child(c, "infotype", text(proto, "infotype"));
        child(c, "sequence", seq == null || seq.isEmpty() ? String.valueOf(System.currentTimeMillis() / 1000 - 1261440000L) : seq);
        ref(c, "user", user == null || user.isEmpty() ? text(a.owner(), "uid") : user);
        ref(c, "category", text(kid(proto, "category"), "uid"));
        ref(c, "prototype", text(proto, "uid"));
        for (Element e : elements) c.appendChild(e);
        sealDocument(c);
        return c;
    }

    /** Document and JSON-message cards carry the SHA-256 of their element value (Card.validateIntegrity). */
    static void sealDocument(Element c) {
        String it = text(c, "infotype");
        if (!"document".equals(it) && !"json_message".equals(it)) return;
        Element e = kid(c, "element");
        String v = e == null ? "" : text(e, "value");
        c.setAttribute("SHA2", Crypto.hex(Crypto.sha("SHA-256", v.getBytes(StandardCharsets.UTF_8))));
    }

    Element addResource(Account a, String uid, String id, String name, String type, String mime, byte[] data) {
        Element r = a.doc.createElement("resource");
        r.setAttribute("last-update", stamp());
        r.setAttribute("mime-type", mime);
        r.setAttribute("SHA2", Crypto.hex(Crypto.sha("SHA-256", data)));
        child(r, "uid", uid);
        child(r, "id", id);
        child(r, "name", name);
        child(r, "type", type);
        a.resources.put(uid, r);
        a.resData.put(uid, data);
        return r;
    }

    /** Timestamps in the fixed-width form the app compares as text: yyyy-MM-ddTHH:mm:ss.SSS+00:00. */
    synchronized String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return format(lastStamp);
    }

    static String format(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private final String run = Long.toString(System.currentTimeMillis() % 1679616L, 36).toUpperCase();

    /** A fresh uid, e.g. C-K3F12 (letters, digits and '-' only: uids also name files in the app). */
    synchronized String next(String prefix) { return prefix + "-" + run + (++seq); }

    Account account(String code, String token) {
        if (token != null && tokens.containsKey(token)) return tokens.get(token).acc;
        if (code != null) return accounts.get(code);
        return last;
    }

    // ---- DOM helpers ----

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(null);
        return b.parse(new ByteArrayInputStream(xml));
    }

    static List<Element> kids(Element p, String tag) {
        List<Element> l = new ArrayList<>();
        if (p == null) return l;
        for (Node n = p.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) l.add((Element) n);
        return l;
    }

    static Element kid(Element p, String tag) {
        List<Element> l = kids(p, tag);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Text of the first child element with that tag, "" when absent. */
    static String text(Element p, String tag) {
        Element k = kid(p, tag);
        return k == null ? "" : k.getTextContent();
    }

    static String ownText(Element e) {
        StringBuilder sb = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Text) sb.append(n.getNodeValue());
        return sb.toString();
    }

    /** Appends tag with text, unless the text is empty: the app drops cards with empty children. */
    static Element child(Element p, String tag, String text) {
        if (text == null || text.isEmpty()) return null;
        Element e = p.getOwnerDocument().createElement(tag);
        e.setTextContent(text);
        p.appendChild(e);
        return e;
    }

    static void ref(Element p, String tag, String uid) {
        Element e = p.getOwnerDocument().createElement(tag);
        child(e, "uid", uid);
        p.appendChild(e);
    }

    static void setText(Element p, String tag, String text) {
        Element k = kid(p, tag);
        if (k != null) p.removeChild(k);
        child(p, tag, text);
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '&' -> sb.append("&amp;");
                case '"' -> sb.append("&quot;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    static void write(StringBuilder sb, Node n) {
        if (n instanceof Text) { sb.append(esc(n.getNodeValue())); return; }
        if (!(n instanceof Element)) return;
        Element e = (Element) n;
        sb.append('<').append(e.getTagName());
        NamedNodeMap at = e.getAttributes();
        for (int i = 0; i < at.getLength(); i++)
            sb.append(' ').append(at.item(i).getNodeName()).append("=\"").append(esc(at.item(i).getNodeValue())).append('"');
        sb.append('>');
        for (Node k = e.getFirstChild(); k != null; k = k.getNextSibling()) write(sb, k);
        sb.append("</").append(e.getTagName()).append('>');
    }

    static String xml(Node n) { StringBuilder sb = new StringBuilder(); write(sb, n); return sb.toString(); }

    static int num(String s, int dflt) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return dflt; }
    }
}
