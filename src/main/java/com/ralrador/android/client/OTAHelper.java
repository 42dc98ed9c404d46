/*
 * Reads over-the-air configuration items and falls back to bundled Android resources, returning
 * strings, images, colors, a drug name list and a rewritten info page. Most string getters cache
 * their result in a static field that starts as null. The first call queries
 * GlobalHelper.getConfiguration() and stores the value, or an empty string when the item is
 * absent, so later calls skip the lookup while the field stays non-null. Images and files named by
 * configuration values are fetched as byte arrays from the configuration's store. clearCache
 * resets only the two cached background bitmaps.
 */
package com.ralrador.android.client;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.TextView;

import com.ralrador.android.client.model.OtaConfigItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class OTAHelper {

    /**
     * Each of these cache fields is null until its getter first runs; once set, the getter returns
     * it without consulting the configuration again.
     */
    static String cardNicknamePattern = null;

    static String defaultBackgroundImageFormat = null;

    static String defaultDateFormatText = null;

    static String drugListTextFileName = null;

    public static String infoPageUrl = null;

    /**
     * Filled once by getDrugList and then reused; it stays null if reading fails before the list
     * is created.
     */
    public static List<String> drugList = null;

    /**
     * Set only after processInfoPage writes the whole output file, so a failed run is retried on
     * the next call.
     */
    public static boolean infoPageProcessed = false;

    public static TextView selectedDrug = null;

    static String supportUrl = null;

    static String guestLoginUrl = null;

    static String msgIconName = null;

    static String msgReadIconName = null;

    static String msgUnReadIconName = null;

    static String guestIconName = null;

    static String otherAccountIconName = null;

    static String exportIconName = null;

    static String importIconName = null;

    static String otpIconName = null;

    static String addGuestIconName = null;

    /**
     * Hold the decoded "background.image" bitmaps for each orientation until clearCache sets them
     * to null.
     */
    private static Bitmap mLandscape;
    private static Bitmap mPortrait;

    /**
     * Unlike getTextByPara, isUseDefault is not checked here: any present item's value is used,
     * and a missing item caches an empty pattern.
     */
    public static String getCardNicknamePattern() {
        if (cardNicknamePattern != null)
            return cardNicknamePattern;
        OtaConfigItem config = GlobalHelper.getConfiguration()
                .getOtaConfigItem("card.nickname.pattern");
        if (config != null) {
            cardNicknamePattern = config.getValue();
        } else {
            cardNicknamePattern = "";
        }
        return cardNicknamePattern;
    }

    static String getDefaultBackgroundImageFormat() {
        if (defaultBackgroundImageFormat != null)
            return defaultBackgroundImageFormat;
        OtaConfigItem config = GlobalHelper.getConfiguration()
                .getOtaConfigItem("default.background.image.format");
        if (config != null) {
            defaultBackgroundImageFormat = config.getValue();
        } else {
            defaultBackgroundImageFormat = "";
        }
        return defaultBackgroundImageFormat;
    }

    /**
     * This getter has no cache check, so it queries the configuration on every call and overwrites
     * the field. A missing item falls back to resource text with the same key.
     */
    public static String getDefaultDateFormatText(Resources res) {
        OtaConfigItem config = GlobalHelper.getConfiguration()
                .getOtaConfigItem("default.date.format.text");
        if (config != null) {
            defaultDateFormatText = config.getValue();
        } else {
            defaultDateFormatText = GlobalHelper.getTextFromResByPara(
                    "default.date.format.text", res);
        }
        return defaultDateFormatText;
    }

    /**
     * An item flagged isUseDefault is treated like a missing one: an empty name is cached, and
     * getDrugList then reads the bundled raw list.
     */
    static String getDrugListTextFileName() {
        if (drugListTextFileName != null)
            return drugListTextFileName;
        OtaConfigItem config = GlobalHelper.getConfiguration()
                .getOtaConfigItem("drug.list.textfile");
        if (config != null && config.isUseDefault() == false) {
            drugListTextFileName = config.getValue();
        } else {
            drugListTextFileName = "";
        }
        return drugListTextFileName;
    }

    public static String getInfoPageUrl() {
        if (infoPageUrl != null)
            return infoPageUrl;
        OtaConfigItem config = GlobalHelper.getConfiguration()
                .getOtaConfigItem("info.page.url");
        if (config != null && config.isUseDefault() == false) {
            infoPageUrl = config.getValue();
        } else {
            infoPageUrl = "";
        }
        return infoPageUrl;
    }
    /**
     * The item's own value is used only when it exists and is not flagged isUseDefault. Otherwise
     * the text comes from resources under the same key, so a key like "support.url.text" must
     * exist in both places.
     */
    public static String getTextByPara(String para, Resources res, Configuration configuration) {
        String result = null;
        OtaConfigItem config = configuration
                .getOtaConfigItem(para);
        if (config != null && config.isUseDefault() == false) {
            result = config.getValue();
        } else {
            result = GlobalHelper.getTextFromResByPara(
                    para, res);
        }
        return result;
    }

    /**
     * The icon getters below share one pattern: cache the value of a fixed configuration key, or
     * an empty string when the key is absent.
     */
    public static String getGuestIconName() {
        if (guestIconName != null) {
            return guestIconName;
        }
        guestIconName = getIconName("guestuser.icon");
        return guestIconName;
    }

    public static String getOtherAccountIconName() {
        if (otherAccountIconName != null) {
            return otherAccountIconName;
        }
        otherAccountIconName = getIconName("otheraccounts.icon");
        return otherAccountIconName;
    }

    public static String getExportIconName() {
        if (exportIconName != null) {
            return exportIconName;
        }
        exportIconName = getIconName("export.icon");
        return exportIconName;
    }

    public static String getImportIconName() {
        if (importIconName != null) {
            return importIconName;
        }
        importIconName = getIconName("import.icon");
        return importIconName;
    }

    public static String getOtpIconName() {
        if (otpIconName != null) {
            return otpIconName;
        }
        otpIconName = getIconName("otp.icon");
        return otpIconName;
    }

    public static String getAddGuestIconName() {
        if (addGuestIconName != null) {
            return addGuestIconName;
        }
        addGuestIconName = getIconName("guestuser.add.icon");
        return addGuestIconName;
    }

    static String getMsgReadIconName() {
        if (msgReadIconName != null) {
            return msgReadIconName;
        }
        msgReadIconName = getIconName("message.read.icon");
        return msgReadIconName;
    }

    static String getMsgUnReadIconName() {
        if (msgUnReadIconName != null) {
            return msgUnReadIconName;
        }
        msgUnReadIconName = getIconName("message.unread.icon");
        return msgUnReadIconName;
    }

    /**
     * A present item's value is returned even when it is flagged isUseDefault; only a missing item
     * yields the empty name.
     */
    static String getIconName(String para) {
        String iconName = "";
        OtaConfigItem config = GlobalHelper.getConfiguration()
                .getOtaConfigItem(para);
        if (config != null) {
            iconName = config.getValue();
        }
        return iconName;
    }

    static String getSupportUrl(Resources res, Configuration configuration) {
        if (supportUrl != null) {
            return supportUrl;
        }
        supportUrl = getTextByPara("support.url.text", res, configuration);
        return supportUrl;
    }

    public static String getGuestLoginUrl(Resources res, Configuration configuration) {
        if (guestLoginUrl != null) {
            return guestLoginUrl;
        }
        guestLoginUrl = getTextByPara("guestlogin.url.text", res, configuration);
        return guestLoginUrl;
    }


    /**
     * Null or empty names skip the store lookup and return null, so callers must handle a null
     * array.
     */
    static byte[] getImageFromDatabaseByName(String name) {
        byte[] buf = null;
        if (name != null && !"".equals(name)) {
            buf = GlobalHelper.getConfiguration().getIcon(name);
        }
        return buf;
    }

    static byte[] getFileFromDatabaseByName(String name) {
        byte[] buf = null;
        if (name != null && !"".equals(name)) {
            buf = GlobalHelper.getConfiguration().getFile(name);
        }
        return buf;
    }

    /**
     * If no bitmap is found, the BitmapDrawable is still created, but it wraps a null bitmap.
     */
    static Drawable getDrawableByPara(String para, Resources res) {
        Bitmap bitmap = getAppImageByPara(para, false, res);
        return new BitmapDrawable(bitmap);
    }

    public static void clearCache() {
        mLandscape = null;
        mPortrait = null;
    }

    /**
     * Returns null without any lookup when there is no vault client. The three background names
     * are logical: for example, "login.background.image" with isLandscape true reads the key
     * "landscape.login.background.image". Any other name is used as the key directly.
     */
    public static Bitmap getAppImageByPara(String para, boolean isLandscape, Resources res) {
        Bitmap bitmap = null;
            if (GlobalHelper.getVaultClient() == null) return bitmap;
            OtaConfigItem config4 = null;
            if ("background.image".equals(para)) {
                if (isLandscape) {
                    config4 = GlobalHelper.getConfiguration().getOtaConfigItem("landscape.background.image");
                } else {
                    config4 = GlobalHelper.getConfiguration().getOtaConfigItem("portrait.background.image");
                }
            } else if ("about.background.image".equals(para)) {
                if (isLandscape) {
                    config4 = GlobalHelper.getConfiguration().getOtaConfigItem("landscape.about.background.image");
                } else {
                    config4 = GlobalHelper.getConfiguration().getOtaConfigItem("portrait.about.background.image");
                }
            } else if ("login.background.image".equals(para)) {
                if (isLandscape) {
                    config4 = GlobalHelper.getConfiguration().getOtaConfigItem("landscape.login.background.image");
                } else {
                    config4 = GlobalHelper.getConfiguration().getOtaConfigItem("portrait.login.background.image");
                }
            } else {
                config4 = GlobalHelper.getConfiguration().getOtaConfigItem(para);
            }
            // Only the main background is cached per orientation. A null result is not cached, so
            // a missing image is looked up again on the next call.
            if ("background.image".equals(para)) {
                if (isLandscape) {
                    if (mLandscape == null) {
                        mLandscape = getBitmap(config4, para, isLandscape, res);
                    }
                    return mLandscape;
                } else {
                    if (mPortrait == null) {
                        mPortrait = getBitmap(config4, para, isLandscape, res);
                    }
                    return mPortrait;
                }
            } else {
                bitmap = getBitmap(config4, para, isLandscape, res);
            }
        return bitmap;
    }

    /**
     * A missing item or one flagged isUseDefault loads the bundled resource. Otherwise the value
     * names an image in the configuration store. An empty value, absent bytes or undecodable data
     * return null without falling back to resources.
     */
    private static Bitmap getBitmap(OtaConfigItem config4, String para, boolean isLandscape, Resources res) {
        Bitmap bitmap = null;
        if (config4 != null) {
            if (config4.isUseDefault()) {
                bitmap = getAppImageFromResByPara(para, isLandscape, res);
            } else {
                if (config4.getValue().length() > 0) {
                    byte[] bt = getImageFromDatabaseByName(config4.getValue());
                    if (bt != null) {
                        bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length);
                    }
                }
            }
        } else {
            bitmap = getAppImageFromResByPara(para, isLandscape, res);
        }
        return bitmap;
    }

    /**
     * In landscape, the method first tries an orientation-specific drawable looked up by name.
     * Portrait calls, other names, or a failed landscape lookup fall through to the shared
     * appicontab mapping.
     */
    static Bitmap getAppImageFromResByPara(String para, boolean isLandscape, Resources res) {
        Bitmap bitmap = null;
        if (isLandscape) {
            String iName = "";
            // The "about." check must come before "background.image" only for readability. The
            // startsWith tests do not overlap, because "about.background.image" does not start
            // with "background.image".
            if (para.startsWith("about.background.image")) {
                iName = "image_about_background_landscape";
            } else if (para.startsWith("background.image")) {
                iName = "image_background_landscape";
            } else if (para.startsWith("login.background.image")) {
                iName = "image_login_background_landscape";
            }
            if (!iName.equals("")) {
                int resID = res.getIdentifier(iName, "drawable",
                        GlobalHelper.packageName);
                if (resID != 0) {
                    Drawable d = GlobalHelper.getSafeImage(res, resID);
                    if (d != null && d instanceof BitmapDrawable) {
                        return ((BitmapDrawable) d).getBitmap();
                    }
                }
            }
        }
        // The icon table is filled on first use. An empty table is the only signal that triggers
        // init and init_image_size_tab.
        if (CachedDataHelper.appicontab.size() == 0) {
            CachedDataHelper.init();
            CachedDataHelper.init_image_size_tab();
        }
        Integer resource_id = CachedDataHelper.appicontab.get(para);
        if (resource_id != null) {
            Drawable d = GlobalHelper.getSafeImage(res, resource_id);
            if (d != null && d instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) d).getBitmap();
            }
        }

        return bitmap;
    }

    /**
     * Returns 0 when there is no vault client. The configured value is read as hexadecimal and
     * truncated to int. For example, "FF336699" parses to 4281558681, which becomes the ARGB int
     * -13408615. A six-digit value like "336699" keeps its alpha byte at 0.
     */
    public static int getColorByPara(String para) {
        long result = 0;
        if (GlobalHelper.getVaultClient() != null) {
            OtaConfigItem config = GlobalHelper.getConfiguration()
                    .getOtaConfigItem(para);
            if (config != null && config.isUseDefault() == false && config.getValue().length() > 0) {
                result = Long.parseLong(config.getValue(), 16);
            } else {
                result = GlobalHelper.getColorFromResByPara(para, GlobalHelper.getApplicationContext().getResources());
            }
        }
        return (int) result;
    }

    /**
     * Synchronized so that concurrent first calls cannot both build drugList. When notifications
     * are disabled, a fresh empty list is returned and nothing is cached.
     */
    public static synchronized List<String> getDrugList(Context ctx) {
        if (ConfigHelper.isNotificationEnabled() == false) {
            return new ArrayList<String>();
        }
        if (drugList == null) {
            try {
                InputStream inputStream = null;
                String fileName = getDrugListTextFileName();
                if (fileName.length() > 0) {
                    try {
                        // If the store has no file, the null array makes ByteArrayInputStream
                        // throw a NullPointerException. The catch turns that into the fallback to
                        // the bundled raw list.
                        inputStream = new ByteArrayInputStream(getFileFromDatabaseByName(fileName));
                    } catch (Exception ex) {
                        inputStream = ctx.getResources().openRawResource(
                                GlobalHelper.getResourceIdByName("raw",
                                        "clean_fda_drug_list"));
                    }
                } else {
                    inputStream = ctx.getResources().openRawResource(
                            GlobalHelper.getResourceIdByName("raw",
                                    "clean_fda_drug_list"));
                }
                // Bytes are split into lines by hand. Each byte becomes one char, LF (10) ends an
                // entry and CR (13) is dropped. For example, "A\r\nB" yields ["A", "B"], and two
                // LFs in a row add an empty entry.
                BufferedInputStream bis = new BufferedInputStream(inputStream);
                int ret = bis.read();
                StringBuilder sb = new StringBuilder();
                drugList = new ArrayList<String>();
                while (ret != -1) {
                    if (ret == 10) {
                        drugList.add(sb.toString());
                        sb = new StringBuilder();
                    } else if (ret != 13) {
                        sb.append((char) ret);
                    }
                    ret = bis.read();
                }
                // This keeps a last line that has no trailing newline.
                if (sb.length() > 0) drugList.add(sb.toString());
                bis.close();
            } catch (Exception ex) {
                Log.e("g", "Error reading drug list.", ex);
            }
        }
        return drugList;
    }

    // Copies the info page to local storage, replacing known $$placeholder$$ tokens
    public static synchronized void processInfoPage(Resources res, Context context, Configuration configuration) {
        // Synchronized, and the flag check runs first, so the output file is written at most once
        // per successful run.
        if (infoPageProcessed == true)
            return;
        if (ConfigHelper.isNotificationEnabled() == false) {
            return;
        }
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            InputStream inputStream = null;
            String fileName = getInfoPageUrl();
            if (fileName.length() > 0) {
                try {
                    // A null file from the store throws inside the ByteArrayInputStream
                    // constructor, which selects the bundled raw page instead.
                    inputStream = new ByteArrayInputStream(getFileFromDatabaseByName(fileName));
                } catch (Exception ex) {
                    inputStream = context.getResources().openRawResource(
                            GlobalHelper.getResourceIdByName(context.getPackageName(), "raw",
                                    "care4today"));
                }
            } else {
                inputStream = context.getResources().openRawResource(
                        GlobalHelper.getResourceIdByName(context.getPackageName(), "raw",
                                "care4today"));
            }
            bis = new BufferedInputStream(inputStream);
            int ret = bis.read();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();


            // The output path is fixed, and opening with append false replaces any earlier copy of
            // the page.
            bos = new BufferedOutputStream(
                    new FileOutputStream(
                            "data/data/com.ralrador.android.appnucleus/care4today.html", false));
            // doubleBegin means an opening "$$" was read, and bytes go to baos until the closing
            // "$$" sets doubleEnd. singleDollarLast records a lone '$' as the final byte of the
            // input.
            boolean doubleBegin=false;
            boolean doubleEnd=false;
            boolean singleDollarLast = false;
            while (ret != -1){
                if((byte)ret=='$'){
                    // mark(1) lets reset push back the byte after a single '$'. That byte is then
                    // read again normally, and the '$' itself is written or buffered as plain
                    // text.
                    bis.mark(1);
                    int next = bis.read();
                    if(next==-1){
                        singleDollarLast = true;
                        break;
                    }else if((byte)next=='$'){
                        if(doubleBegin==false){
                            // marks the opening "$$" so it is not buffered
                            ret=-2;
                            doubleBegin = true;
                        }else{
                            doubleEnd = true;
                        }
                    }else{
                        bis.reset();
                    }
                }
                // Inside a token, the opening marker (ret -2) is skipped. The second '$' of the
                // closing pair is already consumed, and the first is never buffered because the
                // close branch runs instead.
                if(doubleBegin==true&&doubleEnd==false){
                    if(ret!=-2)
                        baos.write((byte)ret);
                }else if(doubleBegin==true&&doubleEnd==true){
                    //close the buffer, write the string to the target file
                    baos.flush();
                    // Trace for "v$$Version Number$$!": 'v' is written, the token text "Version
                    // Number" is buffered, and the closing pair replaces it with the application
                    // version, followed by '!'.
                    String info=baos.toString();
                    if(info.equals("App Name")) {
                        bos.write(getTextByPara("about.product.text",res, configuration)
                                .getBytes());
                    }else if(info.equals("Comany Name")){
                        bos.write(getTextByPara("about.company.text", res, configuration)
                                .getBytes());
                    }else if(info.equals("Token ID")){
                        bos.write(GlobalHelper.getVaultClient().getTokenId().getBytes());
                    }else if(info.equals("Version Number")){
                        bos.write(GlobalHelper.getApplicationVersion().getBytes());
                    }else{
                        // An unrecognized token is written back with its "$$" delimiters, so the
                        // text is unchanged.
                        bos.write("$$".getBytes());
                        bos.write(baos.toByteArray());
                        bos.write("$$".getBytes());
                    }
                    baos.reset();
                    doubleBegin = false;
                    doubleEnd = false;
                }else{
                    bos.write((byte)ret);
                }
                ret = bis.read();
            }

            // An unterminated token at the end of the input is restored as "$$" followed by its
            // buffered text.
            if(doubleBegin==true&&doubleEnd==false){
                bos.write("$$".getBytes());
                baos.flush();
                bos.write(baos.toByteArray());
            }
            // For example, "$$$" ends with the opening pair consumed and a lone '$' at the end of
            // the stream, so the output is "$$" plus "$", which equals the input.
            if(singleDollarLast){
                bos.write('$');
            }
            baos.close();
            bos.flush();
            bos.close();
            bis.close();
            // Reached only when no exception occurred. The finally block closes the streams again,
            // which is harmless once they are closed.
            infoPageProcessed = true;
        } catch (Exception ex) {
            Log.e("g", "Error reading info page.", ex);
        } finally {
            try { if (bos != null) bos.close(); } catch (Exception ignored) { }
            try { if (bis != null) bis.close(); } catch (Exception ignored) { }
        }
    }

}
