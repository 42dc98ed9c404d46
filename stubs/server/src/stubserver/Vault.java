// Replacement for the product's vault/sync server (POST /appnucleus/sync/), for local runs only:
// the encrypted, gzipped vault-message envelope and its commands, worked on the shared state.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.*;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class Vault {
    private Vault() { }

    static final int PAGE = Integer.getInteger("stub.page", 50);

    /** An in-band error: code is the hex text the app adds to 0x9000. */
    static final class Fault extends Exception {
        final String code, uid, uidType;

        Fault(String code, String msg, String uid, String uidType) {
            super(msg);
            this.code = code; this.uid = uid; this.uidType = uidType;
        }
    }

    static Server.Reply handle(State st, Server.Req r) throws Exception {
        State.Tok t = st.tokens.get(r.q.getOrDefault("token", ""));
        if (t == null || !t.active) return Server.plain(403, r, "unknown token");
        long c = t.find(r.q.getOrDefault("otp", ""), t.expected - 2, t.expected + 100);
        if (c < 0) return Server.plain(403, r, "invalid otp (expected counter " + t.expected + ")");
        String ver = r.q.getOrDefault("version", "3");
        byte[][] k = Crypto.envelope(t.secret, c);
        Document d;
        try {
            d = State.parse(Crypto.gunzip(Crypto.cipher(false, ver, k, r.body)));
        } catch (Exception e) {
            return Server.plain(400, r, "cannot open envelope at counter " + c + ": " + e);
        }
        t.expected = Math.max(t.expected, c + 2);
        r.note = "counter " + c;
        StringBuilder out = new StringBuilder();
        try {
            Element root = d.getDocumentElement();
            if (!"vault-message".equals(root.getTagName()) || !t.id.equals(root.getAttribute("token-id")))
                throw new Fault("501", "not a vault-message for this token", null, null);
            Element req = State.kid(root, "request");
            boolean sync = false;
            for (Element action : State.kids(req, "action")) {
                Element cmd = State.kids(action, null).isEmpty() ? null : State.kids(action, null).get(0);
                if (cmd == null) throw new Fault("501", "empty action", null, null);
                r.note += " " + cmd.getTagName();
                out.append("<action>");
                sync |= command(st, t, cmd, r, out);
                out.append("</action>");
            }
            if (sync) extras(st, t, req, r, out);
        } catch (Fault f) {
            r.note += " -> error " + f.code + " " + f.getMessage();
            out.setLength(0);
            out.append("<error code=\"").append(f.code).append("\">").append(State.esc(f.getMessage()));
            if (f.uid != null)
                out.append("<error-extra-info><uid uid-type=\"").append(f.uidType).append("\">").append(State.esc(f.uid))
                        .append("</uid><code>").append(f.code).append("</code></error-extra-info>");
            out.append("</error>");
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<vault-message version=\"7\" token-id=\"" + t.id + "\"><response>"
                + out + "</response></vault-message>";
        if (Boolean.getBoolean("stub.dump")) System.out.println(xml);
        Server.Reply rep = new Server.Reply();
        rep.type = "application/octet-stream";
        rep.body = Crypto.cipher(true, ver, k, Crypto.gzip(xml.getBytes(StandardCharsets.UTF_8)));
        return rep;
    }

    /** Runs one command, appending its result; true for sync. */
    private static boolean command(State st, State.Tok t, Element cmd, Server.Req r, StringBuilder out) throws Exception {
        State.Account a = t.acc;
        String tag = cmd.getTagName();
        switch (tag) {
            case "sync" -> { sync(st, t, cmd, r, out); return true; }
            case "send" -> send(st, a, cmd, out);
            case "create-guest" -> guest(st, a, cmd, out);
            case "answer" -> answer(st, a, cmd, out);
            case "delete-card", "remove-card-from-wallet" -> {
                for (Element c : State.kids(cmd, "card")) {
                    String uid = State.text(c, "uid");
                    card(t, uid);
                    if (tag.equals("delete-card")) a.cards.remove(uid); else t.hidden.add(uid);
                    a.events.add(tag + " " + uid);
                }
                out.append("<").append(tag).append("/>");
            }
            case "update-card-element" -> {
                for (Element e : State.kids(cmd, "element")) updateElement(st, t, e);
                out.append("<update-card-element/>");
            }
            case "create-card" -> createCard(st, a, State.kid(cmd, "card"), out);
            case "update-card" -> updateCard(st, t, State.kid(cmd, "card"), out);
            case "report-status" -> {
                Element c = State.kid(cmd, "card");
                Element card = card(t, State.text(c, "uid"));
                String lu = c.getAttribute("last-update");
                if (!lu.isEmpty() && !lu.equals(card.getAttribute("last-update")))
                    throw new Fault("829", "card out of sync", State.text(c, "uid"), "card");
                String now = st.stamp();
                if (card.getAttribute("display-date").isEmpty()) card.setAttribute("display-date", now);
                card.setAttribute("access-date", now);
                // No content change, so last-update stays: CardActivity reports a card it opens twice
                // (onCreate and onResume), and the second report must not find it out of date.
                a.events.add("report-status " + c.getAttribute("status") + " " + State.text(c, "uid"));
                out.append("<report-status><card last-update=\"").append(card.getAttribute("last-update")).append("\" access-date=\"")
                        .append(now).append("\" display-date=\"").append(card.getAttribute("display-date")).append("\"><uid>")
                        .append(State.text(c, "uid")).append("</uid></card></report-status>");
            }
            case "register-push" -> {
                push(t, State.text(cmd, "push-token"));
                out.append("<register-push><push-nonce>").append(t.pushNonce).append("</push-nonce></register-push>");
            }
            case "update-user" -> {
                Element info = State.kid(cmd, "user-info");
                Element u = a.users.get(State.text(info, "uid"));
                if (u == null) throw new Fault("509", "user unknown", State.text(info, "uid"), "user");
                State.setText(u, "legal-version", State.text(info, "legal-version"));
                u.setAttribute("last-update", st.stamp());
                a.events.add("update-user " + State.text(info, "uid") + " legal-version=" + State.text(info, "legal-version"));
                out.append("<update-user/>");
            }
            default -> throw new Fault("501", "unknown command " + tag, null, null);
        }
        return false;
    }

    private static final String[] KINDS = { "user", "category", "prototype", "card", "resource" };

    /** Sends what the app lacks or holds in another version, and deletes for what the server no longer has. */
    private static void sync(State st, State.Tok t, Element cmd, Server.Req r, StringBuilder out) {
        State.Account a = t.acc;
        if (!t.more || r.q.containsKey("appName")) t.sent.clear();
        Map<String, Map<String, String>> listed = new HashMap<>();
        for (Element x : State.kids(cmd, null))
            listed.computeIfAbsent(x.getTagName(), x2 -> new LinkedHashMap<>()).put(State.text(x, "uid"), x.getAttribute("last-update"));
        List<String[]> todo = new ArrayList<>(); // {key, xml}
        for (String kind : KINDS) {
            Map<String, Element> have = switch (kind) {
                case "user" -> a.users;
                case "category" -> a.cats;
                case "prototype" -> a.protos;
                case "card" -> a.cards;
                default -> a.resources;
            };
            Map<String, String> mine = listed.getOrDefault(kind, Map.of());
            for (Map.Entry<String, Element> e : have.entrySet()) {
                if (kind.equals("card") && t.hidden.contains(e.getKey())) continue;
                String lu = e.getValue().getAttribute("last-update");
                if (!lu.equals(mine.get(e.getKey()))) todo.add(new String[] { kind + " " + e.getKey() + " " + lu, State.xml(e.getValue()) });
            }
            for (String uid : mine.keySet()) {
                boolean gone = kind.equals("resource") ? a.deletedResources.contains(uid)
                        : !have.containsKey(uid) || kind.equals("card") && t.hidden.contains(uid);
                if (gone) todo.add(new String[] { kind + " " + uid + " delete", "<" + kind + " delete=\"true\"><uid>" + State.esc(uid) + "</uid></" + kind + ">" });
            }
        }
        for (String g : listed.getOrDefault("guest", Map.of()).keySet()) {
            State.Guest guest = a.guests.get(g);
            if (guest == null || guest.expiration.compareTo(State.format(System.currentTimeMillis())) < 0)
                todo.add(new String[] { "guest " + g + " delete", "<guest delete=\"true\"><uid>" + State.esc(g) + "</uid></guest>" });
        }
        Element request = (Element) cmd.getParentNode().getParentNode();
        long max = Math.min(State.num(request.getAttribute("response-size-max"), 5242880), 5242880) * 4 / 5;
        StringBuilder items = new StringBuilder();
        int n = 0;
        boolean more = false;
        for (String[] item : todo) {
            if (t.sent.contains(item[0])) continue;
            if (n >= PAGE || items.length() + item[1].length() > max && n > 0) { more = true; continue; }
            items.append(item[1]);
            t.sent.add(item[0]);
            n++;
        }
        t.more = more;
        r.note += " (" + n + " items" + (more ? ", incomplete" : "") + ")";
        out.append("<sync incomplete=\"").append(more).append("\">").append(items).append("</sync>");
    }

    /** app-info (when an update is offered), config-info (when the app's is older) and push-info. */
    private static void extras(State st, State.Tok t, Element req, Server.Req r, StringBuilder out) {
        if (st.appInfoType != null && r.q.containsKey("appName")) {
            Element ai = st.appInfo;
            out.append("<app-info><name>").append(State.esc(r.q.get("appName"))).append("</name><device>")
                    .append(State.esc(r.q.getOrDefault("appDevice", "ANDR"))).append("</device><version>").append(ai.getAttribute("version"))
                    .append("</version><update-type>").append(st.appInfoType).append("</update-type><update-description>")
                    .append(State.esc(ai.getTextContent().trim())).append("</update-description><download-url>")
                    .append(State.esc(ai.getAttribute("url"))).append("</download-url>");
            if (!ai.getAttribute("expiration").isEmpty())
                out.append("<update-expiration>").append(ai.getAttribute("expiration")).append("</update-expiration>");
            out.append("</app-info>");
            r.note += " +app-info";
        }
        String ts = st.configTs;
        String compact = ts.substring(0, 4) + ts.substring(5, 7) + ts.substring(8, 10) + ts.substring(11, 13) + ts.substring(14, 16)
                + ts.substring(17, 19) + ts.charAt(23) + ts.substring(24, 26) + ts.substring(27, 29);
        String mine = r.q.getOrDefault("appConfig", "");
        if (mine.isEmpty() || mine.compareTo(compact) < 0) {
            out.append("<config-info>");
            for (String[] c : st.config)
                out.append("<config name=\"").append(State.esc(c[0])).append("\" useDefault=\"").append(c[1].isEmpty() ? "false" : c[1])
                        .append("\">").append(State.esc(c[2])).append("</config>");
            out.append("<config-last-update>").append(ts).append("</config-last-update></config-info>");
            r.note += " +config-info";
        }
        Element pi = State.kid(req, "push-info");
        if (pi != null && !State.text(pi, "app-push-token").isEmpty()) {
            push(t, State.text(pi, "app-push-token"));
            out.append("<push-info><app-push-token>").append(State.esc(t.pushToken)).append("</app-push-token><app-push-nonce>")
                    .append(t.pushNonce).append("</app-push-nonce></push-info>");
            r.note += " +push-info";
        }
    }

    private static void push(State.Tok t, String token) {
        if (!token.equals(t.pushToken) || t.pushNonce == null) t.pushNonce = Base64.getEncoder().encodeToString(Crypto.random(16));
        t.pushToken = token;
    }

    private static Element card(State.Tok t, String uid) throws Fault {
        Element c = t.acc.cards.get(uid);
        if (c == null || t.hidden.contains(uid)) throw new Fault("537", "card unknown", uid, "card");
        return c;
    }

    /** The card element (at any depth) with that uid, and the card holding it. */
    private static Element[] findElement(State.Account a, String uid) {
        for (Element c : a.cards.values()) {
            Element e = findIn(c, uid);
            if (e != null) return new Element[] { c, e };
        }
        return null;
    }

    static Element findIn(Element p, String uid) {
        for (Element e : State.kids(p, "element")) {
            if (uid.equals(State.text(e, "uid"))) return e;
            Element f = findIn(e, uid);
            if (f != null) return f;
        }
        return null;
    }

    private static void send(State st, State.Account a, Element cmd, StringBuilder out) throws Fault {
        StringBuilder ev = new StringBuilder("send");
        String password = null;
        List<Element> rs = State.kids(cmd, "recipient");
        if (rs.isEmpty()) throw new Fault("808", "no recipient", null, null);
        for (Element rc : rs) {
            ev.append(" ").append(rc.getAttribute("delivery")).append(":").append(State.text(rc, "address"));
            if (!State.text(rc, "legal-name").isEmpty()) ev.append(" name=").append(State.text(rc, "legal-name"));
            if ("true".equals(rc.getAttribute("encrypt"))) {
                password = State.text(rc, "password");
                if (password.isEmpty()) password = secret(8);
                ev.append(" (encrypted, password ").append(password).append(")");
            }
        }
        for (Element c : State.kids(cmd, "card")) {
            String uid = State.text(c, "uid");
            if (!a.cards.containsKey(uid)) throw new Fault("537", "card unknown", uid, "card");
            ev.append(" card:").append(uid);
        }
        for (Element e : State.kids(cmd, "element")) {
            if (findElement(a, State.text(e, "uid")) == null) throw new Fault("808", "element unknown", State.text(e, "uid"), "card-element");
            ev.append(" element:").append(State.text(e, "uid"));
        }
        if (!State.text(cmd, "subject").isEmpty()) ev.append(" subject:").append(State.text(cmd, "subject"));
        a.events.add(ev.toString());
        out.append("<send>").append(password == null ? "" : "<password>" + State.esc(password) + "</password>").append("</send>");
    }

    private static void guest(State st, State.Account a, Element cmd, StringBuilder out) throws Fault {
        Element g = State.kid(cmd, "guest");
        State.Guest guest = new State.Guest();
        guest.kind = "true".equals(g.getAttribute("allow-import")) ? "import" : "true".equals(g.getAttribute("allow-export")) ? "export" : "guest";
        guest.name = State.text(g, "legal-name");
        for (Element c : State.kids(g, "card")) {
            String uid = State.text(c, "uid");
            if (!a.cards.containsKey(uid)) throw new Fault("537", "card unknown", uid, "card");
            guest.cards.add(uid);
        }
        guest.uid = st.next("G");
        guest.login = "guest" + guest.uid.replace("-", "").toLowerCase();
        guest.password = secret(8);
        guest.expiration = State.format(System.currentTimeMillis() + 14L * 24 * 3600 * 1000);
        a.guests.put(guest.uid, guest);
        a.events.add("create-guest " + guest.kind + " " + guest.uid + " name=" + guest.name + " login=" + guest.login + " password="
                + guest.password + " expiration=" + guest.expiration + " cards=" + String.join(",", guest.cards));
        out.append("<create-guest><guest><uid>").append(guest.uid).append("</uid><login-name>").append(guest.login)
                .append("</login-name><password>").append(guest.password).append("</password><expiration>").append(guest.expiration)
                .append("</expiration></guest></create-guest>");
    }

    /** Marks the chosen answers (free text in value) and their questions answered. */
    private static void answer(State st, State.Account a, Element cmd, StringBuilder out) throws Fault {
        out.append("<answer>");
        for (Element c : State.kids(cmd, "card")) {
            String uid = State.text(c, "uid");
            Element card = a.cards.get(uid);
            if (card == null) throw new Fault("537", "card unknown", uid, "card");
            StringBuilder ev = new StringBuilder("answer " + uid);
            for (Element q : State.kids(c, "question-element")) {
                Element qe = findIn(card, State.text(q, "uid"));
                if (qe == null) throw new Fault("552", "question unknown", State.text(q, "uid"), "card-element");
                Map<String, Element> chosen = new HashMap<>();
                for (Element ae : State.kids(q, "answer-element")) {
                    if (findIn(qe, State.text(ae, "uid")) == null) throw new Fault("553", "answer unknown", State.text(ae, "uid"), "card-element");
                    chosen.put(State.text(ae, "uid"), ae);
                }
                for (Element ans : State.kids(qe, "element")) {
                    Element ae = chosen.get(State.text(ans, "uid"));
                    if (ae == null) { ans.removeAttribute("answer"); continue; }
                    ans.setAttribute("answer", "true");
                    if (State.kid(ae, "text") != null) State.setText(ans, "value", State.text(ae, "text"));
                    ev.append(" ").append(State.text(qe, "name")).append("=").append(State.text(ans, "name"))
                            .append(State.kid(ae, "text") != null ? "(" + State.text(ae, "text") + ")" : "");
                }
                qe.setAttribute("answer", "true");
            }
            card.setAttribute("last-update", st.stamp());
            a.events.add(ev.toString());
            out.append("<card last-update=\"").append(card.getAttribute("last-update")).append("\"><uid>").append(uid).append("</uid></card>");
        }
        out.append("</answer>");
    }

    private static void updateElement(State st, State.Tok t, Element req) throws Fault {
        State.Account a = t.acc;
        String uid = State.text(req, "uid");
        Element[] found = findElement(a, uid);
        if (found == null || t.hidden.contains(State.text(found[0], "uid"))) throw new Fault("537", "card element unknown", uid, "card-element");
        List<Element> subs = State.kids(req, "element");
        if (subs.isEmpty()) {
            State.setText(found[1], "value", State.text(req, "value"));
        } else {
            for (Element old : State.kids(found[1], "element")) found[1].removeChild(old);
            for (Element s : subs) found[1].appendChild(build(st, a, s, null));
        }
        found[0].setAttribute("last-update", st.stamp());
        a.events.add("update-card-element " + State.text(found[0], "uid") + " " + State.text(found[1], "name") + "="
                + (subs.isEmpty() ? State.text(req, "value") : subs.size() + " sub-elements"));
    }

    /** A card element from a request element (prototype-element uid, value, nested elements). */
    private static Element build(State st, State.Account a, Element req, Element old) throws Fault {
        String pe = State.text(State.kid(req, "prototype-element"), "uid");
        Element v = State.kid(req, "value");
        String uid = State.text(req, "uid");
        Element e = st.element(a, pe, uid, v == null ? null : v.getTextContent(), v, old == null ? null : State.text(old, "meta-info"));
        if (e == null) throw new Fault("806", "unknown prototype element", pe, "prototype-element");
        if (old != null && old.hasAttribute("answer")) e.setAttribute("answer", old.getAttribute("answer"));
        for (Element s : State.kids(req, "element")) {
            Element o = old == null ? null : findIn(old, State.text(s, "uid"));
            e.appendChild(build(st, a, s, o));
        }
        return e;
    }

    private static void createCard(State st, State.Account a, Element req, StringBuilder out) throws Fault {
        String pu = State.text(State.kid(req, "prototype"), "uid");
        Element proto = a.protos.get(pu);
        if (proto == null) throw new Fault("501", "unknown prototype", pu, "prototype");
        String user = State.text(State.kid(req, "user"), "uid");
        if (!a.users.containsKey(user)) user = null;
        List<Element> els = new ArrayList<>();
        for (Element e : State.kids(req, "element")) els.add(build(st, a, e, null));
        Element card = st.card(a, null, proto, user, State.text(req, "nickname"), State.text(req, "meta-info"), State.text(req, "sequence"), els);
        a.cards.put(State.text(card, "uid"), card);
        StringBuilder ev = new StringBuilder("create-card " + State.text(card, "uid") + " prototype=" + State.text(proto, "name"));
        for (Element e : els) if (!State.text(e, "value").isEmpty()) ev.append(" ").append(State.text(e, "name")).append("=").append(State.text(e, "value"));
        a.events.add(ev.toString());
        out.append("<create-card>").append(State.xml(card)).append("</create-card>");
    }

    private static void updateCard(State st, State.Tok t, Element req, StringBuilder out) throws Fault {
        String uid = State.text(req, "uid");
        Element card = card(t, uid);
        String lu = req.getAttribute("last-update");
        if (!lu.isEmpty() && !lu.equals(card.getAttribute("last-update"))) throw new Fault("829", "card out of sync", uid, "card");
        List<Element> els = new ArrayList<>();
        for (Element e : State.kids(req, "element")) els.add(build(st, t.acc, e, findIn(card, State.text(e, "uid"))));
        for (Element old : State.kids(card, "element")) card.removeChild(old);
        for (Element e : els) card.appendChild(e);
        State.setText(card, "meta-info", State.text(req, "meta-info"));
        if (!State.text(req, "nickname").isEmpty()) State.setText(card, "nickname", State.text(req, "nickname"));
        for (String at : new String[] { "display-date", "access-date" })
            if (!req.getAttribute(at).isEmpty()) card.setAttribute(at, req.getAttribute(at));
        card.setAttribute("last-update", st.stamp());
        State.sealDocument(card);
        t.acc.events.add("update-card " + uid);
        out.append("<update-card>").append(State.xml(card)).append("</update-card>");
    }

    static String secret(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(Crypto.RND.nextInt(32)));
        return sb.toString();
    }
}
