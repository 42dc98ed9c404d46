package standin.c2dm;

import android.app.Application;
import android.content.Intent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Google's C2DM push service on the device: it answers the app's REGISTER request (a
 * started service intent) with a REGISTRATION broadcast carrying a registration id that the C2DM
 * stand-in of stubs/server gives, UNREGISTER with an "unregistered" one, and broadcasts as RECEIVE
 * each message that the server sent to a registered id, its data fields as extras. host.Host hands
 * it the app's service requests and lets it fetch messages as the app runs.
 */
public final class C2dm {
    private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    private static Application device;
    private static final Set<String> ids = new LinkedHashSet<>();

    private C2dm() {
    }

    /** Answers a REGISTER or UNREGISTER request of the app; false for any other service intent. */
    public static boolean request(Application app, Intent intent) throws Exception {
        if (!REGISTER.equals(intent.getAction()) && !UNREGISTER.equals(intent.getAction())) {
            return false;
        }
        attach(app);
        Intent answer = broadcast(app, "com.google.android.c2dm.intent.REGISTRATION");
        if (REGISTER.equals(intent.getAction())) {
            String id = get("register?app=" + app.getPackageName() + "&sender=" + enc(intent.getStringExtra("sender"))).trim();
            ids.add(id);
            answer.putExtra("registration_id", id);
        } else {
            for (String id : ids) {
                get("unregister?registration_id=" + enc(id));
            }
            ids.clear();
            answer.putExtra("unregistered", app.getPackageName());
        }
        app.sendBroadcast(answer);
        return true;
    }

    /** Broadcasts the messages that the server sent to the app's registrations; true if any. */
    public static boolean deliver(Application app) throws Exception {
        attach(app);
        boolean any = false;
        for (String id : ids) {
            for (String line : get("receive?registration_id=" + enc(id)).split("\n")) {
                if (line.isEmpty()) {
                    continue;
                }
                Intent message = broadcast(app, "com.google.android.c2dm.intent.RECEIVE");
                for (String field : line.split("&")) {
                    int eq = field.indexOf('=');
                    message.putExtra(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
                }
                app.sendBroadcast(message);
                any = true;
            }
        }
        return any;
    }

    /** A new install is a new device: it has no registrations yet. */
    private static void attach(Application app) {
        if (device != app) {
            device = app;
            ids.clear();
        }
    }

    private static Intent broadcast(Application app, String action) {
        return new Intent(action).addCategory(app.getPackageName()).setPackage(app.getPackageName());
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String get(String opAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
                + (System.getenv("STUB_PORT") != null ? System.getenv("STUB_PORT") : "8765") + "/c2dm/" + opAndQuery).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
