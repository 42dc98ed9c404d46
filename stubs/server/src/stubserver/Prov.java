// Replacement for the product's provisioning server (CPP 3.0 at /ps/), for local runs only:
// INITIALIZATION, DOWNLOAD and VALIDATE, the token resync, sessions by cookie.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Prov {
    private Prov() { }

    static Server.Reply handle(State st, Server.Req r) throws Exception {
        Document d = State.parse(r.body);
        String type = d.getDocumentElement().getAttribute("type");
        r.note = type;
        switch (type) {
            case "INITIALIZATION": return init(st, r, d);
            case "DOWNLOAD": return download(st, r, d);
            case "VALIDATE": return validate(st, r, d);
            default: return status(r, "initResponse", 201, "unknown request type");
        }
    }

    private static Server.Reply init(State st, Server.Req r, Document d) {
        Element ci = find(d, "clientIdentifier");
        String id = ci == null ? "" : ci.getTextContent().trim();
        State.Session s = new State.Session();
        if ("CredentialID".equals(ci == null ? "" : ci.getAttribute("idType"))) {
            if (!st.tokens.containsKey(id)) return status(r, "initResponse", 400, "unknown credential " + id);
            s.tokenId = id;
        } else {
            State.Account found = null;
            for (State.Account a : st.accounts.values()) {
                String prefix = a.code.substring(0, a.code.length() - 2);
                if (Crypto.hex(Crypto.sha("SHA-1", prefix.getBytes())).equalsIgnoreCase(id)) found = a;
            }
            if (found == null) return status(r, "initResponse", 301, "activation code not found");
            if (found.used) return status(r, "initResponse", 401, "activation code already used");
            s.code = found.code;
        }
        s.id = st.next("S");
        StringBuilder n = new StringBuilder();
        for (int i = 0; i < 16; i++) n.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(Crypto.RND.nextInt(32)));
        s.nonce = n.toString();
        st.sessions.put(s.id, s);
        Server.Reply rep = xml("<initResponse statusCode=\"100\" statusText=\"OK\" sessionID=\"" + s.id + "\" serverNonce=\"" + s.nonce
                + "\"><sessionID>" + s.id + "</sessionID><serverNonce>" + s.nonce + "</serverNonce></initResponse>");
        rep.headers.put("Set-Cookie", "PSSESSION=" + s.id + "; Path=/ps/");
        r.note += " session " + s.id + (s.code != null ? " code " + s.code : " credential " + s.tokenId);
        return rep;
    }

    private static Server.Reply download(State st, Server.Req r, Document d) throws Exception {
        Element dr = find(d, "downloadRequest");
        State.Session s = st.sessions.get(dr == null ? "" : dr.getAttribute("sessionID"));
        if (s == null) s = st.sessions.get(r.cookie());
        if (s == null || s.code == null) return status(r, "downloadResponse", 500, "session expired");
        State.Account a = st.accounts.get(s.code);
        Element at = find(d, "authenticationToken");
        byte[] h1 = Crypto.sha("SHA-1", a.code.getBytes());
        byte[] nonce = s.nonce.getBytes();
        byte[] both = new byte[20 + nonce.length];
        System.arraycopy(h1, 0, both, 0, 20);
        System.arraycopy(nonce, 0, both, 20, nonce.length);
        String want = Crypto.hex(Crypto.sha("SHA-1", both));
        if (at == null || !want.equalsIgnoreCase(at.getTextContent().trim())) return status(r, "downloadResponse", 300, "authentication failed");
        if (a.used) return status(r, "downloadResponse", 401, "activation code already used");
        st.sessions.remove(s.id);
        st.vault(a);
        st.tokens.values().removeIf(t -> t.acc == a && !t.active);
        State.Tok t = new State.Tok();
        t.id = "RAL" + (100000000 + Crypto.RND.nextInt(900000000));
        t.secret = Crypto.random(a.dual ? 40 : 20);
        t.acc = a;
        st.tokens.put(t.id, t);
        byte[] salt = Crypto.random(16);
        int iter = 1000;
        String login = State.text(a.owner(), "login-name");
        String cred = "<Credential><MetaData>" + attr("clientID", "wallet-stub") + attr("service", "Wallet") + attr("csn", t.id)
                + attr("credentialType", a.type) + (a.totp() ? attr("timeStep", String.valueOf(a.step)) : "")
                + (login.isEmpty() ? "" : attr("userName", login)) + attr("accessCode", "true")
                + "</MetaData><EncryptionMethod>aes128-cbc</EncryptionMethod><IterationCount>" + iter + "</IterationCount><SaltValue>"
                + b64(salt) + "</SaltValue><CipherData><CipherValue>" + b64(Crypto.wrapSecret(t.secret, a.code, salt, iter))
                + "</CipherValue></CipherData></Credential>";
        r.note += " code " + a.code + " -> credential " + t.id + " (" + a.type + ", " + t.secret.length + "-byte secret)";
        return xml("<downloadResponse statusCode=\"100\" statusText=\"OK\"><credential format=\"XMLP5\">"
                + b64(cred.getBytes(StandardCharsets.UTF_8)) + "</credential></downloadResponse>");
    }

    private static Server.Reply validate(State st, Server.Req r, Document d) {
        String credId = text(d, "credentialID");
        State.Tok t = st.tokens.get(credId);
        if (t == null) return status(r, "validateResponse", 400, "unknown credential " + credId);
        Element vt = find(d, "validationToken");
        String otp = vt == null ? "" : vt.getTextContent().trim();
        int fail = t.active ? 603 : 601;
        r.note += " " + credId + (t.active ? " resync" : " activation");
        if ("TOTP".equals(vt == null ? "" : vt.getAttribute("format"))) {
            String nonce = text(d, "challenge");
            State.Session s = st.sessions.get(r.cookie());
            if (s == null || !nonce.equals(s.nonce))
                for (State.Session x : st.sessions.values()) if (nonce.equals(x.nonce)) s = x;
            if (s == null || !credId.equals(s.tokenId)) return status(r, "validateResponse", fail, "no challenge issued");
            st.sessions.remove(s.id);
            String suite = text(d, "OCRASuite");
            long now = System.currentTimeMillis() / 1000, step = t.acc.step;
            long sent = State.num(text(d, "time"), 0);
            boolean ok = false;
            for (long k = now / step - 2; k <= now / step + 2; k++) ok |= Crypto.ocra(t.secret, suite, nonce, k).equals(otp);
            if (Math.abs(sent - now) <= 300) ok |= Crypto.ocra(t.secret, suite, nonce, sent / step).equals(otp);
            if (!ok) return status(r, "validateResponse", fail, "invalid time-based OTP");
            long counter = State.num(text(d, "counter"), -1);
            if (counter >= 0) t.expected = counter;
        } else {
            if (otp.length() != 12) return status(r, "validateResponse", fail, "HOTP_PAIR needs 12 digits");
            long lo = t.active ? 0 : t.expected - 2, hi = t.active ? t.expected + 2000 : t.expected + 50;
            long c = -1;
            for (long k = Math.max(0, lo); k < hi && c < 0; k++)
                if (Crypto.hotp(t.secret, k).equals(otp.substring(0, 6)) && Crypto.hotp(t.secret, k + 1).equals(otp.substring(6))) c = k;
            if (c < 0) return status(r, "validateResponse", fail, "no HOTP pair matches");
            t.expected = c + 2;
        }
        if (!t.active) {
            t.active = true;
            t.acc.used = true;
            st.last = t.acc;
            t.acc.events.add("activated " + t.id + " with code " + t.acc.code);
        }
        r.note += " ok, next counter " + t.expected;
        StringBuilder sb = new StringBuilder("<validateResponse statusCode=\"100\" statusText=\"OK\"><configData>");
        for (String[] c : st.config)
            sb.append("<appConfig name=\"").append(State.esc(c[0])).append("\" useDefault=\"").append(c[1].isEmpty() ? "false" : c[1])
                    .append("\">").append(State.esc(c[2])).append("</appConfig>");
        sb.append("<appConfigLastUpdate>").append(st.configTs).append("</appConfigLastUpdate></configData></validateResponse>");
        return xml(sb.toString());
    }

    /** A refusal: the reply's root with statusCode, which the app maps to reason 0x8NNN. */
    private static Server.Reply status(Server.Req r, String root, int code, String text) {
        r.note += " -> status " + code + " (" + text + ")";
        return xml("<" + root + " statusCode=\"" + code + "\" statusText=\"" + State.esc(text) + "\"/>");
    }

    private static Server.Reply xml(String s) {
        Server.Reply rep = new Server.Reply();
        rep.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + s).getBytes(StandardCharsets.UTF_8);
        return rep;
    }

    private static String attr(String name, String value) { return "<Attribute name=\"" + name + "\">" + State.esc(value) + "</Attribute>"; }

    private static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    /** The first element whose name, without a namespace prefix, is tag. */
    static Element find(Document d, String tag) {
        NodeList l = d.getElementsByTagName("*");
        for (int i = 0; i < l.getLength(); i++) {
            String n = ((Element) l.item(i)).getTagName();
            if (n.equals(tag) || n.endsWith(":" + tag)) return (Element) l.item(i);
        }
        return null;
    }

    private static String text(Document d, String tag) {
        Element e = find(d, tag);
        return e == null ? "" : e.getTextContent().trim();
    }
}
