/*
 * Holds the client's process-wide static state and the startup steps that fill it in: server URLs,
 * screen size, PIN limits, UI lookup tables, registered activity classes and shared references
 * such as the vault client and schedule manager. initVaultApi creates the client and configuration
 * once and then runs initLocal. initLocal sets the context first, because every resource lookup by
 * name reads the package name from it. It then picks the provisioning and sync URLs from an
 * activation code, saved preferences or the raw config XML, and each URL change is also forwarded
 * to the vault client when one exists. The rest converts meta-info between JSON maps,
 * semicolon-separated strings and comma-separated value sets.
 */
package com.ralrador.android.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.GuestUser;
// nativeapp's scheduler posts the notifications; it stands for this package's one.
import com.ralrador.android.nativeapp.SchedulerService;
import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.client.model.TokenStoreStatus;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GlobalHelper
{
	private static Context applicationContext;

    private static VaultScheduleManager mVaultAlert;
    
	private static Class<?> mainActivityClass;

	private static Class<?> otpActivityClass;

	private static Class<?> aboutActivityClass;

	private static Class<?> dashboardActivityClass;

	private static Class<?> alertDetailActivityClass;


	/**
	 * Keeps only the part before the first hyphen, so a language string such as "pt-BR" would
	 * become "pt"; a string without a hyphen is returned unchanged.
	 */
	public static String __getLocale()
	{
		Locale local = Locale.getDefault();
		String lang = local.getLanguage();
		int _index = lang.indexOf("-");
		if (-1 != _index)
			lang = lang.substring(0, _index);
		return lang;
	};

	public static String getLocale()
	{
		return __getLocale();
	};

	/**
	 * The wallet flag becomes true only when the has_wallet string resource is exactly "true"; any
	 * other text, including "TRUE", turns it off.
	 */
	public static void initConfig(Resources pRes)
	{
		hasWallet = pRes.getString(getResourceIdByName("string", "has_wallet")).equals("true");
	};

	public static String getResString(int pId, Resources res)
	{
		return res.getString(pId);
	};

	/**
	 * Returns an empty string when the key has no entry in the cached text table, instead of
	 * passing a missing id to the resources.
	 */
	public static String getTextFromResByPara(String pPara, Resources res)
	{
		Integer i = CachedDataHelper.texttab.get(pPara);
		if (i == null)
			return "";
		else
			return res.getString(CachedDataHelper.texttab.get(pPara));
	};

	/**
	 * Returns 0 when the key has no entry in the cached color table, so callers cannot tell a
	 * missing key from a color whose value is 0.
	 */
	public static int getColorFromResByPara(String pPara, Resources res)
	{
		Integer i = CachedDataHelper.colortab.get(pPara);
		if (i == null)
			return 0;
		else
			return res.getColor(CachedDataHelper.colortab.get(pPara));
	};

	public static VaultClient getVaultClient()
	{
		return vaultApi;
	};

	public static void setVaultClient(VaultClient pVaultApi)
	{
		vaultApi = pVaultApi;
	};

	public static Configuration getConfiguration()
	{
		return mConfiguration;
	};

	public static void setConfiguration(Configuration pConfiguration)
	{
		mConfiguration = pConfiguration;
	};

    private static String PROV_URL = "https://server.example/ps/";

    private static String SYNC_URL = "https://server.example/appnucleus/sync/";

    private static String SYNC_FILE_URL = "https://server.example/appnucleus/syncFile/";

    private static String SYNC_FILE_SECURE_URL = "https://server.example/appnucleus/syncFile2/";

	private static Gson gson = new Gson();
	
    /**
     * Derives both file URLs by text replacement of every "sync/", so ".../appnucleus/sync/"
     * yields ".../appnucleus/syncFile/" and ".../appnucleus/syncFile2/". A sync URL without
     * "sync/" leaves both file URLs equal to it. SYNC_TEXT_FILE_URL is not refreshed here, so
     * every caller recomputes it right after.
     */
    private static void setSYNC_URL(String pSYNC_URL){                  
        VaultClient vc = getVaultClient();
        if (vc != null) vc.storeSyncURL(pSYNC_URL);
        SYNC_URL      = pSYNC_URL;
        SYNC_FILE_URL = SYNC_URL.replace("sync/", "syncFile/");
        SYNC_FILE_SECURE_URL = SYNC_URL.replace("sync/", "syncFile2/");
    };
    public static String getSYNC_URL(){
        return SYNC_URL;
    };


	private static VaultClient vaultApi;

	private static Configuration mConfiguration;

	public static final String REPEAT_SUFFIX = "Repeat";

    /**
     * Stores the URL in the vault client only when one has been set; PROV_IMAGE_URL is not
     * refreshed here and callers recompute it.
     */
    private static void setPROV_URL(String pPROV_URL){ 
        VaultClient vc = getVaultClient();
        if (vc != null) vc.storeProvURL(pPROV_URL);
        PROV_URL      = pPROV_URL;
    
    };
    public static String getPROV_URL(){
        return PROV_URL;    
    };
    
	/**
	 * Static fields are initialised in textual order, so these two read the default URLs declared
	 * above; later URL changes must recompute them explicitly.
	 */
	public static String PROV_IMAGE_URL = getPROV_URL() + "mupdate/";

	public static String SYNC_TEXT_FILE_URL = getSYNC_URL() + "mupdate/";

    public static String getFILE_URL(){
        return SYNC_FILE_URL;    
    };
    public static String getFILE_SECURE_URL(){
        return SYNC_FILE_SECURE_URL;    
    };


	public static List<Card> cards;

	public static Card card;

	public static Dataset proto4Create;

	public static String catName;

	public static String protoIcon;

	public static String protoName;

	public static String prototypeUid;

	public static String categoryUid;

	public static String userUid;

	public static String userName;

	/**
	 * Defaults that remain in force when initLocal cannot read or parse the pin_length_min and
	 * pin_length_max string resources.
	 */
	public static int MIN_PIN_LEN = 6;

	public static int MAX_PIN_LEN = 16;
	
	public static boolean dashboadShown = false;

	private static VaultConnCheckThread mConnCheckThread;

	public static SimpleDateFormat metaInfoDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public static boolean needReGenOTP = false;

	public static boolean hasWallet = true;

	public static boolean hasAnimation = false;

    public static DvException dvException = null;

	public static String err_msg = "";

	public static int err_title;

	public static Drawable err_icon;

	public static int progress_title_res_id;

	public static int progress_msg_res_id;

	public static int notificationId = -1;

	public static Schedule alert;

	public static boolean futureAlert;

	public static boolean futureTimeUpdated;

	public static boolean password_is_first_time = false;

	public static int screenWidth = 0;

	public static int screenHeight = 0;

	public static SimpleDateFormat dateFormat;

	public static GuestUser guestUser;

	static boolean landscape;

	public static final String TAG = "GlobalHelper";

	public static final String PREF_PROVISIONING_URL = "prefProvisioningURL";

	public static final String PREF_PROV_URLS_SET = "prefProvURLsSet";

	public static final String PREF_SYNC_URL = "prefVaultURL";

	public static final String PREF_USE_SITE_LIST = "prefUseSiteList";

	public static final long WATCH_DOG_PERIOD = 180000L;

	public static List<String> permItems;
	
	public static boolean notNeedToCheckNetwork = false;

	private static final String FLAVORED_PACKAGE_NAME="com.ralrador.android.appnucleus";
	
	public static String packageName = "";
	
	public static boolean serviceSchedulerRunning = false;

	/**
	 * Maps numeric element type codes 0 to 5 to their names; it is filled by the static block and
	 * refilled by initLocal.
	 */
	public static Map<Integer, String> elementTypeMap = new HashMap<Integer, String>();
	
	static
	{
		initElementTypeMap();
	}

	/**
	 * The index is 1-based into the url-record elements of the raw config resource, so index 2
	 * reads the second record's "ps" and "sync" attributes. An index of 0 or less does nothing.
	 */
	public static void setUrlByIndex(Context context, int index)
	{
		if (index > 0)
		{
			Resources res = context.getResources();
			InputStream is = res
					.openRawResource(getResourceIdByName("raw", "config"));
			NodeList nl = UtilityHelper.getDocument(is)
					.getElementsByTagName("url-record");
			try
			{
				// The stream is closed as soon as the node list has been obtained; the records are
				// read afterwards from the parsed document.
				is.close();
			}
			catch (IOException e)
			{
				Log.d(GlobalHelper.TAG, e.getMessage());
			}
			// An index past the last record makes item return null, so the current URLs stay
			// unchanged; for example, index 17 with three records.
			Node node = nl.item(index - 1);
			if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element) node;
				setPROV_URL(element.getAttribute("ps"));
				setSYNC_URL(element.getAttribute("sync"));
				PROV_IMAGE_URL = getPROV_URL() + "mupdate/";
				SYNC_TEXT_FILE_URL = getSYNC_URL() + "mupdate/";
			}
		}
	}
	
	/**
	 * All or nothing: if either URL is null or empty, neither URL is changed.
	 */
	public static void setUrls(Context context, String provUrl, String syncUrl)
	{
		if (provUrl != null && !provUrl.equals("") && syncUrl != null && !syncUrl.equals(""))
		{
			setPROV_URL(provUrl);
			setSYNC_URL(syncUrl);
			PROV_IMAGE_URL = getPROV_URL() + "mupdate/";
			SYNC_TEXT_FILE_URL = getSYNC_URL() + "mupdate/";
		}
	}

	
	
	/**
	 * Reads the first default_prov_url and default_vault_url elements independently, so a missing
	 * element leaves only that URL as it was. The derived image and text-file URLs are refreshed
	 * alongside each one.
	 */
	public static void initDefaultUrl(Resources res)
	{
		InputStream is = res
				.openRawResource(getResourceIdByName("raw", "config"));
		Document doc = UtilityHelper.getDocument(is);
		NodeList nl = doc.getElementsByTagName("default_prov_url");
		Node node = nl.item(0);
		if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
		{
			Element element = (Element) node;
			setPROV_URL(Xml.getText(element));
			PROV_IMAGE_URL = getPROV_URL() + "mupdate/";
		}
		nl = doc.getElementsByTagName("default_vault_url");
		node = nl.item(0);
		if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
		{
			Element element = (Element) node;
			setSYNC_URL(Xml.getText(element));
			SYNC_TEXT_FILE_URL = getSYNC_URL() + "mupdate/";
		}
	    // The stream is closed only after both lookups, since the same document serves both tags.
	    try
        {
            is.close();
        }
        catch (IOException e)
        {
            Log.d(GlobalHelper.TAG, e.getMessage());
        }
	}

	/**
	 * Clears before filling, so running it again from initLocal rebuilds the same six entries.
	 */
	private static void initElementTypeMap(){
		elementTypeMap.clear();
		elementTypeMap.put(0, "simple");
		elementTypeMap.put(1, "sequence");
		elementTypeMap.put(2, "choice");
		elementTypeMap.put(3, "set");
		elementTypeMap.put(4, "multi-choice");
		elementTypeMap.put(5, "link");
	}

	public static Context getApplicationContext()
	{
		return applicationContext;
	}

	/**
	 * Sets the context only the first time; initLocal bypasses this and overwrites it on every
	 * call.
	 */
	public static void setApplicationContext(Context pContext)
	{
		if (applicationContext == null)
		{
			applicationContext = pContext;
		}
	}
	
	/**
	 * Rebuilds the static state for a context and may run again. It overwrites the context,
	 * recomputes the package name, version, wallet flag, URLs, screen size, caches and PIN limits,
	 * and restarts the connection-check thread.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void initLocal(Context pContext)
	{
		metaInfoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		initElementTypeMap();
		// Must be set before initConfig and loadAndSetupProvURLs, since getResourceIdByName reads
		// the package name from this context.
		applicationContext = pContext;
		Resources res = pContext.getResources();
		GlobalHelper tdp = new GlobalHelper();

		// package of this class, without a ".business.helper" sub-package
		packageName = tdp.getClass().getPackage().getName();

		// When the class sits in a ".business.helper" sub-package, that suffix is removed so
		// packageName names the base package.
		if(packageName.contains(".business.helper"))
		{
			packageName = packageName.replace(".business.helper", "");

		}
		
		AppInfoHelper.setAppVersion(res);
		AppInfoHelper.APP_NAME = AppInfoHelper.getAppName(pContext);

		initConfig(res);

		// A null activation code makes the URL choice depend only on saved preferences and the raw
		// config.
		loadAndSetupProvURLs(pContext, null);

		ErrorHelper.init(pContext);
		Display display = ((WindowManager) pContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		int rotation = display.getOrientation();
		// With any nonzero rotation the reported width and height are swapped, so a display
		// reporting 1920x1080 at rotation 1 is stored as screenWidth 1080 and screenHeight 1920.
		screenWidth = rotation == 0 ? width : height;
		screenHeight = rotation == 0 ? height : width;

		CachedDataHelper.init();
		CachedDataHelper.init_image_size_tab();

		// The schedule manager is created only when notifications are enabled and none exists yet,
		// so repeated init keeps the first manager.
		if (ConfigHelper.isNotificationEnabled() && getVaultScheduleManager() == null) {
		    setVaultScheduleManager(new VaultScheduleManager(pContext));
		}
		// Parse or lookup failures are swallowed. If the minimum parses but the maximum fails,
		// only MIN_PIN_LEN changes and MAX_PIN_LEN keeps its previous value.
		try {
	        String minPinLen = res.getString(getResourceIdByName("string", "pin_length_min"));
	        MIN_PIN_LEN = Integer.parseInt(minPinLen);
	        MAX_PIN_LEN = Integer.parseInt(res.getString(getResourceIdByName("string", "pin_length_max")));
		} catch (Exception e) {
		    
		}
        // A still-running checker is stopped before a new one starts, so repeated initLocal calls
        // keep one checker thread; errors from stopping are ignored.
        if (mConnCheckThread != null && mConnCheckThread.isAlive()) {
            try {
                mConnCheckThread.stopThread();
            } catch (Throwable e) {
                
            }
        }
        mConnCheckThread = new VaultConnCheckThread();
        mConnCheckThread.start();
        
    }
	
	/**
	 * Selects the server URLs. With an activation code, an odd length selects the site list and
	 * its first character gives the server index. Without a code, the saved site-list flag
	 * decides. Without the site list, the saved URLs are used only when the prefProvURLsSet flag
	 * is true; otherwise the raw config defaults apply.
	 */
	public static void loadAndSetupProvURLs(Context pContext, String pActivationCode)
	{
		boolean useSiteList;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(pContext);
		boolean provURLsSetInPrefs = sharedPrefs.getBoolean(PREF_PROV_URLS_SET, false);
		
		if (pActivationCode != null) {
        	// an activation code of odd length selects the site list;
        	// its first digit is then the server index
        	if(pActivationCode.length() % 2 == 1) {
        		useSiteList = true;
        	} else {
        		useSiteList = false;
        	}
        } else {
        	useSiteList = sharedPrefs.getBoolean(PREF_USE_SITE_LIST, false);
        } 
        if (useSiteList) {
        	DBHelper dbh = new DBHelper(pContext);
	        int serverIndex;
	        if(pActivationCode != null) {
	        	// Character arithmetic: "3A9F1" has odd length 5, so the index is 3 and the third
	        	// url-record is chosen. A non-digit first character gives a value outside 0 to 9,
	        	// such as 17 for 'A'.
	        	serverIndex = pActivationCode.charAt(0) - '0';
	        	// The index is saved so later calls without a code read it back from the database.
	        	dbh.setServerIndex(serverIndex);
	        } else {
	        	serverIndex = dbh.getServerIndex();
	        }
 	        dbh.close();	        
	        
        	// if serverIndex > 0, then set provisioning and sync urls, else initialize as usual
	        if(serverIndex > 0) {
	        	setUrlByIndex(pContext, serverIndex);
	        	// Only a positive index marks the site list as in use; this method never clears
	        	// the flag.
	        	SharedPreferences.Editor editor = sharedPrefs.edit();
	        	editor.putBoolean(PREF_USE_SITE_LIST, true);
	            editor.apply();
	        } else {
	        	Resources res = pContext.getResources();
	            initDefaultUrl(res);
	        }
        } else {
        	// setUrls ignores the pair unless both saved values are non-empty, so a half-saved
        	// pair keeps the current URLs.
        	if (provURLsSetInPrefs) {
	            String provUrl = sharedPrefs.getString(PREF_PROVISIONING_URL, null);
	            String syncUrl = sharedPrefs.getString(PREF_SYNC_URL, null);
	            setUrls(pContext, provUrl, syncUrl);
	        } else {
	            Resources res = pContext.getResources();
	            initDefaultUrl(res);
	        }
        }
	}

	/**
	 * Uses the stored application context, so it relies on that context having been set first.
	 */
	public static void initVaultAlert() {
	    if (getVaultScheduleManager() == null) {
        setVaultScheduleManager(new VaultScheduleManager(applicationContext));
	    }
	};

	public static void setVaultScheduleManager(VaultScheduleManager pVaultScheduleManager)
	{
		mVaultAlert = pVaultScheduleManager;
	}

	public static VaultScheduleManager getVaultScheduleManager()
	{
		return mVaultAlert;
	}

	/**
	 * Returns null instead of throwing when the drawable cannot be loaded, such as for an unknown
	 * id.
	 */
	public static Drawable getSafeImage(Resources resContext, int pResId)
	{
		Drawable result = null;
		try
		{
			result = resContext.getDrawable(pResId);
		}
		catch (Exception e)
		{

		}
		return result;
	}

	/**
	 * Stores the given list itself, so later changes to that list are also seen through cards.
	 */
	public static void deepCopy(List<Card> pCards)
	{
		cards = pCards;

	}

	/**
	 * Parses a JSON object of string pairs; malformed JSON yields null rather than an exception,
	 * which callers must check.
	 */
	public static Map<String, String> getMapFromMetaInfo(String metaStr)
	{
		Map<String, String> map = null;
		try
		{
			Type jsonType = new TypeToken<Map<String, String>>()
			{
			}.getType();
			map = gson.fromJson(metaStr, jsonType);
		}
		catch (JsonSyntaxException jse)
		{
		}
		return map;
	}
	
	/**
	 * Splits on ";" then "=", trimming both parts. "a=1; b = 2;c;x=y=z;k=" gives {a=1, b=2}: "c"
	 * has no "=", "x=y=z" has three parts, and "k=" loses its empty trailing part, so all three
	 * are dropped. A null input throws.
	 */
	public static Map<String, String> getMapFromSemicolonSeparatedMetaInfo(String metaStr)
	{
		String[] fields = metaStr.split(";");
		HashMap<String, String> params = new HashMap<String, String>();
		for( int i = 0; i < fields.length; ++i ) {
			String[] keyValuePair = fields[i].split("=");
			// check that the keyValue has the right length
			if (2 == keyValuePair.length) {
				params.put(keyValuePair[0].trim(), keyValuePair[1].trim());
			}
		}		
		return params;
	}

	/**
	 * Joins entries as key=value with ";" and no trailing separator; the order follows the map's
	 * iterator, and a null map gives "".
	 */
	public static String getSemicolonSeparatedMetaInfoStringFromMap(Map<String, String> map)
	{
		StringBuffer buf = new StringBuffer();
		if( null != map ) {
			Set<Entry<String,String>> setOfEntries = map.entrySet();
	    	Iterator<Entry<String,String>> i = setOfEntries.iterator();
	    	while (i.hasNext()) {
	    		Map.Entry<String, String> entry = i.next();
	    		buf.append(entry.getKey() + "=" + entry.getValue());
				if( i.hasNext() ) {
					buf.append(";");
				}
	    	}
		}		
    	return buf.toString();
	}
	
	public static String getMetaInfoStringFromMap(Map<String, String> map)
	{
		return gson.toJson(map);
	}
	
	
	/**
	 * Splits on commas without trimming and collapses duplicates, so "a,b,a" gives {a, b}; an
	 * empty string gives a set holding one empty string.
	 */
	public static Set<String> getParameterSetFromValueString(String str) {
		return new HashSet<String>(Arrays.asList(str.split(",")));
	}
	
	
	/**
	 * Joins with commas in the set's iteration order, which for a HashSet can differ from the
	 * order the values were added; an empty set gives "".
	 */
	public static String getValueStringFromSet(Set<String> set) {
		StringBuffer buf = new StringBuffer();
    	Iterator<String> i = set.iterator();
    	while (i.hasNext()) {
    		buf.append(i.next());
			if( i.hasNext() ) {
				buf.append(",");
			}
    	}
    	return buf.toString();
	}
	
	// returns the supplied metaInfo object with "file" value augumented with the fileName
	public static Map<String, String> addFileNameToMetaInfo(Map<String, String> metaInfo, String filePath) {
		// The given map is changed in place and returned. A path already listed leaves the map
		// untouched; otherwise the "file" value is rebuilt, so "a,b" plus "c" holds a, b and c, in
		// whatever order the set yields.
		Map<String, String> params = metaInfo;
		Set<String> fileNames;
		if (null != params.get("file")) {
			fileNames = getParameterSetFromValueString(params.get("file"));
		} else {
			fileNames = new HashSet<String>();
		}
		if (!fileNames.contains(filePath)) {
			fileNames.add(filePath);
			params.put("file", getValueStringFromSet(fileNames));
		} 
		return params;
	}
	
	
	
	/**
	 * Returns a new set; changing it does not touch the map until updateFileNamesInMetaInfo writes
	 * it back.
	 */
	public static Set<String> getFileNameSetFromMetaInfo(Map<String, String> metaInfo) {
		Map<String, String> params = metaInfo;
		Set<String> fileNames;
		if (null != params.get("file")) {
			fileNames = getParameterSetFromValueString(params.get("file"));
		} else {
			fileNames = new HashSet<String>();
		}
		return fileNames;
	}
	
	
	// returns the supplied metaInfo object updated with supplied fileNames
	public static Map<String, String> updateFileNamesInMetaInfo(Map<String, String> metaInfo, Set<String> fileNames) {		
		// A null or empty set removes the "file" key rather than storing an empty string; the map
		// is changed in place.
		Map<String, String> params = metaInfo;
		if (null != fileNames && fileNames.size() != 0) {
			String fileNamesStr = getValueStringFromSet(fileNames);
		    params.put("file", fileNamesStr);
		} else {
			if (null != params.get("file")) {
				params.remove("file");
			}
		}
		return params;
	}
	
	
	
	// returns the set of resource IDs from the meta-info map
	public static Set<String> getResourceIDSetFromMetaInfo(Map<String, String> metaInfo) {
		// Same comma-separated form as "file", stored under "_rsc".
		Map<String, String> params = metaInfo;
		Set<String> resourceIds;
		String value = params.get("_rsc");
		if (null != value) {
			resourceIds = getParameterSetFromValueString(value);
		} else {
			resourceIds = new HashSet<String>();
		}
		return resourceIds;
	}
	
	
	
	// returns the supplied metaInfo object updated with supplied resource IDs
	public static Map<String, String> updateResourceIDsInMetaInfo(Map<String, String> metaInfo, Set<String> resourceIds) {
		// Mirrors updateFileNamesInMetaInfo for "_rsc": a null or empty set removes the key.
		Map<String, String> params = metaInfo;
		if (null != resourceIds && resourceIds.size() != 0) {
			String resourceIdsStr = getValueStringFromSet(resourceIds);
		    params.put("_rsc", resourceIdsStr);
		} else {
			if (null != params.get("_rsc")) {
				params.remove("_rsc");
			}
		}
		return params;
	}
	
	
	
	
	// returns the set of resource UIDs from meta-info string
	public static Set<String> getResourceUIDSetFromMetaInfoString(String metaStr) {
	    // Works on the JSON form instead of a map. Unparseable JSON, or JSON without "ruid", gives
	    // an empty set.
	    Map<String, String> params = getMapFromMetaInfo(metaStr);
	    String value = (null != params) ? params.get("ruid") : null;
		Set<String> resourceIds;
		if (null != value) {
			resourceIds = getParameterSetFromValueString(value);
		} else {
			resourceIds = new HashSet<String>();
		}
		return resourceIds;
	}
	
	// returns the supplied meta-info string updated with supplied resource UIDs
	public static String updateResourceUIDsInMetaInfoString(String metaStr, Set<String> resourceIds) {
		// A string that does not parse as JSON is replaced by a fresh map, so the result holds
		// only "ruid", if anything.
		Map<String, String> params = getMapFromMetaInfo(metaStr);
		if (null == params) {
			params = new HashMap<String, String>();
		}
		if (null != resourceIds && resourceIds.size() != 0) {
			String resourceIdsStr = getValueStringFromSet(resourceIds);
		    params.put("ruid", resourceIdsStr);
		} else {
			if (null != params.get("ruid")) {
				params.remove("ruid");
			}
		}
		return getMetaInfoStringFromMap(params);
	}

	
	
	
	// given an existing metaInfo object and a file name to file UID map, augument existing 
	// metaInfo with the file UID mapping
	public static Map<String, String> updateFileMappingInMetaInfo(Map<String, String> metaInfo, Map<String, String> fileMap) {
		// Entries from fileMap overwrite existing keys with the same name, including "file" or
		// "_rsc".
		Map<String, String> params = metaInfo;
	    // merge the file map to the given input map
		params.putAll(fileMap);
		return params;
	}
	
	public static String getMimeType(String url) {
		String type = null;
		// All whitespace is removed before taking the extension, so "my file.pdf" is looked up as
		// "myfile.pdf"; the result is null when no type is known for the extension.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url.replaceAll("\\s+",""));
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}
	
	// text parsing here assumes key value pairs are 
	// on a new line and built as "<key>=<value>"
	public static Map<String, String> getMapFromServerResponse(String metaStr)
	{
		// Splits lines on "\n" only and does not trim, so with "\r\n" endings each value keeps a
		// trailing "\r". "status=ok\ncount=3" gives {status=ok, count=3}, while a line such as
		// "a=b=c" is dropped.
		String[] keyValueStrings = metaStr.split("\n");
		HashMap<String, String> params = new HashMap<String, String>();
		for( int i = 0; i < keyValueStrings.length; ++i ) {
			String[] keyValuePair = keyValueStrings[i].split("=");
			// check that the keyValue has the right length
			if (2 == keyValuePair.length) {
				params.put(keyValuePair[0], keyValuePair[1]);
			}
		}		
		return params;
	}

	/**
	 * Formats as versionName-versionCode, for example "2.1-42", and gives "" when the package
	 * cannot be found; the application context must already be set.
	 */
	public static String getApplicationVersion() {
		String versionString = "";
		try {
			PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
			versionString = pInfo.versionName + "-" + pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionString;
	}
	
	public static int getResourceIdByName(String className, String name)
	{
		return getResourceIdByName(applicationContext.getPackageName(), className, name);
	}

	/**
	 * Finds a generated resource id by reflection, such as class "string" and name "has_wallet".
	 * It reads the static int field of the matching nested class in the package's R class. Every
	 * caught failure, and a missing nested class, returns 0.
	 */
	public static int getResourceIdByName(String packageName, String className, String name)
	{
		int id = 0;
		try {
		    Class rClass;
		    try {
		        // When the package has no R class, the fixed flavored package's R class is tried
		        // instead; if that one is missing too, the outer catch returns 0.
		        rClass = Class.forName(packageName + ".R");
		    } catch (ClassNotFoundException e) {
		        rClass = Class.forName("com.ralrador.android.appnucleus" + ".R");
		    }
			Class[] classes = rClass.getClasses();
			Class desireClass = null;
			for (int i = 0; i < classes.length; i++) 
			{
				// Nested class names have the form "pkg.R$string", so the part after "$" is
				// compared with className.
				String fieldClassName = classes[i].getName().split("\\$")[1];
				if (fieldClassName.equals(className))
				{
					desireClass = classes[i];
					break;
				}
			}
			if (null != desireClass)
			{
	     		 id = desireClass.getField(name).getInt(desireClass);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Like getResourceIdByName but for array fields. It returns null when the class or field is
	 * missing, when the field is not an array, or when the array is neither int[] nor Integer[].
	 */
	public static int[] getResourceIdByNameAsArray(String packageName, String className, String name)
	{
		int[] id = null;
		try {
		    Class rClass;
            try {
                rClass = Class.forName(packageName + ".R");
            } catch (ClassNotFoundException e) {
                rClass = Class.forName("com.ralrador.android.appnucleus" + ".R");
            }
			Class[] classes = rClass.getClasses();
			Class desireClass = null;
			for (int i = 0; i < classes.length; i++) 
			{
				String fieldClassName = classes[i].getName().split("\\$")[1];
				if (fieldClassName.equals(className))
				{
					desireClass = classes[i];
					break;
				}
			}
			if (null != desireClass && desireClass.getField(name).getType().isArray())
			{
				Field field = desireClass.getField(name);
				Object object = field.get(desireClass);
				if (object instanceof int[])
				{
					int[] intArray = (int[]) object;
					id = intArray;
				}
				else if (object instanceof Integer[])
				{
					Integer[] integerArray = (Integer[]) object;
					id = IntegerToPrimitive(integerArray);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Decodes each value from Base64 into a new map with the same keys; the bytes become text with
	 * the platform default charset.
	 */
	public static Map<String, String> getDecodedAttachments(Map<String, String> base64EncodedMap) {
		Map<String, String> attachments = new HashMap<String, String>();
		Set<Entry<String,String>> setOfEntries = base64EncodedMap.entrySet();
    	Iterator<Entry<String,String>> i = setOfEntries.iterator();
    	while (i.hasNext()) {
    		Map.Entry<String, String> me = i.next();
    		attachments.put(me.getKey(), new String(Base64.decode(me.getValue().getBytes())));
    	}
		return attachments;
	}
	
	public static Integer[] IntToObject(int[] num)
	{
	    Integer[] newNum = new Integer[num.length];

	    for (int i = 0; i < num.length; i++)
	        newNum[i] = Integer.valueOf(num[i]); 
	    return newNum;      
	}
	
	/**
	 * A null element fails with a NullPointerException when it is unboxed.
	 */
	public static int[] IntegerToPrimitive(Integer[] num)
	{
	    int[] newNum = new int[num.length];

	    for (int i = 0; i < num.length; i++)
	        newNum[i] = Integer.valueOf(num[i]); 
	    return newNum;      
	}

	/**
	 * The activity class getters return null until the matching setter has been called.
	 */
	public static Class<?> getMainActivityClass()
	{
		return mainActivityClass;
	}

	public static void setMainActivityClass(Class<?> aMainActivityClass)
	{
		mainActivityClass = aMainActivityClass;
	}

	public static Class<?> getOtpActivityClass()
	{
		return otpActivityClass;
	}

	public static void setOtpActivityClass(Class<?> aOtpActivityClass)
	{
		otpActivityClass = aOtpActivityClass;
	}

	public static Class<?> getAboutActivityClass()
	{
		return aboutActivityClass;
	}

	public static void setAboutActivityClass(Class<?> aAboutActivityClass)
	{
		aboutActivityClass = aAboutActivityClass;
	}

	public static Class<?> getDashboardActivityClass()
	{
		return dashboardActivityClass;
	}

	public static void setDashboardActivityClass(Class<?> aDashboardActivityClass)
	{
		dashboardActivityClass = aDashboardActivityClass;
	}

	public static Class<?> getAlertDetailActivityClass()
	{
		return alertDetailActivityClass;
	}

	public static void setAlertDetailActivityClass(Class<?> aAlertDetailActivityClass)
	{
		alertDetailActivityClass = aAlertDetailActivityClass;
	}

	/**
	 * Only the first call builds the client and configuration and runs initLocal. The client is
	 * set before initLocal so URL changes made there are also stored in it. Every call refreshes
	 * the client's context.
	 */
	public static void initVaultApi(Context pContext) {
		if (getVaultClient() == null) 
		{
			VaultClient vaultApi = VaultClient.getSingleton(pContext);
			setVaultClient(vaultApi);
			Configuration config = Configuration.getInstance(pContext);
			setConfiguration(config);
			initLocal(pContext);
		}
		getVaultClient().refreshContext(pContext);
	}
	
	/**
	 * Returns true when the token store is not ready, meaning registration is needed, and false
	 * when it is ready.
	 */
	public static boolean initApplication(Context pContext) {
        boolean needRegister = true;
        initVaultApi(pContext);
        // The scheduler service is started on each call while the flag is false; nothing in this
        // method sets the flag.
        if (!serviceSchedulerRunning) {
            Intent schedulerIntent = new Intent("com.ralrador.android.appnucleus.SchedulerService");
            schedulerIntent.setClass(pContext, SchedulerService.class);
            pContext.startService(schedulerIntent);
        }
        RegistrationWorkflow registrationWorkflow = new RegistrationWorkflow(pContext);
        try
        {
            // A DvException from the registration workflow is swallowed, so the token store status
            // below is checked whether or not the workflow completed.
            registrationWorkflow.proceedComplete();
            
        }
        catch (DvException e)
        {
        }
        VaultClient client = getVaultClient();
        TokenStoreStatus status = client.getTokenStoreStatus();
        // With a wallet configured, a store that is not ready causes the wallet store and database
        // to be deleted before registration is requested.
        if (!status.isReady()) {
        	if(hasWallet) {
        		VaultClient.deleteWalletStore(pContext);
        		DBHelper.deleteDatabase(pContext);
        	}
		} else {
		    password_is_first_time = true;
            needRegister = false;
		}
        return needRegister;
	}
	

	
}
