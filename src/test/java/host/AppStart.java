package host;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: launches the app as Android's launcher would, plays the user's steps
 * (-Dsteps, separated by ';': type ID=TEXT, click ID, tap TEXT, menu TITLE, back; launch: the
 * next start of the same install; admin OP: the replacement server's test hook; notification
 * TITLE: taps it; crash MESSAGE: an uncaught exception in a thread of the app's; pick PATH: the
 * file that the user picks in the gallery the app opened; wait SECONDS: lets that much time pass
 * on the main looper's clock), prints each screen it lands on and writes the last one to
 * target/screen.png. Where the app ends itself (System.exit), it says so.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        if (!Host.launcherInBuild()) {
            System.out.println("launcher " + Host.launcherClass() + " is not in the build yet (README, Still out)");
            return;
        }
        boolean[] finished = {false};
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!finished[0]) {
                // Straight to the process's stderr: surefire's own hook may close System.out first.
                new PrintStream(new FileOutputStream(FileDescriptor.err), true).println("the app exited (System.exit)");
            }
        }));
        try {
            play();
        } finally {
            finished[0] = true;
        }
    }

    private void play() throws Exception {
        Host host = new Host().launch();
        System.out.println("screen: " + host.describe());
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            String verb = step.split(" ", 2)[0], arg = step.contains(" ") ? step.split(" ", 2)[1] : "";
            switch (verb) {
                case "type": host.type(arg.split("=", 2)[0], arg.split("=", 2)[1]); break;
                case "click": host.click(arg); break;
                case "tap": host.tap(arg); break;
                case "menu": host.menu(arg); break;
                case "back": host.back(); break;
                case "launch": host.launch(); break;
                case "admin": System.out.println(Host.admin(arg)); host.settle(); break;
                case "notification": host.notification(arg); break;
                case "crash": host.crash(arg); break;
                case "pick": host.pick(new File(arg)); break;
                case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg))); host.settle(); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            System.out.println("> " + step + "\nscreen: " + host.describe());
        }
        if (host.current() != null) {
            File png = new File("target/screen.png");
            host.png(png);
            System.out.println("picture: " + png.getAbsolutePath());
        }
    }
}
