package host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's behaviour where Robolectric's shadows differ from it (set for all tests in
 * robolectric.properties).
 */
public final class AndroidParts {
    private AndroidParts() {
    }

    /**
     * An app that targets an Android before 5.0 (the manifest's 19) may start a service by an
     * implicit intent: Android only warns, and starts nothing when no installed app answers (here
     * the C2DM registration with Google's services).
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class OldTargetContext extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                super.validateServiceIntent(service);
            }
        }
    }

    /** The package manager takes the type of an intent's content: data from its provider. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class TypeResolvingPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected ResolveInfo resolveActivity(Intent intent, int flags) {
            if (intent.getType() == null && intent.getData() != null) {
                intent = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(RuntimeEnvironment.getApplication()));
            }
            return super.resolveActivity(intent, flags);
        }
    }

    // The framework's own tabs in place of Robolectric's stand-ins, which draw no tab and start
    // no tab's activity: with these empty shadows TabActivity, ActivityGroup, TabHost and TabSpec
    // run as on Android.

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivity {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /** A tab's activity answers getParent() with its tab activity, as on Android. */
    @Implements(LocalActivityManager.class)
    public static class LocalActivities {
        @RealObject
        private LocalActivityManager manager;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            Window window = reflector(LocalActivitiesReflector.class, manager).startActivity(id, intent);
            Activity tab = manager.getActivity(id);
            shadowOf(tab).setParent((Activity) ReflectionHelpers.getField(tab, "mParent"));
            return window;
        }

        @ForType(LocalActivityManager.class)
        interface LocalActivitiesReflector {
            @Direct
            Window startActivity(String id, Intent intent);
        }
    }

    /** No app here is an SDK sandbox's (asked when a tab's activity is launched). */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(android.content.Context context, Intent intent) {
            return false;
        }
    }
}
