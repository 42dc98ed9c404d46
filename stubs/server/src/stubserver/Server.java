// Replacement for the product's provisioning, sync and file servers, for local runs only: one
// process on 127.0.0.1 routing /ps/... and /appnucleus/... over one state, plus /admin/ for tests.
// Usage: java stubserver.Server SEED.xml   (port from env STUB_PORT, default 8765)
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.w3c.dom.Element;

public final class Server {
    static final class Req {
        String method, path, note = "";
        Map<String, String> q = new LinkedHashMap<>(), headers = new HashMap<>();
        byte[] body;

        /** The session named by the Cookie header (the app echoes the whole Set-Cookie value). */
        String cookie() {
            String c = headers.getOrDefault("cookie", "");
            int eq = c.indexOf('='), semi = c.indexOf(';');
            return eq < 0 ? "" : c.substring(eq + 1, semi > eq ? semi : c.length()).trim();
        }
    }

    static final class Reply {
        int status = 200;
        String type = "text/xml; charset=UTF-8";
        byte[] body = new byte[0];
        Map<String, String> headers = new HashMap<>();
    }

    static Reply plain(int status, Req r, String text) {
        r.note += (r.note.isEmpty() ? "" : " ") + text;
        Reply rep = bytes((text + "\n").getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
        rep.status = status;
        return rep;
    }

    static Reply bytes(byte[] b, String type) {
        Reply rep = new Reply();
        rep.body = b;
        rep.type = type;
        return rep;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(Optional.ofNullable(System.getenv("STUB_PORT")).orElse("8765"));
        State st = new State(Path.of(args.length > 0 ? args[0] : "stubs/server/seed.xml"), "http://127.0.0.1:" + port);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", x -> serve(st, x));
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("stub server on http://127.0.0.1:" + port + "/ (ps/, appnucleus/sync/, admin/), activation codes "
                + String.join(", ", st.accounts.keySet()));
    }

    private static void serve(State st, HttpExchange x) {
        Req r = new Req();
        Reply rep;
        try {
            r.method = x.getRequestMethod();
            r.path = x.getRequestURI().getRawPath();
            String query = x.getRequestURI().getRawQuery();
            if (query != null)
                for (String kv : query.split("&")) {
                    int eq = kv.indexOf('=');
                    if (!kv.isEmpty()) r.q.put(eq < 0 ? kv : kv.substring(0, eq), eq < 0 ? "" : kv.substring(eq + 1));
                }
            x.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
            r.body = x.getRequestBody().readAllBytes();
            synchronized (st) {
                rep = route(st, r);
            }
        } catch (Exception e) {
            rep = plain(500, r, "failed: " + e);
            e.printStackTrace(System.out);
        }
        if (!r.path.equals("/c2dm/receive") || !r.note.isEmpty()) // the device's polls that fetch nothing are not logged
            System.out.printf("%tT %s %s%s -> %d %s%n", new Date(), r.method, r.path, r.q.isEmpty() ? "" : "?" + x.getRequestURI().getRawQuery(),
                rep.status, r.note);
        try {
            x.getResponseHeaders().set("Content-Type", rep.type);
            rep.headers.forEach((k, v) -> x.getResponseHeaders().set(k, v));
            x.sendResponseHeaders(rep.status, rep.body.length == 0 ? -1 : rep.body.length);
            if (rep.body.length > 0) x.getResponseBody().write(rep.body);
        } catch (Exception e) {
            System.out.println("  reply not sent: " + e);
        }
        x.close();
    }

    private static Reply route(State st, Req r) throws Exception {
        String p = r.path;
        boolean get = r.method.equals("GET"), post = r.method.equals("POST");
        if (get && r.q.containsKey("test") && (p.equals("/appnucleus/sync") || p.equals("/appnucleus/sync/") || p.startsWith("/ps")))
            return plain(200, r, "ping");
        if (get && p.equals("/ps/mupdate/")) return Files.icons(st, r);
        if (post && (p.equals("/ps/") || p.equals("/ps"))) return Prov.handle(st, r);
        if (post && p.equals("/appnucleus/sync/")) return Vault.handle(st, r);
        if (get && (p.equals("/appnucleus/sync/") || p.equals("/appnucleus/syncFile/") && r.q.containsKey("name"))) return Files.icons(st, r);
        if (get && p.equals("/appnucleus/sync/mupdate/")) return Files.text(st, r);
        if (get && p.equals("/appnucleus/syncFile/")) return Files.plain(st, r);
        if (get && p.equals("/appnucleus/syncFile2/")) return Files.secure(st, r);
        if (post && p.equals("/appnucleus/syncFile2/")) return Files.upload(st, r);
        if (get && p.startsWith("/static/") && st.statics.containsKey(p.substring(8)))
            return bytes(st.statics.get(p.substring(8)), p.endsWith(".html") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
        if (get && p.startsWith("/admin/")) return admin(st, r, p.substring(7));
        if (get && p.startsWith("/c2dm/")) return C2dm.handle(r, p.substring(6));
        return plain(404, r, "no such route");
    }

    /** Test and README hooks; the account is ?code= or ?token=, else the last one activated. */
    private static Reply admin(State st, Req r, String op) throws Exception {
        State.Account a = st.account(r.q.get("code"), r.q.get("token"));
        if (a == null && !Set.of("code", "app-update", "state").contains(op)) return plain(404, r, "no account activated yet");
        if (a != null) st.vault(a);
        StringBuilder out = new StringBuilder();
        switch (op) {
            case "state" -> {
                for (State.Account x : st.accounts.values())
                    out.append("account ").append(x.code).append(' ').append(x.type).append(x.used ? " used" : " unused").append('\n');
                for (State.Tok t : st.tokens.values())
                    out.append("token ").append(t.id).append(" code=").append(t.acc.code).append(t.active ? " active" : " pending")
                            .append(" next-counter=").append(t.expected).append(" hidden=").append(t.hidden)
                            .append(t.pushNonce == null ? "" : " push=" + t.pushToken).append('\n');
                if (a == null) break;
                out.append("showing account ").append(a.code).append('\n');
                for (Element u : a.users.values())
                    out.append("user ").append(State.text(u, "uid")).append(' ').append(State.text(u, "login-name")).append(" legal-version=")
                            .append(State.text(u, "legal-version")).append(" categories=").append(State.kids(u, "category").size()).append('\n');
                for (Element c : a.cats.values()) out.append("category ").append(State.text(c, "uid")).append(' ').append(State.text(c, "name")).append('\n');
                for (Element c : a.protos.values()) out.append("prototype ").append(State.text(c, "uid")).append(' ').append(State.text(c, "name")).append('\n');
                for (Element c : a.cards.values())
                    out.append("card ").append(State.text(c, "uid")).append(" prototype=").append(State.text(State.kid(c, "prototype"), "uid"))
                            .append(" nickname=").append(State.text(c, "nickname")).append(" last-update=").append(c.getAttribute("last-update"))
                            .append(c.getAttribute("display-date").isEmpty() ? "" : " read").append('\n');
                for (Element c : a.resources.values()) out.append("resource ").append(State.text(c, "uid")).append(' ').append(State.text(c, "name")).append('\n');
                for (State.Guest g : a.guests.values()) out.append("guest ").append(g.uid).append(' ').append(g.kind).append(' ').append(g.login).append('\n');
                for (String e : a.events) out.append("event ").append(e).append('\n');
            }
            case "events" -> a.events.forEach(e -> out.append(e).append('\n'));
            case "card-add" -> {
                Element proto = a.protos.get(r.q.getOrDefault("proto", ""));
                if (proto == null) return plain(404, r, "no prototype " + r.q.get("proto"));
                List<Element> els = new ArrayList<>();
                for (Element pe : State.kids(proto, "element")) {
                    String v = r.q.get("e." + State.text(pe, "name"));
                    els.add(st.element(a, State.text(pe, "uid"), null, dec(v != null ? v : State.text(pe, "default-value")), null, null));
                }
                Element card = st.card(a, null, proto, r.q.get("user"), dec(r.q.get("nickname")), null, null, els);
                a.cards.put(State.text(card, "uid"), card);
                a.events.add("admin added card " + State.text(card, "uid"));
                out.append(State.text(card, "uid")).append('\n');
            }
            case "card-remove" -> {
                if (a.cards.remove(r.q.getOrDefault("uid", "")) == null) return plain(404, r, "no card " + r.q.get("uid"));
                a.events.add("admin removed card " + r.q.get("uid"));
                out.append("removed\n");
            }
            case "app-update" -> {
                String type = r.q.getOrDefault("type", "RECOMMENDED");
                st.appInfoType = type.equals("off") ? null : type;
                out.append("app-info ").append(type).append('\n');
            }
            case "html-wallet" -> {
                boolean on = !"false".equals(r.q.get("on"));
                Element owner = a.owner();
                for (Element proto : a.protos.values()) {
                    if (!"html".equals(State.text(proto, "infotype"))) continue;
                    String cat = State.text(State.kid(proto, "category"), "uid");
                    Element has = null;
                    for (Element c : State.kids(owner, "category")) if (cat.equals(State.text(c, "uid"))) has = c;
                    if (on && has == null) State.ref(owner, "category", cat);
                    if (!on && has != null) owner.removeChild(has);
                }
                owner.setAttribute("last-update", st.stamp());
                out.append("html wallet ").append(on ? "on" : "off").append('\n');
            }
            case "code" -> {
                String code;
                do code = String.valueOf(4000000000L + Crypto.RND.nextInt(1000000000)); while (taken(st, code));
                String type = r.q.getOrDefault("type", "ctop");
                st.addAccount(code, type, 30, type.startsWith("totp"));
                out.append(code).append('\n');
            }
            case "push" -> {
                State.Tok t = null;
                for (State.Tok x : st.tokens.values()) if (x.acc == a && x.pushNonce != null) t = x;
                if (t == null) return plain(404, r, "no push registration for account " + a.code);
                String msg = dec(r.q.getOrDefault("command", "1")) + "|" + dec(r.q.getOrDefault("title", "")) + "|"
                        + dec(r.q.getOrDefault("message", "")) + "|" + dec(r.q.getOrDefault("parameter", ""));
                byte[] tok = t.pushToken.getBytes(StandardCharsets.US_ASCII), nonce = Base64.getDecoder().decode(t.pushNonce);
                byte[] key = Arrays.copyOf(tok, tok.length + nonce.length);
                System.arraycopy(nonce, 0, key, tok.length, nonce.length);
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(key, "HmacSHA1"));
                msg += "|" + Base64.getEncoder().encodeToString(mac.doFinal(msg.getBytes(StandardCharsets.US_ASCII)));
                // Sent through C2DM to the app's registration (its push token), as the payload field.
                boolean sent = C2dm.send(t.pushToken, Map.of("payload", msg));
                a.events.add("push " + (sent ? "sent to " : "not sent, C2DM does not know ") + t.pushToken);
                out.append(msg).append('\n').append(sent ? "sent to " : "not sent, C2DM does not know ").append(t.pushToken).append('\n');
            }
            case "otp" -> {
                State.Tok t = null;
                for (State.Tok x : st.tokens.values()) if (x.acc == a && x.active) t = x;
                if (t == null) return plain(404, r, "no active token for account " + a.code);
                long c = r.q.containsKey("counter") ? Long.parseLong(r.q.get("counter"))
                        : a.totp() ? System.currentTimeMillis() / 1000 / a.step : t.expected;
                out.append(Crypto.hotp(t.secret, c)).append(" counter=").append(c).append('\n');
            }
            default -> { return plain(404, r, "admin ops: state events card-add card-remove app-update html-wallet code push otp"); }
        }
        r.note = "admin " + op;
        return bytes(out.toString().getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
    }

    private static boolean taken(State st, String code) {
        for (String c : st.accounts.keySet()) if (c.substring(0, c.length() - 2).equals(code.substring(0, code.length() - 2))) return true;
        return false;
    }

    private static String dec(String s) { return s == null ? null : java.net.URLDecoder.decode(s, StandardCharsets.UTF_8); }
}
