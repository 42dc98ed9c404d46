// Replacement for the product's file servers (icons, text files, element files, resources and
// uploads under /ps/mupdate/ and /appnucleus/), for local runs only. Same token table as the rest.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.w3c.dom.Element;

/**
 * Handlers for the stub server's file endpoints, which look tokens up in State's shared token
 * table. one checks a single HOTP counter (or, when asked, a time-based code) before icons, text
 * and plain serve data. two uses two counters and returns the envelope keys that secure encrypts
 * with and upload decrypts with. An accepted counter moves the token's expected counter forward,
 * and a refused token or code gives 403. icons builds entries with tlv and image and skips any
 * entry after the first that would push the reply past resp-max. upload parses multipart bodies
 * with multipart, attr and indexOf, checks an optional SHA-256 and stores the file on a card
 * element or as a new user resource.
 */
final class Files {
    private Files() { }

    /** The token, after checking a one-counter HOTP (or, with totp, a time-based code); null when refused. */
    private static State.Tok one(State st, Server.Req r, boolean totp) {
        State.Tok t = st.tokens.get(r.q.getOrDefault("token", ""));
        if (t == null || !t.active) return null;
        String otp = r.q.getOrDefault("otp", "");
        if (totp && t.acc.totp() && t.totpOk(otp)) return t;
        long c = t.find(otp, t.expected - 2, t.expected + 100);
        if (c < 0) return null;
        t.expected = Math.max(t.expected, c + 1);
        r.note = "counter " + c;
        return t;
    }

    /** Icons as BER-TLV: per name a constructed tag 3 holding tag 1 (name) and tag 2 (image). */
    static Server.Reply icons(State st, Server.Req r) throws Exception {
        State.Tok t = one(st, r, false);
        if (t == null) return Server.plain(403, r, "token or otp refused");
        String fmt = "image-jpeg".equals(r.q.get("mime-type")) ? "jpg" : "png";
        int max = State.num(r.q.get("resp-max"), 512000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int found = 0;
        for (String req : r.q.getOrDefault("name", "").split(",")) {
            String[] p = req.split(":");
            String name = p[0];
            if (!st.icons.containsKey(name) && name.startsWith("app_") && st.icons.containsKey(name.substring(4))) name = name.substring(4);
            String[] icon = st.icons.get(name);
            byte[] entry;
            if (icon == null) {
                entry = tlv(0x23, tlv(0x01, name.getBytes(StandardCharsets.UTF_8)));
            } else {
                int w = p.length == 3 ? Math.min(State.num(p[1], 72), 2048) : 72, h = p.length == 3 ? Math.min(State.num(p[2], 72), 2048) : 72;
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.writeBytes(tlv(0x01, name.getBytes(StandardCharsets.UTF_8)));
                b.writeBytes(tlv(0x02, image(icon[0], icon[1], Math.max(w, 1), Math.max(h, 1), fmt)));
                entry = tlv(0x23, b.toByteArray());
                found++;
            }
            if (out.size() > 0 && out.size() + entry.length > max) continue; // the app asks again for what is missing
            out.writeBytes(entry);
        }
        r.note += " " + found + " of " + r.q.getOrDefault("name", "").split(",").length + " icons";
        return Server.bytes(out.toByteArray(), "application/octet-stream");
    }

    static byte[] tlv(int tag, byte[] v) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(tag);
        if (v.length < 128) b.write(v.length);
        else {
            int n = v.length < 0x100 ? 1 : v.length < 0x10000 ? 2 : v.length < 0x1000000 ? 3 : 4;
            b.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) b.write(v.length >> (8 * i));
        }
        b.writeBytes(v);
        return b.toByteArray();
    }

    /** A placeholder picture: one solid shape in the seed's colour. */
    static byte[] image(String color, String shape, int w, int h, String fmt) throws Exception {
        BufferedImage img = new BufferedImage(w, h, fmt.equals("jpg") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (fmt.equals("jpg")) { g.setColor(Color.WHITE); g.fillRect(0, 0, w, h); }
        g.setColor(Color.decode(color.isEmpty() ? "#607d8b" : color));
        if ("oval".equals(shape)) g.fillOval(0, 0, w, h);
        else if ("round".equals(shape)) g.fillRoundRect(0, 0, w, h, w / 4, h / 4);
        else g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, fmt, b);
        return b.toByteArray();
    }

    /** GET sync/mupdate/?token&otp&name: a text file named by the OTA config. */
    static Server.Reply text(State st, Server.Req r) {
        if (one(st, r, false) == null) return Server.plain(403, r, "token or otp refused");
        byte[] d = st.texts.get(r.q.getOrDefault("name", ""));
        return d == null ? Server.plain(404, r, "no text file " + r.q.get("name")) : Server.bytes(d, "text/plain; charset=UTF-8");
    }

    /** GET syncFile/?token&otp&uid: an element's file as it is (HOTP, or TOTP for time-based tokens). */
    static Server.Reply plain(State st, Server.Req r) {
        State.Tok t = one(st, r, true);
        if (t == null) return Server.plain(403, r, "token or otp refused");
        String uid = r.q.getOrDefault("uid", "");
        byte[] d = t.acc.fileData.get(uid);
        if (d == null) return Server.plain(404, r, "no file for element " + uid);
        r.note += " file " + t.acc.fileMeta.get(uid)[0];
        return Server.bytes(d, t.acc.fileMeta.get(uid)[1]);
    }

    /** The token and envelope keys of a two-counter file request; null when refused. */
    private static byte[][] two(State st, Server.Req r, State.Tok[] tok) {
        State.Tok t = st.tokens.get(r.q.getOrDefault("token", ""));
        if (t == null || !t.active) return null;
        long c = t.find(r.q.getOrDefault("otp", ""), t.expected - 2, t.expected + 100);
        if (c < 0) return null;
        t.expected = Math.max(t.expected, c + 2);
        tok[0] = t;
        r.note = "counter " + c;
        return Crypto.envelope(t.secret, c);
    }

    /** GET syncFile2/: an element file (uid), resources as a ZIP (ruid) or a system resource (name), encrypted. */
    static Server.Reply secure(State st, Server.Req r) throws Exception {
        State.Tok[] tok = new State.Tok[1];
        byte[][] k = two(st, r, tok);
        if (k == null) return Server.plain(403, r, "token or otp refused");
        State.Account a = tok[0].acc;
        byte[] data = null;
        if (r.q.containsKey("uid")) {
            data = a.fileData.get(r.q.get("uid"));
            r.note += " file of element " + r.q.get("uid");
        } else if (r.q.containsKey("ruid")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int n = 0;
            try (ZipOutputStream z = new ZipOutputStream(b)) {
                for (String ruid : r.q.get("ruid").split(",")) {
                    Element res = a.resources.get(ruid);
                    if (res == null) continue;
                    String name = "user".equals(State.text(res, "type")) ? "user/res/" + State.text(res, "id") : State.text(res, "name");
                    z.putNextEntry(new ZipEntry(name));
                    z.write(a.resData.get(ruid));
                    z.closeEntry();
                    n++;
                }
            }
            if (n > 0) data = b.toByteArray();
            r.note += " " + n + " resources zipped";
        } else if (r.q.containsKey("name")) {
            for (Element res : a.resources.values()) {
                String name = State.text(res, "name");
                if (name.equals(r.q.get("name")) || name.replaceFirst("[^/]*/[^/]*/", "").equals(r.q.get("name")))
                    data = a.resData.get(State.text(res, "uid"));
            }
        }
        if (data == null) return Server.plain(404, r, "nothing to serve");
        return Server.bytes(Crypto.cipher(true, "3", k, data), "application/octet-stream");
    }

    /** POST syncFile2/: an encrypted upload, bound to a card element (cuid, euid) or kept as a user resource. */
    static Server.Reply upload(State st, Server.Req r) throws Exception {
        State.Tok[] tok = new State.Tok[1];
        byte[][] k = two(st, r, tok);
        if (k == null) return Server.plain(403, r, "token or otp refused");
        State.Account a = tok[0].acc;
        Map<String, String> f = new HashMap<>();
        byte[] enc = r.body;
        String ct = r.headers.getOrDefault("content-type", "");
        if (ct.startsWith("multipart/form-data") && ct.contains("boundary=")) {
            String boundary = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
            enc = multipart(r.body, boundary, f);
        }
        String name = first(f, r, "filename", "name", "fileName", "file-name", "x-file-name");
        String sha = first(f, r, "sha2", "SHA2", "sha256", "x-sha2");
        String mime = first(f, r, "mime-type", "mimeType", "mimetype", "x-mime-type");
        if (mime.isEmpty()) mime = f.getOrDefault("part-content-type", "application/octet-stream");
        byte[] data;
        try {
            data = Crypto.cipher(false, "3", k, enc);
        } catch (Exception e) {
            return Server.plain(400, r, "cannot decrypt upload: " + e);
        }
        String digest = Crypto.hex(Crypto.sha("SHA-256", data));
        if (!sha.isEmpty() && !sha.equalsIgnoreCase(digest)) return Server.plain(400, r, "SHA2 mismatch");
        String cuid = r.q.getOrDefault("cuid", ""), euid = r.q.getOrDefault("euid", "");
        String rid, ruid, lu;
        if (!cuid.isEmpty() && !euid.isEmpty()) {
            Element card = a.cards.get(cuid);
            Element el = card == null ? null : Vault.findIn(card, euid);
            if (el == null) return Server.plain(404, r, "no element " + euid + " on card " + cuid);
            a.fileData.put(euid, data);
            a.fileMeta.put(euid, new String[] { name, mime });
            rid = ruid = euid;
            lu = st.stamp();
            a.events.add("upload " + name + " (" + data.length + " bytes) to card " + cuid + " element " + euid);
        } else {
            // One id for both: the app keys its resource table by uid and looks resources up by the
            // id it keeps in a card's "_rsc" (its own temporary resources have rid == ruid too).
            rid = ruid = st.next("R");
            lu = st.addResource(a, ruid, rid, name.isEmpty() ? rid : name, "user", mime, data).getAttribute("last-update");
            a.events.add("upload " + name + " (" + data.length + " bytes) as resource " + rid);
        }
        r.note += " " + data.length + " bytes -> rid " + rid;
        return Server.bytes(("rid=" + rid + "\nruid=" + ruid + "\nlast-update=" + lu + "\nSHA2=" + digest).getBytes(StandardCharsets.UTF_8),
                "text/plain; charset=UTF-8");
    }

    /** A field from the form, the query or the headers, "" when absent. */
    private static String first(Map<String, String> form, Server.Req r, String... keys) {
        for (String k : keys) {
            if (form.containsKey(k)) return form.get(k);
            if (r.q.containsKey(k)) return r.q.get(k);
            if (r.headers.containsKey(k.toLowerCase())) return r.headers.get(k.toLowerCase());
        }
        return "";
    }

    /** Reads the form fields into f and returns the file part's bytes (the first part with a filename, else one named file/data). */
    static byte[] multipart(byte[] body, String boundary, Map<String, String> f) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] file = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hdrEnd < 0) break;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), hdrEnd + 4);
            if (next < 0) break;
            String hdr = new String(body, start, hdrEnd - start, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, next);
            String name = attr(hdr, "name"), filename = attr(hdr, "filename");
            if (filename != null || file == null && ("file".equals(name) || "data".equals(name))) {
                if (file == null) {
                    file = content;
                    if (filename != null) f.put("filename", filename);
                    for (String line : hdr.split("\r\n"))
                        if (line.toLowerCase().startsWith("content-type:")) f.put("part-content-type", line.substring(13).trim());
                }
            } else if (name != null) {
                f.put(name, new String(content, StandardCharsets.UTF_8).trim());
            }
            pos = next + 2;
        }
        return file == null ? new byte[0] : file;
    }

    private static String attr(String hdr, String key) {
        int i = hdr.indexOf("; " + key + "=\"");
        if (i < 0) i = hdr.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int s = hdr.indexOf('"', i) + 1;
        return hdr.substring(s, hdr.indexOf('"', s));
    }

    private static int indexOf(byte[] h, byte[] n, int from) {
        outer:
        for (int i = Math.max(0, from); i <= h.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }
}
