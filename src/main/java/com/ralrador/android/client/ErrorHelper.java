/*
 * Turns numeric error codes into localized, user-facing messages. init reads every message string
 * from the app's string resources by name and writes it into the shared static fields, inserting
 * the application name where a message contains "[app_name]". strerror loads those fields once on
 * first use, normalizes the code, and picks a message by the code's low 16 bits, adding contact
 * and support-URL suffixes. getMessage routes any Exception into strerror, and genFullAppError
 * adds the support text to a message that has already been built. genFullAppError reads
 * ERROR_APPEND_SUPPORT without loading it, so strerror or init must have run first.
 */
package com.ralrador.android.client;

import android.content.Context;
import android.content.res.Resources;

/**
 * Error messages and error code parsing
 * <p/>
 * The error messages are localized. They are loaded from the string
 * resources the first time an error string is requested. The placeholder
 * [app_name] inside some of the messages is replaced with the application
 * name.
 */


public class ErrorHelper {

	/**
	 * Suffix pieces that strerror puts together for every message: the lead-in to the hex code,
	 * two lead-ins before the support URL, and the contact-service text.
	 */
	static String ERROR_APPEND_CODE;
	static String ERROR_APPEND_SUPPORT;
	static String ERROR_APPEND_SUPPORT2;
	static String ERROR_CONTACT_SERVICE;
	// The variables below are the localized messages from the string resources
	static String ERROR_INVALID_ACT_CODE;
	static String ERROR_CRED_LIMIT_EXCEEDED;
	static String ERROR_CRED_PROVISIONED;
	static String ERROR_CRED_LOCKED;
	static String ERROR_BAD_USER_PIN;
	static String ERROR_DATABASE;
	static String ERROR_NETWORK;
	static String ERROR_SERVER;
	static String ERROR_KEYSTORE_DELETED;
	static String ERROR_VAULT_SYNC_ACCOUNT_SUSPEND;
	static String ERROR_VAULT_SYNC_ACCOUNT_LOCK;
	static String ERROR_INVALID_EMAIL;
	static String ERROR_INVALID_PHONE;
	static String ERROR_INVALID_FAX;
	static String ERROR_VAULT_SYNC_ACCOUNT_EXPIRE;
	static String ERROR_NEW_ACCESS_CODE_MISTYPED;
	static String ERROR_NEW_ACCESS_CODE_BAD_LEN;
	static String ERROR_NO_CARDS_SEL;
	static String ERROR_ACT_CODE_BAD_LEN;
	static String ERROR_FAIL_UPDATE;
	static String ERROR_INVALID_NAME;
	static String ERROR_GENERAL;
	/**
	 * Unlike most fields here, these public messages can be read directly by other classes, but
	 * they only hold text after init has run.
	 */
	public static String ERROR_PASSWORD_VALIDATION;
	public static String ERROR_USERNAME_ANOTHER;
	static String ERROR_CONFIG_FILE_LOAD;
	static String ERROR_NO_SERIAL_NUMBER;
	static String ERROR_QUESTION_EXP;
	static String ERROR_ANSWER_NOT_UPDATABLE;
	public static String ERROR_EMPTY_FREE_TXT_ANSWER;
	public static String ERROR_INVALID_ELEMENT_VALUE;
	public static String ERROR_ACCOUNT_NOT_ACCESSIBLE;
	public static String ERROR_WALLET_NOT_FOUND;
	public static String ERROR_INVALID_SYNC;
	static String ERROR_OLD_DATA;
	public static String ERROR_UNKNOWN_RECIPIENT;

	/**
	 * Set by the first strerror call even when init throws, so a failed load is never retried. Any
	 * field that was not loaded stays null and appears as the text "null" when it is concatenated.
	 */
	private static boolean helperInitialized = false;

	/**
	 * Loads all strings from the Android resources
	 *
	 * @param ctx
	 */
	public static void init(Context ctx) {
		// Each lookup finds the resource id by name in this app's package and reads the string. If
		// a lookup throws Resources.NotFoundException, init stops there and every field assigned
		// after it keeps its old value, which is null on the first run. The application name is
		// read first because five messages below replace "[app_name]" with it: CONTACT_SERVICE,
		// SERVER, WALLET_NOT_FOUND, INVALID_SYNC and OLD_DATA.
		String APP_NAME = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"app_name"));
		// String.replace changes every literal "[app_name]" in the text, so the resource must use
		// exactly that placeholder.
		ERROR_CONTACT_SERVICE = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_CONTACT_SERVICE")).replace("[app_name]",
				APP_NAME);
		ERROR_APPEND_CODE = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_APPEND_CODE"));
		ERROR_APPEND_SUPPORT = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_APPEND_SUPPORT"));
		ERROR_APPEND_SUPPORT2 = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_APPEND_SUPPORT2"));
		ERROR_INVALID_ACT_CODE = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_INVALID_ACT_CODE"));
		ERROR_CRED_LIMIT_EXCEEDED = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_CRED_LIMIT_EXCEEDED"));
		ERROR_CRED_PROVISIONED = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_CRED_PROVISIONED"));
		ERROR_CRED_LOCKED = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_CRED_LOCKED"));
		ERROR_BAD_USER_PIN = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_BAD_USER_PIN"));
		ERROR_DATABASE = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_DATABASE"));
		ERROR_NETWORK = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_NETWORK"));
		ERROR_SERVER = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_SERVER")).replace("[app_name]", APP_NAME);
		ERROR_KEYSTORE_DELETED = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_KEYSTORE_DELETED"));
		ERROR_VAULT_SYNC_ACCOUNT_SUSPEND = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_VAULT_SYNC_ACCOUNT_SUSPEND"));
		ERROR_VAULT_SYNC_ACCOUNT_LOCK = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_VAULT_SYNC_ACCOUNT_LOCK"));
		ERROR_INVALID_EMAIL = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_INVALID_EMAIL"));
		ERROR_INVALID_PHONE = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_INVALID_PHONE"));
		ERROR_INVALID_FAX = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_INVALID_FAX"));
		ERROR_VAULT_SYNC_ACCOUNT_EXPIRE = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_VAULT_SYNC_ACCOUNT_EXPIRE"));
		ERROR_NEW_ACCESS_CODE_MISTYPED = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_NEW_ACCESS_CODE_MISTYPED"));
		ERROR_NEW_ACCESS_CODE_BAD_LEN = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_NEW_ACCESS_CODE_BAD_LEN"));
		ERROR_NO_CARDS_SEL = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_NO_CARDS_SEL"));
		ERROR_ACT_CODE_BAD_LEN = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_ACT_CODE_BAD_LEN"));
		ERROR_FAIL_UPDATE = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_FAIL_UPDATE"));
		ERROR_INVALID_NAME = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_INVALID_NAME"));
		ERROR_GENERAL = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_GENERAL"));
		ERROR_QUESTION_EXP = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_QUESTION_EXP"));
		ERROR_ANSWER_NOT_UPDATABLE = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_ANSWER_NOT_UPDATABLE"));
		ERROR_EMPTY_FREE_TXT_ANSWER = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_EMPTY_FREE_TXT_ANSWER"));
		ERROR_INVALID_ELEMENT_VALUE = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_INVALID_ELEMENT_VALUE"));
		ERROR_ACCOUNT_NOT_ACCESSIBLE = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_ACCOUNT_NOT_ACCESSIBLE"));
		ERROR_WALLET_NOT_FOUND = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_WALLET_NOT_FOUND")).replace("[app_name]",
				APP_NAME);
		ERROR_INVALID_SYNC = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_INVALID_SYNC")).replace("[app_name]", APP_NAME);
		ERROR_PASSWORD_VALIDATION = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_PASSWORD_VALIDATION"));
		ERROR_USERNAME_ANOTHER = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_USERNAME_ANOTHER"));
		ERROR_CONFIG_FILE_LOAD = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_CONFIG_FILE_LOAD"));
		ERROR_NO_SERIAL_NUMBER = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_NO_SERIAL_NUMBER"));
		ERROR_OLD_DATA = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_OLD_DATA")).replace("[app_name]", APP_NAME);
		ERROR_UNKNOWN_RECIPIENT = ctx.getResources().getString(
				GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string",
						"ERROR_UNKNOWN_RECIPIENT"));
	}

	/**
	 * Return the error message for the provided Exception
	 *
	 * @param dve
	 */
	public static String getMessage(Exception dve, Context ctx,
			Configuration cfg) {
		// Only DvException carries a code. Any other exception is given 0xFFFF, which matches no
		// case in strerror and so ends in the default branch: ERROR_GENERAL plus the no-user
		// support text, shown with code "900ffff".
		if (dve instanceof DvException) {
			// ctx and cfg are passed through so that strerror can load the strings and look up the
			// support URL.
			return strerror(((DvException) dve).getErrorCode(), ctx, cfg);
		} else {
			// Default to General error
			return strerror(0xFFFF, ctx, cfg);
		}
	}

	/**
	 * Return proper error string for the specified error code.
	 * 
	 * @param dvErrCode
	 */
	public static String strerror(int dvErrCode, Context ctx, Configuration cfg) {
		// Strings are loaded on the first call rather than up front. Only NotFoundException is
		// caught, and it is only printed, so a failed load still returns a message built from
		// whatever fields were loaded.
		if (!helperInitialized) {
			try {
				ErrorHelper.init(ctx);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			helperInitialized = true;
		}
		// Keep reason and module, replace the top byte with a fixed prefix
		dvErrCode = (dvErrCode & 0xFFFF) | (dvErrCode & 0xFF0000)
				| 0x9000000;
		// Worked example of the normalization above: 0x12345678 keeps 0x5678 and 0x340000, then
		// 0x9000000 is ORed in, giving 0x9345678 and the string "9345678". A negative input such
		// as -1 becomes 0x9ffffff. The top byte is always 0x09, so the string always has seven
		// digits.
		String code_str = Integer.toHexString(dvErrCode);
		// The error code suffix
		String code = ERROR_APPEND_CODE + code_str + ")";
		// The common string to all errors directing support
		String support = ERROR_APPEND_SUPPORT
				+ OTAHelper.getSupportUrl(ctx.getResources(), cfg)
				+ code + ".";
		// The common string to all errors not meant for user
		String nouser = ERROR_APPEND_SUPPORT2
				+ OTAHelper.getSupportUrl(ctx.getResources(), cfg)
				+ code + ".";
		// The spaces keep the contact text apart from the message before it and the support text
		// after it.
		String contact = " " + ERROR_CONTACT_SERVICE + " ";
		String androidErr;
		// Different add-on
		switch (dvErrCode & 0xFFFF) {
		// Only the low 16 bits choose the case, so the module byte never changes which message is
		// shown. For example, 0x1a520c and 0x520c both land here.
		case 0x520c:
		case 0x8300:
		case 0x8301:
		case 0x8302:
		case 0x8400:
			// User-correctable errors get the message, then the support URL, then the code.
			androidErr = ERROR_INVALID_ACT_CODE + support;
			break;

		case 0x6104:
		case 0x6105:
			// Database failures add the contact text and then the no-user support wording, which
			// is also followed by the URL and the code.
			androidErr = ERROR_DATABASE + contact + nouser;
			break;

		case 0x610b:
			// No code or support text is added, so the user sees only the PIN message.
			androidErr = ERROR_BAD_USER_PIN;
			break;

		case 0x610d:
			androidErr = ERROR_KEYSTORE_DELETED + support;
			break;

		case 0x7100:
			androidErr = ERROR_NETWORK + nouser;
			break;

		case 0x710f:
			// ERROR_SERVER already had the app name inserted during init.
			androidErr = ERROR_SERVER + nouser;
			break;

		case 0x7401:
			androidErr = ERROR_GENERAL + nouser;
			break;

		case 0x7403:
			androidErr = ERROR_WALLET_NOT_FOUND + contact + nouser;
			break;

		case 0x7421:
			androidErr = ERROR_WALLET_NOT_FOUND + contact + nouser;
			break;

		case 0x7461:
			androidErr = ERROR_ACCOUNT_NOT_ACCESSIBLE + contact + nouser;
			break;

		case 0x7466:
			androidErr = ERROR_PASSWORD_VALIDATION + support;
			break;

		case 0x7469:
			androidErr = ERROR_USERNAME_ANOTHER + support;
			break;

		case 0x7472:
			androidErr = ERROR_GENERAL + nouser;
			break;

		case 0x8401:
			// The name here comes from AppInfoHelper.APP_NAME and is wrapped in curly quotes. It
			// is not the app_name resource that init substitutes into other messages.
			androidErr = "\u201C" + AppInfoHelper.APP_NAME + "\u201D"
					+ ERROR_CRED_PROVISIONED + support;
			break;

		case 0x8402:
			androidErr = "\u201C" + AppInfoHelper.APP_NAME + "\u201D"
					+ ERROR_CRED_LOCKED + contact + nouser;
			break;

		case 0x8403:
			// This is the only case that combines the contact text with the support wording
			// instead of the no-user wording.
			androidErr = ERROR_CRED_LIMIT_EXCEEDED + contact + support;
			break;

		case 0x8603:
		case 0x8604:
		case 0x8613:
		case 0x8614:
			androidErr = ERROR_INVALID_SYNC + contact + nouser;
			break;

		case 0x9510:
		case 0x9513:
		case 0x9525:
		case 0x9602:
			androidErr = ERROR_VAULT_SYNC_ACCOUNT_SUSPEND + contact + nouser;
			break;

		case 0x9511:
		case 0x9601:
			androidErr = ERROR_VAULT_SYNC_ACCOUNT_LOCK + contact + nouser;
			break;

		case 0x9518:
		case 0x9526:
			androidErr = ERROR_VAULT_SYNC_ACCOUNT_EXPIRE + contact + nouser;
			break;

		case 0x9537:
		case 0x9829:
			// Both codes show ERROR_OLD_DATA alone, with no code or URL.
			androidErr = ERROR_OLD_DATA;
			break;

		case 0x9551:
			// The hex code is added, but no support URL.
			androidErr = ERROR_QUESTION_EXP + code;
			break;

		case 0x9569:
			androidErr = ERROR_UNKNOWN_RECIPIENT;
			break;

		case 0x9806:
			androidErr = ERROR_INVALID_ELEMENT_VALUE + code;
			break;

		case 0x9821:
			androidErr = ERROR_ANSWER_NOT_UPDATABLE + code;
			break;

		case 0xa001:
			// Cases a001 to a010 return their message with no suffix.
			androidErr = ERROR_NEW_ACCESS_CODE_MISTYPED;
			break;

		case 0xa002:
			androidErr = ERROR_NEW_ACCESS_CODE_BAD_LEN;
			break;

		case 0xa006:
			androidErr = ERROR_NO_CARDS_SEL;
			break;

		case 0xa007:
			androidErr = ERROR_ACT_CODE_BAD_LEN;
			break;

		case 0xa009:
			androidErr = ERROR_INVALID_NAME;
			break;

		case 0xa00a:
			androidErr = ERROR_INVALID_EMAIL;
			break;

		case 0xa00b:
			androidErr = ERROR_INVALID_PHONE;
			break;

		case 0xa00c:
			androidErr = ERROR_INVALID_FAX;
			break;

		case 0xa010:
			androidErr = ERROR_EMPTY_FREE_TXT_ANSWER;
			break;

		// This also covers 0xFFFF coming from getMessage.
		default:
			// All other unexpected errors map to the general error
			androidErr = ERROR_GENERAL + nouser;
			break;
		}
		// Each branch assigns androidErr, so a value is always returned. It is null only if the
		// chosen bare message failed to load.
		return androidErr;
	}

	/**
	 * Append error with the ota support url
	 * 
	 * @param androidErr
	 */
	public static String genFullAppError(String androidErr,
			boolean anyErrorMsg, Context ctx, Configuration cfg) {
		// Unlike strerror, this text has no hex code; it ends with the URL and a period. The URL
		// is looked up even when anyErrorMsg is false.
		String appendSupport = ERROR_APPEND_SUPPORT
				+ OTAHelper.getSupportUrl(ctx.getResources(), cfg) + ".";
		// Only append the support text when requested
		String toAppend = "";
		// When anyErrorMsg is false, androidErr is returned unchanged. When it is true, the result
		// is androidErr followed by the support lead-in, the URL and ".".
		if (anyErrorMsg) {
			toAppend = appendSupport;
		}
		return androidErr + toAppend;
	}
}
