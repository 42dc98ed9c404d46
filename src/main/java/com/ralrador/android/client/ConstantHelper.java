/*
 * Shared compile-time constants for the client, grouped into nested holder classes: a server host
 * name and platform tag, percent-delimited replacement tokens, integer ids for dialogs, menus and
 * statuses, and string keys for extras, metadata, upload responses, categories, frequencies and
 * theme properties. None of the classes has behavior or state. Every member is a public static
 * final primitive or String, so its value is inlined into the classes that use it at compile time,
 * and a changed value only takes effect in classes that are recompiled.
 */
package com.ralrador.android.client;

public class ConstantHelper {
	public static final String SERVER = "server.example";
	
	/**
	 * Each token is a distinct percent-delimited marker and none is a substring of another, so
	 * replacing one marker in a string leaves the other three intact.
	 */
	public static final String OTP_URL_REPLACE						= "%replace-otp%";
	public static final String PLATFORM_URL_REPLACE 				= "%replace-platformtype%";
	public static final String TIMESTAMP_URL_REPLACE 				= "%replace-timestamp%";
	public static final String TOKENID_URL_REPLACE					= "%replace-tokenid%";
	public static final String INFO_PAGE_FILE_NAME					= "data/data/com.ralrador.android.appnucleus/care4today.html";
	public static final String PLATFORM 							="ANDROID";
	
	/**
	 * Dialog ids run from 0 to 18 with no gaps or repeats; a new dialog needs an unused value,
	 * since two dialogs sharing an id cannot be told apart by code that dispatches on the int.
	 */
	public static class DIALOG {
		public final static int ID_DLG_PROGRESS = 0;
		public final static int ID_DLG_DEL_PROMPT = 1;
		public final static int ID_DLG_CONFIRM = 2;
		public final static int ID_DLG_ENTRY = 3;
		public final static int ID_DLG_DEL_ALERT = 4;
		public final static int ID_DLG_SYNC_PROMPT = 5;
		public final static int ID_DLG_SYNC_CONFIRM = 6;
		public final static int ID_DLG_ALERT = 7;
		public final static int ID_DLG_SINGLE_CHOICE = 8;
		public final static int ID_DLG_HELP = 9;
		public final static int ID_DLG_SCHEDULER = 10;
		public final static int ID_DLG_DATE_PICKER = 11;
		public final static int ID_DLG_TIME_PICKER = 12;
		public final static int ID_DLG_SAVE_PROMPT = 13;
		public final static int ID_DLG_SELECT_PROTO = 14;
		public final static int ID_DLG_NETWORK_INDICATOR = 15;
		public final static int ID_DLG_SIGN_WITH_GOOGLE_ACCOUNT = 16;
		public final static int ID_DLG_MESSAGE = 17;
		public final static int ID_DLG_QUIT_PROMPT = 18;
	}
	
	/**
	 * Menu ids are not declared in numeric order: 1 to 8 and 10 to 25 are each taken exactly once
	 * and 9 is unused. Check the whole class before adding an id, because a repeat would make two
	 * items indistinguishable to code that switches on the id.
	 */
	public static class MENU {
		/**
		 * MENU_FAX, MENU_SMS and MENU_EMAIL (1, 2, 3) carry the same numbers as the fax, SMS and
		 * email codes in Constants.Delivery, so either set of names yields the same int.
		 */
		public final static int MENU_FAX = 1;	
		public final static int MENU_SMS = 2;
		public final static int MENU_EMAIL = 3;	
		public final static int MENU_MAIN = 4;
		public final static int MENU_SYNC_TOKEN = 5;
		public final static int MENU_SYNC_WALLET = 6;	
		public final static int MENU_CHANGE_PIN = 7;
		public final static int MENU_ABOUT = 8;
		public final static int MENU_ADD_CARD = 15;
		public final static int MENU_SUBMIT = 16;
		public final static int MENU_DETAILS = 17;
		public final static int MENU_HELP = 18;
		public final static int MENU_TODAY = 19;	
		public final static int MENU_ACCEPT = 20;	
		public final static int MENU_EXIT = 21;	
		public final static int MENU_CALENDAR = 22;	
		public final static int MENU_SETTINGS = 23;	
		public final static int MENU_RESPOND = 24;	
		public final static int MENU_FORWARD = 25;	
		public final static int MENU_MORE_INFO = 14;
		
		public final static int MENU_ADD_GUEST = 12;
		public final static int MENU_REDO = 13;
		public final static int MENU_EDIT = 11;
		public final static int MENU_DELETE = 10;
	}
	
	/**
	 * Keys are plain strings, several of them containing spaces; a value stored under one key is
	 * found only by exactly the same string, including case and spacing.
	 */
	public static class KEY {
		public final static String KEY_WAIT_TYPE = "type";		
		public final static String KEY_CAT_UID = "category";		
		public final static String KEY_CARD_UID = "card uid";
		public final static String KEY_CARD = "card";
		public final static String KEY_LINK_CATEGORY = "link category uid";
		public final static String KEY_LINK_CARD = "link card uid";		
		public final static String KEY_ELEMENT_UID = "element uid";
		public final static String KEY_TITLE = "title";
		public final static String KEY_IS_FORWARD = "message forward";
		public final static String KEY_IS_REPLY = "message reply";
		public final static String KEY_ITEM_DATA = "data";
		public final static String KEY_DELIVERY = "delivery";		
		public final static String KEY_IS_LICENSE_AGREEMENT = "license agreement";
		public final static String KEY_HAS_PARENT = "has parent";		
		public final static String KEY_APPOINTMENT_DATE = "appointment date";
		public final static String KEY_HAS_EXPANDER = "has expander";
		public final static String KEY_CREATING_CARD = "creating card";
		public final static String KEY_SINGLE_ITEM = "single item";
		public final static String KEY_PROTO_ID = "prototype";
		public final static String KEY_NEW_GUEST = "new guest";
		public final static String KEY_GUEST_TYPE = "guest type";
		public final static String KEY_GUEST_NAME = "guest name";
		public final static String KEY_USER_NAME = "user name";
		public final static String KEY_USER_ID = "user id";
		public final static String KEY_IS_APPT_DETAIL = "appt detail";
		public final static String KEY_REDO = "is redo";
		public final static String KEY_SHOW_PROTO = "show proto";
		public final static String KEY_PROTO_NAME = "prototype name";
		public final static String KEY_ACTIVATION_CODE = "activation code";
		
		/**
		 * These give a boolean a fixed lowercase text form, the same text that
		 * String.valueOf(boolean) produces.
		 */
		public final static String BOOL_TRUE = "true";
		public final static String BOOL_FALSE = "false";
	}
	
	public static class METAINFO_KEY {
		/**
		 * RESOURCE_UID_LIST has the same text as UPLOAD_RESPONSE_KEY.RUID ("ruid"), so the two
		 * keys are equal as strings.
		 */
		public final static String RESOURCE_UID_LIST = "ruid";
		public final static String RESOURCE_ID_LIST = "_rsc";
		public final static String UPLOAD_FILE_LIST = "file";
		/**
		 * With these delimiters, a string such as ruid=a,b;file=c splits on ';' into two
		 * parameters, each parameter splits on '=' into a key and a value list, and ruid's list
		 * splits on ',' into a and b.
		 */
		public final static String PARAMETER_DELIMITER = ";";
		public final static String VALUE_DELIMITER = ",";
		public final static String KEY_VALUE_DELIMITER = "=";
	}
		
	public static class UPLOAD_RESPONSE_KEY {
		public final static String RUID = "ruid";
		/**
		 * SHA2 is the only upper-case key in this group; an exact string comparison will not match
		 * sha2.
		 */
		public final static String SHA2 = "SHA2";
		public final static String LASTUPDATE = "last-update";
		public final static String RID = "rid";
	}
	
	public static class CATEGORY {
		public final static String CATEGORY_NAME_ALERTS = "Alerts";
		public final static String CATEGORY_NAME_APPOINTMENTS = "Appointments";			
	}
	
	/**
	 * Frequency names are capitalized words, with BiWeekly in camel case; an exact comparison will
	 * not match Biweekly or daily.
	 */
	public static class FREQUENCY {
		public final static String FREQUENCY_ONCE = "Once";
		public final static String FREQUENCY_HOURLY = "Hourly";
		public final static String FREQUENCY_DAILY = "Daily";
		public final static String FREQUENCY_WEEKLY = "Weekly";
		public final static String FREQUENCY_BIWEEKLY = "BiWeekly";
		public final static String FREQUENCY_MONTHLY = "Monthly";
		public final static String FREQUENCY_QUARTERLY = "Quarterly";			
		public final static String FREQUENCY_ANNUALLY = "Annually";			
	}
	
	/**
	 * The three status groups reuse 0, 1 and 2, so a status int means nothing until it is known
	 * whether it belongs to a medication, a refill or an appointment; for example, 1 is taken,
	 * refilled and attended at once.
	 */
	public static class STATUS {
		public static final int STATUS_MED_NOT_TAKEN = 0; // Medication
		public static final int STATUS_MED_TAKEN = 1;
		public static final int STATUS_MED_SKIPPED = 2;

		public static final int STATUS_REFILL_NOT_REFILLED = 0; // Refill
		public static final int STATUS_REFILL_REFILLED = 1;

		public static final int STATUS_APPT_BOOKED = 0; // Appointment 
		public static final int STATUS_APPT_ATTENDED = 1; 
		public static final int STATUS_APPT_MISSED = 2;
		public static final int STATUS_APPT_CANCELLED = 3;			
	}		
	
	/**
	 * Property names are dotted lowercase strings. Orientation variants prepend "portrait." or
	 * "landscape." to the base name, so background.image becomes portrait.background.image and
	 * landscape.background.image, and the login and about images follow the same rule.
	 */
	public static class PNAME {
		public final static String PNAME_LOGIN_BG_IMG = "login.background.image";
		public final static String PNAME_LOGIN_BG_IMG_PORTRAIT = "portrait.login.background.image";
		public final static String PNAME_LOGIN_BG_IMG_LANDSCAPE = "landscape.login.background.image";
		public final static String PNAME_HDR_BAR_TXT_COLOR = "text.on.header.bar.image.color";
		public final static String PNAME_MENU_BAR_HL_IMG = "menu.bar.highlight.image";
		public final static String PNAME_DEFAULT_BKGND_IMG_FORMAT = "default.background.image.format";
		public final static String PNAME_HDR_BAR_IMG = "header.bar.image";
		public final static String PNAME_BG_IMG = "background.image";
		public final static String PNAME_BG_IMG_PORTRAIT = "portrait.background.image";
		public final static String PNAME_BG_IMG_LANDSCAPE = "landscape.background.image";
		public final static String PNAME_ABOUT_BG_IMG = "about.background.image";
		public final static String PNAME_ABOUT_BG_IMG_PORTRAIT = "portrait.about.background.image";
		public final static String PNAME_ABOUT_BG_IMG_LANDSCAPE = "landscape.about.background.image";
		
		public final static String PNAME_TXT_FIELDNAME_COLOR = "text.fieldname.color";
		/**
		 * PNAME_TXT_FIELDNAME_COLOR_ANDROID holds the same string as PNAME_TXT_FIELDNAME_COLOR, so
		 * both names look up the same property.
		 */
		public final static String PNAME_TXT_FIELDNAME_COLOR_ANDROID = "text.fieldname.color";
		public final static String PNAME_TXT_ON_BGIMG_COLOR = "text.on.backgroundimage.color";
		public final static String PNAME_TXT_ON_BGIMG_HLCOLOR = "text.on.backgroundimage.highlight.color";
		public final static String PNAME_BG_COLOR = "background.color";

		public final static String PNAME_PROG_BAR_IMG = "otp.progressbar.image";
		public final static String PNAME_PROG_BAR_BKG_IMG = "otp.progressbar.bkg.image";
		public final static String PNAME_OTP_ICON = "otp.icon";
		public final static String PNAME_CARD_NICKNAME_PATTERN = "card.nickname.pattern";
		public final static String PNAME_CHANGE_PIN_ICON = "changepin.icon";
		public final static String PNAME_INFO_PAGE_URL = "info.page.url";
		public final static String PNAME_DEP_ICON = "otheraccounts.icon";
		public final static String PNAME_GUEST_ICON = "guestuser.icon";
		public final static String PNAME_GUEST_ADD_ICON = "guestuser.add.icon";
		public final static String PNAME_SMS_ICON = "sms.icon";
		public final static String PNAME_EMAIL_ICON = "email.icon";
		public final static String PNAME_CONFIRM_ICON = "confirmation.icon";
		public final static String PNAME_ERR_ICON = "error.icon";
		public final static String PNAME_EXPORT_ICON = "export.icon";
		public final static String PNAME_IMPORT_ICON = "import.icon";
		public final static String PNAME_FAX_ICON = "fax.icon";
		public final static String PNAME_APP_LOGO_IMG = "application.logo.image";
		public final static String PNAME_MSG_UNRD_ICON = "message.unread.icon";
		public final static String PNAME_MSG_RD_ICON = "message.read.icon";
		public final static String PNAME_GUEST_LOGIN_URL_TXT = "guestlogin.url.text";
		public final static String PNAME_SUPPORT_URL_TXT = "support.url.text";
		public final static String PNAME_DEFAULT_DATE_FORMAT_TXT = "default.date.format.text";
		public final static String PNAME_DRUG_LIST_TEXT_FILE_NAME = "drug.list.textfile";
	}
	
}
