/*
 * Further grouped constant sets: push-command codes carried as strings, schedule types with a
 * snooze interval, update kinds, language codes, and integer codes for element, field, info,
 * prototype-value, delivery and guest kinds. Apart from the language-code group, every member is
 * public static final and so a compile-time constant inlined into callers. Values repeat across
 * groups, and ScheduleType holds type and status numbers that overlap, so an int is only
 * meaningful together with the group it came from.
 */
package com.ralrador.android.client;

public class Constants {
	
	/**
	 * Command codes are decimal strings with gaps (1 to 5, 10, 11, 20); they are compared as text,
	 * so "01" or " 1" match no command.
	 */
	public static class PushCommand {
		public final static String COMMAND_SYNC = "1";
		public final static String COMMAND_COUNTER = "2";
		public final static String COMMAND_ICON = "3";
		public final static String COMMAND_WIPE = "4";
		public final static String COMMAND_UNISTALL = "5";
		public final static String COMMAND_URGENT_MESSAGE = "10";
		public final static String COMMAND_CUSTOM_MESSAGE = "11";
		public final static String COMMAND_SOUND = "20";
	}	

	public static class ScheduleType {
		/**
		 * RT and ET are two-letter string codes, separate from the int type codes that follow;
		 * comparisons on them are exact and case-sensitive.
		 */
		public final static String REMINDER_TIME = "RT";
		public final static String EVENT_TIME = "ET";
		/**
		 * 15*60*1000 = 900,000 milliseconds, which is 15 minutes; the product is computed in int
		 * arithmetic and fits well below Integer.MAX_VALUE.
		 */
		public final static int REMIND_ME_LATER_INTERVAL = 15*60*1000;
		/**
		 * Type codes run 0 to 5 with no gaps; 0 is TYPE_REFILL, so a zero-initialized int field
		 * reads as a refill rather than as no type.
		 */
		public static final int TYPE_REFILL = 0;
		public static final int TYPE_APPOINTMENT = 1;
		public static final int TYPE_MEDICATION = 2;
		public static final int TYPE_APPOINTMENT_EVENT = 3;
		public static final int TYPE_REMINDER = 4;
		public static final int TYPE_HTML_APP_NOTIFICATION = 5;
		

		/**
		 * STATUS values 0 and 1 equal TYPE_REFILL and TYPE_APPOINTMENT, so a status and a type
		 * cannot be told apart if they are stored in the same field.
		 */
		public static final int STATUS_NOT_SHOWN = 0;
		public static final int STATUS_SHOWN = 1;		
//String values for the types defined above
		public static final String TYPE_STR_APPT = "ApptAlert";
		/**
		 * No string here matches TYPE_APPOINTMENT_EVENT or TYPE_HTML_APP_NOTIFICATION by name, so
		 * only four of the six numeric types have a text form in this class.
		 */
		public static final String TYPE_STR_MED = "MedAlert";
		public static final String TYPE_STR_REM = "RemAlert";
		public static final String TYPE_STR_REFILL = "RefillAlert";
	}
	
	/**
	 * Update kinds start at 1, so a zero int equals none of them.
	 */
	public static class UpdateType {
		public final static int TYPE_CRITICAL = 1;
		public final static int TYPE_SCHEDULED = 2;
		public final static int TYPE_REQUIRED = 3;
	}
	
	// ISO639-1 codes
	public static class ISO {
		/**
		 * Unlike every other group, these fields are not final: they are not compile-time
		 * constants, cannot serve as switch case labels, and any code can reassign them at run
		 * time, which changes the value for every reader.
		 */
		public static String ISO6391_SQ = "sq";
		public static String ISO6391_HY = "hy";
		public static String ISO6391_AS = "as";
		public static String ISO6391_AY = "ay";
		public static String ISO6391_AZ = "az";
		public static String ISO6391_BA = "ba";
		public static String ISO6391_EU = "eu";
		public static String ISO6391_BN = "bn";
		public static String ISO6391_DZ = "dz";
		public static String ISO6391_BH = "bh";
		public static String ISO6391_BI = "bi";
		public static String ISO6391_BR = "br";
		public static String ISO6391_BG = "bg";
		public static String ISO6391_MY = "my";
		public static String ISO6391_BE = "be";
		public static String ISO6391_KM = "km";
		public static String ISO6391_CA = "ca";
		public static String ISO6391_ZH = "zh";
		public static String ISO6391_CO = "co";
		public static String ISO6391_HR = "hr";
		public static String ISO6391_CS = "cs";
		public static String ISO6391_DA = "da";
		public static String ISO6391_NL = "nl";
		public static String ISO6391_EN = "en";
		public static String ISO6391_EO = "eo";
		public static String ISO6391_ET = "et";
		public static String ISO6391_FO = "fo";
		public static String ISO6391_FA = "fa";
		public static String ISO6391_FJ = "fj";
		public static String ISO6391_FI = "fi";
		public static String ISO6391_FR = "fr";
		public static String ISO6391_FY = "fy";
		public static String ISO6391_GD = "gd";
		public static String ISO6391_GA = "ga";
		public static String ISO6391_GL = "gl";
		public static String ISO6391_KA = "ka";
		public static String ISO6391_DE = "de";
		public static String ISO6391_EL = "el";
		public static String ISO6391_KL = "kl";
		public static String ISO6391_GN = "gn";
		public static String ISO6391_GU = "gu";
		public static String ISO6391_HA = "ha";
		public static String ISO6391_HE = "he";
		/**
		 * iw, in and ji are the withdrawn ISO 639 codes for Hebrew, Indonesian and Yiddish, which
		 * older java.util.Locale releases report in place of he, id and yi; with both spellings
		 * present, a comparison can match either form.
		 */
		public static String ISO6391_IW = "iw";
		public static String ISO6391_HI = "hi";
		public static String ISO6391_HU = "hu";
		public static String ISO6391_IS = "is";
		public static String ISO6391_ID = "id";
		public static String ISO6391_IN = "in";
		public static String ISO6391_IA = "ia";
		public static String ISO6391_IE = "ie";
		public static String ISO6391_IK = "ik";
		public static String ISO6391_IT = "it";
		public static String ISO6391_IU = "iu";
		public static String ISO6391_JA = "ja";
		public static String ISO6391_JI = "ji";
		public static String ISO6391_JW = "jw";
		public static String ISO6391_KN = "kn";
		public static String ISO6391_KS = "ks";
		public static String ISO6391_KK = "kk";
		public static String ISO6391_RW = "rw";
		public static String ISO6391_KY = "ky";
		public static String ISO6391_KO = "ko";
		public static String ISO6391_KU = "ku";
		public static String ISO6391_LO = "lo";
		public static String ISO6391_LA = "la";
		public static String ISO6391_LN = "ln";
		public static String ISO6391_LV = "lv";
		public static String ISO6391_LT = "lt";
		public static String ISO6391_MK = "mk";
		public static String ISO6391_MG = "mg";
		public static String ISO6391_MS = "ms";
		public static String ISO6391_ML = "ml";
		public static String ISO6391_MT = "mt";
		public static String ISO6391_MI = "mi";
		public static String ISO6391_MR = "mr";
		public static String ISO6391_MO = "mo";
		public static String ISO6391_MN = "mn";
		public static String ISO6391_NA = "na";
		public static String ISO6391_NE = "ne";
		public static String ISO6391_NO = "no";
		public static String ISO6391_OC = "oc";
		public static String ISO6391_OR = "or";
		public static String ISO6391_OM = "om";
		public static String ISO6391_PS = "ps";
		public static String ISO6391_PL = "pl";
		public static String ISO6391_PT = "pt";
		public static String ISO6391_PA = "pa";
		public static String ISO6391_QU = "qu";
		public static String ISO6391_RM = "rm";
		public static String ISO6391_RN = "rn";
		public static String ISO6391_RO = "ro";
		public static String ISO6391_RU = "ru";
		public static String ISO6391_SM = "sm";
		public static String ISO6391_SG = "sg";
		public static String ISO6391_SA = "sa";
		public static String ISO6391_SR = "sr";
		public static String ISO6391_SH = "sh";
		public static String ISO6391_ST = "st";
		public static String ISO6391_TN = "tn";
		public static String ISO6391_SN = "sn";
		public static String ISO6391_SD = "sd";
		public static String ISO6391_SI = "si";
		public static String ISO6391_SS = "ss";
		public static String ISO6391_SK = "sk";
		public static String ISO6391_SL = "sl";
		public static String ISO6391_SO = "so";
		public static String ISO6391_ES = "es";
		public static String ISO6391_SU = "su";
		public static String ISO6391_SW = "sw";
		public static String ISO6391_SV = "sv";
		public static String ISO6391_TL = "tl";
		public static String ISO6391_TG = "tg";
		public static String ISO6391_TA = "ta";
		public static String ISO6391_TT = "tt";
		public static String ISO6391_TE = "te";
		public static String ISO6391_TH = "th";
		public static String ISO6391_BO = "bo";
		public static String ISO6391_TI = "ti";
		public static String ISO6391_TO = "to";
		public static String ISO6391_TS = "ts";
		public static String ISO6391_TR = "tr";
		public static String ISO6391_TK = "tk";
		public static String ISO6391_TW = "tw";
		public static String ISO6391_UG = "ug";
		public static String ISO6391_UK = "uk";
		public static String ISO6391_UR = "ur";
		public static String ISO6391_UZ = "uz";
		public static String ISO6391_VI = "vi";
		public static String ISO6391_VO = "vo";
		public static String ISO6391_CY = "cy";
		public static String ISO6391_WO = "wo";
		public static String ISO6391_XH = "xh";
		public static String ISO6391_YI = "yi";
		public static String ISO6391_YO = "yo";
		public static String ISO6391_ZA = "za";
		public static String ISO6391_ZU = "zu";			
	}	
	
	/**
	 * Element kinds run 0 to 5 and SIMPLE is 0, so an unset int reads as a simple element.
	 */
	public static class ElementType {
		public final static int ELEMENT_TYPE_SIMPLE = 0;
		public final static int ELEMENT_TYPE_SEQUENCE = 1;
		public final static int ELEMENT_TYPE_CHOICE = 2;
		public final static int ELEMENT_TYPE_SET = 3;
		public final static int ELEMENT_TYPE_MULTI_CHOICE = 4;			
		public final static int ELEMENT_TYPE_LINK = 5;
	}
	
	/**
	 * Field kinds run 0 to 16 without gaps or repeats, so the next free value is 17.
	 */
	public static class FieldType {
		public final static int FIELD_TYPE_TEXT = 0;
		public final static int FIELD_TYPE_TEXTAREA = 1;
		public final static int FIELD_TYPE_LIST = 2;
		public final static int FIELD_TYPE_DATE = 3;
		public final static int FIELD_TYPE_TIME = 4;
		public final static int FIELD_TYPE_IMAGE = 5;
		public final static int FIELD_TYPE_FILE = 6;
		public final static int FIELD_TYPE_HIDDEN = 7;
		public final static int FIELD_TYPE_CHECKBOX = 8;
		public final static int FIELD_TYPE_DATETIME = 9;
		public final static int FIELD_TYPE_ADDRESS = 10;
		public final static int FIELD_TYPE_STRING = 11;
		public final static int FIELD_TYPE_NUMERIC = 12;
		public final static int FIELD_TYPE_EMAIL = 13;
		public final static int FIELD_TYPE_PHONE = 14;
		public final static int FIELD_TYPE_FREE_LIST = 15;
		public final static int FIELD_TYPE_RADIOBOX = 16;
	}

	public static class InfoType {
		/**
		 * UNKNOWN is -1 and GENERAL is 0, so a zero-initialized int reads as GENERAL and only an
		 * explicit -1 marks an unknown type; the real kinds run 0 to 13 without gaps.
		 */
		public final static int INFO_TYPE_UNKNOWN = -1;
		public final static int INFO_TYPE_GENERAL = 0;		
		public final static int INFO_TYPE_APPOINTMENT = 1;
		public final static int INFO_TYPE_CONTACT = 2;
		public final static int INFO_TYPE_MEDICATION = 3;
		public final static int INFO_TYPE_MESSAGE = 4;
		public final static int INFO_TYPE_REMINDER = 5;
		public final static int INFO_TYPE_SCHEDULER = 6;
		public final static int INFO_TYPE_PRESCRIPTION = 7;
		public final static int INFO_TYPE_QUESTION = 8;
		public final static int INFO_TYPE_ACTIVE_LINK = 9;
		public final static int INFO_TYPE_P2P_MESSAGE = 10;
		public final static int INFO_TYPE_HTML = 11;
		public final static int INFO_TYPE_DOCUMENT = 12;
		public final static int INFO_TYPE_JSON_MESSAGE = 13;
	}
	
	public static class PrototypeValue {
		/**
		 * INVALID is 0, so a zero-initialized int reads as invalid; the other values rise from
		 * ABSENT (1) through OPTIONAL (2) to REQUIRED (3).
		 */
		public final static int VALUE_INVALID = 0;
		public final static int VALUE_ABSENT = 1;
		public final static int VALUE_OPTIONAL = 2;
		public final static int VALUE_REQUIRED = 3;
	}
	
	public static class Delivery {
		/**
		 * Delivery codes 1 to 3 equal the fax, SMS and email ids in ConstantHelper.MENU, and 0
		 * matches no delivery.
		 */
		public final static int DELIVERY_FAX = 1;
		public final static int DELIVERY_SMS = 2;
		public final static int DELIVERY_EMAIL = 3;
	}
	
	public static class Guest {
		/**
		 * Guest kinds run 0 to 2 with GUEST_NORMAL at 0, so an unset int reads as a normal guest.
		 */
		public final static int GUEST_NORMAL = 0;
		public final static int GUEST_IMPORT = 1;
		public final static int GUEST_EXPORT = 2;		
	}
}
