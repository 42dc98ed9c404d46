// Stand-in for Google's C2DM push service (its cloud side), for local runs only: it gives a device
// a registration id, keeps each message that the server sends to an id, and hands the messages to
// the device side (stubs/test-java/standin/c2dm), which fetches them: GET /c2dm/register?app=&sender=,
// /c2dm/unregister?registration_id=, /c2dm/receive?registration_id= (one message a line, its data
// fields as key=value&..., URL-encoded).
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

final class C2dm {
    private C2dm() { }

    private static final Map<String, List<String>> queues = new LinkedHashMap<>();
    private static int next = 1;

    static Server.Reply handle(Server.Req r, String op) {
        String id = r.q.getOrDefault("registration_id", "");
        StringBuilder out = new StringBuilder();
        switch (op) {
            case "register" -> {
                id = "C2DM-" + (next++) + "-" + Integer.toHexString(Crypto.RND.nextInt());
                queues.put(id, new ArrayList<>());
                r.note = "c2dm registered " + r.q.get("app") + " as " + id;
                out.append(id).append('\n');
            }
            case "unregister" -> {
                queues.remove(id);
                r.note = "c2dm unregistered " + id;
            }
            case "receive" -> {
                List<String> q = queues.getOrDefault(id, new ArrayList<>());
                q.forEach(m -> out.append(m).append('\n'));
                r.note = q.isEmpty() ? "" : "c2dm delivered " + q.size() + " to " + id;
                q.clear();
            }
            default -> { return Server.plain(404, r, "c2dm ops: register unregister receive"); }
        }
        return Server.bytes(out.toString().getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
    }

    /** What the app's server sends to a registration id; false if C2DM does not know the id. */
    static boolean send(String id, Map<String, String> data) {
        List<String> q = queues.get(id);
        if (q == null) return false;
        StringBuilder m = new StringBuilder();
        data.forEach((k, v) -> m.append(m.length() == 0 ? "" : "&").append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        q.add(m.toString());
        return true;
    }
}
