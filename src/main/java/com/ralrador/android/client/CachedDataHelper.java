/*
 * Holds four static lookup tables that the rest of the client shares. Three of them map
 * configuration keys to bundled resource ids: icons and images, colors, and texts. The fourth maps
 * image keys to expected width and height. init fills the resource tables. init_image_size_tab
 * fills the size table and reads GlobalHelper.screenWidth and screenHeight at the moment it runs,
 * so the background sizes match whatever those fields hold then. The maps are public, mutable and
 * unsynchronized, so any caller can read or change them.
 */
package com.ralrador.android.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches the near static data used to initialize UI elements, the images sizes,
 * resources Id mapping
 *
 */
public class CachedDataHelper {
    /**
     * Keyed mostly like appicontab. Background images instead get a "portrait." or "landscape."
     * prefix so that each orientation can carry its own size.
     */
    public static Map<String, IconSize> img_size_tab = new HashMap<String, IconSize>();
    /**
     * Maps a configuration key such as "sms.icon" to the integer resource id that GlobalHelper
     * returns for a drawable name. It is filled by init.
     */
    public static Map<String, Integer> appicontab = new HashMap<String, Integer>();
    /**
     * Values are resource ids looked up under the "drawable" type, even though the keys name
     * colors.
     */
    public static Map<String, Integer> colortab = new HashMap<String, Integer>();
    /**
     * Values are string resource ids, not the text itself. Callers still have to resolve each id
     * through the application resources to get the string.
     */
    public static Map<String, Integer> texttab = new HashMap<String, Integer>();

    /**
     * Maps configuration keys to the resource ids of the bundled drawables and strings
     */
    public static void init() {
        // Clearing first means a repeated call rebuilds the icon table from the list below instead
        // of adding to what an earlier call left.
        appicontab.clear();
        appicontab.put("changepin.icon", GlobalHelper.getResourceIdByName("drawable", "icon_changepin"));
        appicontab.put("confirmation.icon", GlobalHelper.getResourceIdByName("drawable", "icon_confirmation"));
        appicontab.put("email.icon", GlobalHelper.getResourceIdByName("drawable", "icon_email"));
        appicontab.put("error.icon", GlobalHelper.getResourceIdByName("drawable", "icon_error"));
        appicontab.put("export.icon", GlobalHelper.getResourceIdByName("drawable", "icon_export"));
        appicontab.put("fax.icon", GlobalHelper.getResourceIdByName("drawable", "icon_fax"));
        appicontab.put("guestuser.add.icon", GlobalHelper.getResourceIdByName("drawable", "icon_guestuser_add"));
        appicontab.put("guestuser.icon", GlobalHelper.getResourceIdByName("drawable", "icon_guest_user"));
        appicontab.put("import.icon", GlobalHelper.getResourceIdByName("drawable", "icon_import"));
        appicontab.put("message.read.icon", GlobalHelper.getResourceIdByName("drawable", "icon_message_read"));
        appicontab.put("message.unread.icon", GlobalHelper.getResourceIdByName("drawable", "icon_message_unread"));
        appicontab.put("otheraccounts.icon", GlobalHelper.getResourceIdByName("drawable", "icon_otheraccounts"));
        appicontab.put("otp.icon", GlobalHelper.getResourceIdByName("drawable", "icon_otp"));
        appicontab.put("sms.icon", GlobalHelper.getResourceIdByName("drawable", "icon_sms"));
        appicontab.put("about.background.image", GlobalHelper.getResourceIdByName("drawable", "image_about_background"));
        appicontab.put("background.image", GlobalHelper.getResourceIdByName("drawable", "image_background"));
        appicontab.put("login.background.image", GlobalHelper.getResourceIdByName("drawable", "image_login_background"));
        appicontab.put("header.bar.image", GlobalHelper.getResourceIdByName("drawable", "image_header_bar"));
        appicontab.put("menu.bar.highlight.image", GlobalHelper.getResourceIdByName("drawable", "image_menu_bar_highlight"));
        appicontab.put("menu.bar.image", GlobalHelper.getResourceIdByName("drawable", "image_menu_bar"));
        // The key and the resource name differ here: "otp.bkg.image" resolves to the drawable
        // "hardtoken". Searching for one name will not find the other.
        appicontab.put("otp.bkg.image", GlobalHelper.getResourceIdByName("drawable", "hardtoken"));
        // The ten digit keys differ only in the digit, so key "otp.digitN.image" resolves to
        // drawable "digitN". For example, "otp.digit7.image" resolves to "digit7".
        appicontab.put("otp.digit0.image", GlobalHelper.getResourceIdByName("drawable", "digit0"));
        appicontab.put("otp.digit1.image", GlobalHelper.getResourceIdByName("drawable", "digit1"));
        appicontab.put("otp.digit2.image", GlobalHelper.getResourceIdByName("drawable", "digit2"));
        appicontab.put("otp.digit3.image", GlobalHelper.getResourceIdByName("drawable", "digit3"));
        appicontab.put("otp.digit4.image", GlobalHelper.getResourceIdByName("drawable", "digit4"));
        appicontab.put("otp.digit5.image", GlobalHelper.getResourceIdByName("drawable", "digit5"));
        appicontab.put("otp.digit6.image", GlobalHelper.getResourceIdByName("drawable", "digit6"));
        appicontab.put("otp.digit7.image", GlobalHelper.getResourceIdByName("drawable", "digit7"));
        appicontab.put("otp.digit8.image", GlobalHelper.getResourceIdByName("drawable", "digit8"));
        appicontab.put("otp.digit9.image", GlobalHelper.getResourceIdByName("drawable", "digit9"));
        appicontab.put("otp.progressbar.image", GlobalHelper.getResourceIdByName("drawable", "image_progress"));
        appicontab.put("otp.progressbar.bkg.image", GlobalHelper.getResourceIdByName("drawable", "image_progress_bkg"));
        appicontab.put("application.logo.image", GlobalHelper.getResourceIdByName("drawable", "logo"));

        // These entries are added without clearing colortab first. Keys already present are
        // overwritten with a freshly looked-up id.
        colortab.put("background.color", GlobalHelper.getResourceIdByName("drawable", "background_color"));
        colortab.put("text.on.header.bar.image.color", GlobalHelper.getResourceIdByName("drawable", "header_bar_text_color"));
        colortab.put("text.fieldname.color", GlobalHelper.getResourceIdByName("drawable", "text_fieldname_color_android"));
        colortab.put("text.fieldname.color", GlobalHelper.getResourceIdByName("drawable", "text_fieldname_color_android"));
        colortab.put("text.on.backgroundimage.color", GlobalHelper.getResourceIdByName("drawable", "text_on_backgroundimage_color"));
        colortab.put("text.on.backgroundimage.highlight.color", GlobalHelper.getResourceIdByName("drawable", "text_on_backgroundimage_highlight_color"));

        // As with colortab, entries are put into texttab directly. A repeated call replaces the
        // value of each listed key.
        texttab.put("about.company.text", GlobalHelper.getResourceIdByName("string", "app_corp"));
        texttab.put("about.copyright.text", GlobalHelper.getResourceIdByName("string", "copyright"));
        texttab.put("about.product.text", GlobalHelper.getResourceIdByName("string", "product"));
        texttab.put("guestlogin.url.text", GlobalHelper.getResourceIdByName("string", "guestlogin_url"));
        texttab.put("support.url.text", GlobalHelper.getResourceIdByName("string", "support_url"));
        texttab.put("default.date.format.text", GlobalHelper.getResourceIdByName("string", "date_format"));
    }

    /**
     * Fills the table of expected image sizes, background images use the
     * current screen dimensions.
     */
    public static void init_image_size_tab() {
        // Clearing before filling means a call after the screen dimensions change replaces the
        // earlier background sizes rather than mixing old and new.
        img_size_tab.clear();

        // Portrait sizes use (screenWidth, screenHeight) as x and y.
        img_size_tab.put("portrait.background.image", new IconSize(GlobalHelper.screenWidth, GlobalHelper.screenHeight));
        // Landscape entries swap the two screen values. For a screen of 480 by 800, portrait gives
        // 480x800 and landscape gives 800x480.
        img_size_tab.put("landscape.background.image", new IconSize(GlobalHelper.screenHeight, GlobalHelper.screenWidth));
        img_size_tab.put("portrait.about.background.image", new IconSize(GlobalHelper.screenWidth, GlobalHelper.screenHeight));
        img_size_tab.put("landscape.about.background.image", new IconSize(GlobalHelper.screenHeight, GlobalHelper.screenWidth));
        img_size_tab.put("portrait.login.background.image", new IconSize(GlobalHelper.screenWidth, GlobalHelper.screenHeight));
        img_size_tab.put("landscape.login.background.image", new IconSize(GlobalHelper.screenHeight, GlobalHelper.screenWidth));

        // From here on the sizes are fixed numbers and do not depend on the screen.
        img_size_tab.put("application.logo.image", new IconSize(320, 160));
        img_size_tab.put("about.icon", new IconSize(48, 48));

        // The bar images have an x size of 1 with a fixed y size: 21 for the header bar and 29 for
        // both menu bar images.
        img_size_tab.put("header.bar.image", new IconSize(1, 21));
        img_size_tab.put("menu.bar.image", new IconSize(1, 29));
        img_size_tab.put("menu.bar.highlight.image", new IconSize(1, 29));

        // Most feature icons share 72 by 72. The exception is "otheraccounts.icon", which is 64 by
        // 64.
        img_size_tab.put("otp.icon", new IconSize(72, 72));
        img_size_tab.put("email.icon", new IconSize(72, 72));
        img_size_tab.put("fax.icon", new IconSize(72, 72));
        img_size_tab.put("sms.icon", new IconSize(72, 72));
        img_size_tab.put("export.icon", new IconSize(72, 72));
        img_size_tab.put("import.icon", new IconSize(72, 72));
        img_size_tab.put("guestuser.icon", new IconSize(72, 72));
        img_size_tab.put("guestuser.add.icon", new IconSize(72, 72));
        img_size_tab.put("otheraccounts.icon", new IconSize(64, 64));
        img_size_tab.put("confirmation.icon", new IconSize(72, 72));
        img_size_tab.put("error.icon", new IconSize(72, 72));
        img_size_tab.put("clock.icon", new IconSize(72, 72));
        img_size_tab.put("changepin.icon", new IconSize(72, 72));
        img_size_tab.put("message.read.icon", new IconSize(72, 72));
        img_size_tab.put("message.unread.icon", new IconSize(72, 72));

        // The OTP background is 200 by 90, and each digit image is 18 by 30.
        img_size_tab.put("otp.bkg.image", new IconSize(200, 90));
        img_size_tab.put("otp.digit0.image", new IconSize(18, 30));
        img_size_tab.put("otp.digit1.image", new IconSize(18, 30));
        img_size_tab.put("otp.digit2.image", new IconSize(18, 30));
        img_size_tab.put("otp.digit3.image", new IconSize(18, 30));
        img_size_tab.put("otp.digit4.image", new IconSize(18, 30));
        img_size_tab.put("otp.digit5.image", new IconSize(18, 30));
        img_size_tab.put("otp.digit6.image", new IconSize(18, 30));
        img_size_tab.put("otp.digit7.image", new IconSize(18, 30));
        img_size_tab.put("otp.digit8.image", new IconSize(18, 30));
        img_size_tab.put("otp.digit9.image", new IconSize(18, 30));
        // Both progress bar images have an x size of 1 and a y size of 12.
        img_size_tab.put("otp.progressbar.image", new IconSize(1, 12));
        img_size_tab.put("otp.progressbar.bkg.image", new IconSize(1, 12));
    }

    /**
     * Predefined image size
     */
    public static class IconSize {
        /**
         * Both fields are public and mutable, so a caller holding an IconSize from img_size_tab
         * changes the shared table entry.
         */
        public int _sizex;
        public int _sizey;

        /**
         * Basic constructor
         *
         * @param sizex the x dimension
         * @param sizey the y dimension
         */
        public IconSize(int sizex, int sizey) {
            // Values are stored as given. The constructor does no range check, so zero or negative
            // sizes are accepted.
            _sizex = sizex;
            _sizey = sizey;
        }
    }
}
