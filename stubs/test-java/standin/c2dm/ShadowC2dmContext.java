package standin.c2dm;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Part of the C2DM stand-in ({@link C2dm}): Robolectric's ContextImpl, which also lets the app
 * start C2DM's REGISTER and UNREGISTER services by action, as Android does for an app that targets
 * SDK 19 (Robolectric refuses every service intent without a component or package).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowC2dmContext extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent intent) {
        if (intent.getAction() == null || !intent.getAction().startsWith("com.google.android.c2dm.intent.")) {
            super.validateServiceIntent(intent);
        }
    }
}
