package com.ralrador.android.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Checked exception carrying one 32-bit code built as platform byte, module byte and 16-bit
 * reason, with an optional message and a list of per-item details. Every code built here carries
 * DVZ_PLATFORM_SELF in its top byte.
 */
public class DvException extends Exception{

	/**
	 * Always holds platform, module and reason together, so read the parts back through
	 * getReason() or the masks, not by comparing the whole value to a reason constant.
	 */
	private int errorCode;	
	/**
	 * Starts as "" and is only replaced by a non-null message, so getMessage() never returns null.
	 */
	private String mMessage = "";
	/**
	 * Starts empty. The four-argument constructor swaps in the caller's own list object, so later
	 * changes to that list show through getExtraInfo().
	 */
	private List<ExtraInfo> lstExtraInfo = new ArrayList<ExtraInfo>();
	
	/**
	 * Module bits stay 0 here; use setModule() or the two-int constructor to set them.
	 */
	public DvException(int reason){
		
		init(reason, 0, null);
	}
	
	public DvException(int reason, int module){
		
		init(reason, module, null);
	}
	
	public DvException(int reason, String message){
		
		init(reason, 0, message);
		
	}
	
	/**
	 * A null extraInfo keeps the empty default list instead of storing null.
	 */
	public DvException(int reason, String message, List<ExtraInfo> extraInfo){
		
		init(reason, 0, message);
		
		if(null != extraInfo) lstExtraInfo = extraInfo;
		
	}
	
	/**
	 * Every constructor goes through here, so the layout rule lives in one place, mirrored by
	 * makeErrCode().
	 */
	private void init(int reason, int module, String message){
		
		// Only the reason is masked. The module is ORed in as given, so it should carry bits
		// inside DVZ_MOD_MASK only. Example: reason 0x610C with module 0x00020000 gives
		// 0x0902610C. A reason wider than 16 bits loses its upper bits, so 0x00012345 keeps only
		// 0x2345.
		errorCode = (DVZ_PLATFORM_SELF | module | (reason & DVZ_REASON_MASK));
		
		if(null != message) mMessage = message;
	}
	
	public int getErrorCode(){
		return errorCode;
	}
	
	/**
	 * Drops the platform and module bytes. Example: 0x0902610C gives 0x610C. The literal 0xFFFF is
	 * the same value as DVZ_REASON_MASK.
	 */
	public int getReason(){
		return errorCode & 0XFFFF;
	}
	
	//使用AND查找ErrorCode中是否包含Reason，0x0900_00XX 要查0xXX 用AND(&)
	public boolean errorCodeContainsReason(int reason){
		// This is a bit-subset test, not equality. It is true whenever every set bit of reason is
		// also set in the stored reason. Example: stored 0x5103 contains 0x5100, and stored 0x8603
		// also contains 0x8601. Passing 0 is always true, and 0xFFFF only matches itself.
		return (getReason() & reason) == reason;
	}
	
	// Replaces the module bits of the error code
	public void setModule(int module){
		errorCode &= ~DVZ_MOD_MASK;
		errorCode |= module;
	}
	
	@Override
	public String getMessage(){
		return mMessage;
	}
	
	public List<ExtraInfo> getExtraInfo(){
		// Returns the live list, not a copy, so callers that add to it change this exception's
		// details.
		return lstExtraInfo;
	}
	
	/**
	 * Builds the same code as init() without creating an exception. The two formulas must stay
	 * identical, or codes built here and codes from exceptions will stop comparing equal.
	 */
	public static int makeErrCode(int reason, int module){
		return (DVZ_PLATFORM_SELF | module | (reason & DVZ_REASON_MASK));
	}
	
	
	/** DeviceXML_R PLATFORMS */
	public final static int DVZ_PLATFORM_MASK 			= 0xFF000000;
	/**
	 * Top-byte platform values. They are not in name order: Blackberry is 0x06, WinCE 0x07 and
	 * iPhone 0x08.
	 */
	public final static int DVZ_PLATFORM_SYMBIAN 		= 0x01000000;
	public final static int DVZ_PLATFORM_PALMOS 		= 0x02000000;
	public final static int DVZ_PLATFORM_BREW 			= 0x03000000;
	public final static int DVZ_PLATFORM_WINDOWS 		= 0x04000000;
	public final static int DVZ_PLATFORM_MIDP 			= 0x05000000;
	public final static int DVZ_PLATFRORM_ANDROID 		= 0x09000000;
	public final static int DVZ_PLATFRORM_BLACKBERRY 	= 0x06000000;
	public final static int DVZ_PLATFRORM_IPHONE 		= 0x08000000;
	public final static int DVZ_PLATFRORM_WINCE			= 0x07000000;
	/**
	 * Every code built in this class takes this platform byte.
	 */
	public final static int DVZ_PLATFORM_SELF			= DVZ_PLATFRORM_ANDROID;
	
	/**
	 * Android Error Code 0x 09 00 XX XX
	 * 09: Platform
	 * DeviceXML_R: 4 bytes (APIs return Error codes)
	 * PLATFORM: MODULE: REASON (UI), REASON
	 */
	
	/** DeviceXML_R CORE MODULES */
	public final static int DVZ_MOD_MASK 			= 0x00FF0000;
	/**
	 * Second byte of the code. The constructors without a module argument leave it 0.
	 */
	public final static int DVZ_MOD_VAULT_CLIENT 	= 0x00020000;
	public final static int DVZ_MOD_MASC_CLIENT 	= 0x00010000;
	public final static int DVZ_MOD_UI 				= 0x00030000;
	
	/** DeviceXML_R REASON CODES */
	public final static int DVZ_REASON_MASK 					= 0x0000FFFF;
	/**
	 * Equals DVZ_REASON_MASK, so masking keeps it intact. Under errorCodeContainsReason() it
	 * matches only a stored reason of 0xFFFF.
	 */
	public final static int DVZ_REASON_UNKNOWN 					= 0x0000FFFF;	/**< unknown error */
	public final static int DVZ_REASON_BAD_PARAMETER 			= 0x00001100;
	public final static int DVZ_REASON_BAD_BUFFER 				= 0x00001101;
	public final static int DVZ_REASON_BUFFER_TOO_SMALL 		= 0x00001102;
	public final static int DVZ_REASON_NO_MEMORY 				= 0x00001103;	/**< not enough memory */
	public final static int DVZ_REASON_NULL_PTR 				= 0x00001104;	/**< attempt to use NULL pointer */
	public final static int DVZ_REASON_NOT_IMPLEMENTED 			= 0x00001105;
	public final static int DVZ_REASON_NO_IMEI					= 0x00001107;
	public final static int DVZ_REASON_NO_SERIAL_NUMBER			= 0x00001106;
	public final static int DVZ_REASON_BAD_UPDATE_VERSION		= 0x00001108;
	public final static int DVZ_REASON_BAD_EXPIRATION_DATE		= 0x00001109;
	public final static int DVZ_REASON_UTF8_NOT_SUPPORTED		= 0x0000110A;
	
	public final static int DVZ_REASON_DOWNLOAD_FAILED			= 0x00009015;	
	public final static int DVZ_REASON_UPLOAD_FAILED			= 0x00009014;	
	public final static int DVZ_REASON_APP						= 0x0000A000;
	public final static int DVZ_REASON_APP_NEW_ACCESS_CODE_MISTYPED	= 0x0000A001;//new access code, re_enter different.
	public final static int DVZ_REASON_APP_NEW_ACCESS_CODE_BAD_LEN	= 0x0000A002;//new access code length invalid.
	public final static int DVZ_REASON_APP_ACT_CODE_BAD_LEN			= 0x0000A007;//activation code length invalid.
	public final static int DVZ_REASON_APP_NO_CARDS_SEL			= 0x0000A006;//'please select card' when select card for data packet validate.
	public final static int DVZ_REASON_APP_INVALID_NAME			= 0x0000A009;//invalid name format for data packet validate.
	public final static int DVZ_REASON_APP_INVALID_EMAIL		= 0x0000A00A;//invalid email format for data packet validate.
	public final static int DVZ_REASON_APP_INVALID_PHONE		= 0x0000A00B;//invalid phone number format for data packet validate.
	public final static int DVZ_REASON_APP_INVALID_FAX			= 0x0000A00C;//invalid fax format for data packet validate.
	public final static int DVZ_REASON_APP_EMPTY_ELEMENT_VALUE	= 0x0000A00D;//empty element value.
	public final static int DVZ_REASON_APP_PATTERN_MISMATCH		= 0x0000A00E;
	public final static int DVZ_REASON_APP_EMPTY_CARD_NICKNAME	= 0x0000A00F;
	public final static int DVZ_REASON_APP_EMPTY_FREE_TXT_ANSWER = 0x0000A010;
	
	public final static int DVZ_REASON_INI						= 0x00005400;
	public final static int DVZ_REASON_INI_NOT_FOUND_INI_ADDRESS= 0x00005401;
	public final static int DVZ_REASON_INI_NOT_FOUND_INI_PORT	= 0x00005402;
	public final static int DVZ_REASON_INI_NOT_FOUND_INI_PATH	= 0x00005403;
	public final static int DVZ_REASON_INI_NOT_INITIALIZED_INI_ADDRESS= 0x00005404;
	public final static int DVZ_REASON_INI_NOT_INITIALIZED_INI_PORT	= 0x00005405;
	public final static int DVZ_REASON_INI_NOT_INITIALIZED_INI_PATH= 0x00005406;	
	
	/**
	 * REASON: PROVISIONING
	 */
	public final static int DVZ_REASON_PROV_URL_EMPTY			= 0x0000C001;
	public final static int DVZ_REASON_SYNC_URL_EMPTY			= 0x0000C002;
	public final static int DVZ_REASON_PUSH_PERMISSIONS_NOT_ADDED = 0x0000B001;
	
	/**
	 * REASON_FILE (Modules: Core Client, Reasons: 0x41XX) 
	 */
	public final static int DVZ_REASON_FILE_EXPORT_FAILED		= 0x0000410B;
	public final static int DVZ_REASON_FILE_IMPORT_FAILED		= 0x0000410A;
	public final static int DVZ_REASON_FILE_DELETION_FAILED		= 0x00004109;
	public final static int DVZ_REASON_FILE_DIR_OPEN			= 0x00004108;	
	public final static int DVZ_REASON_FILE_NO_WRITE_RECORD		= 0x00004107;	
	/**
	 * Base value of the 0x41XX file group. As a contains-check argument it matches every reason in
	 * the group, because each one keeps the bits of 0x4100.
	 */
	public final static int DVZ_REASON_FILE									= 0x00004100;
	public final static int DVZ_REASON_FILE_CREATION_FAILED					= 0x00004101;
	public final static int DVZ_REASON_FILE_NOT_FOUND						= 0x00004102;
	public final static int DVZ_REASON_FILE_OPEN_FAILED						= 0x00004103;
	public final static int DVZ_REASON_FILE_EMPTY							= 0x00004104;
	public final static int DVZ_REASON_FILE_WRITE_FAILED					= 0x00004105;
	public final static int DVZ_REASON_FILE_COMMIT_FAILED					= 0x00004106;


	/**
	 * Reasons: DB (Modules: BOTH, Reasons: 6100~61FF)  "SQLLite"
	 */
	public final static int DVZ_REASON_DB_BAD_DATA_SIZE					= 0x00006102;
	public final static int DVZ_REASON_DB_BAD_EHEADER_SIZE				= 0x00006101;
	public final static int DVZ_REASON_DB_BAD_HEADER					= 0x00006104;
	public final static int DVZ_REASON_DB_BAD_KEYSTORE_IMAGE			= 0x0000610A;
	public final static int DVZ_REASON_DB_BAD_RECORD					= 0x00006105;
	public final static int DVZ_REASON_DB_DATA_EXISTS					= 0x00006107;	
	public final static int DVZ_REASON_DB_INVALID_INDEX					= 0x00006103;
	public final static int DVZ_REASON_DB_NO_KEYSTORE					= 0x00006109;
	public final static int DVZ_REASON_DB_NO_MATCH						= 0x00006106;
	public final static int DVZ_REASON_DB_NO_RECORDS					= 0x00006100;
	public final static int DVZ_REASON_DB_SYSTEM_FILE					= 0x00006108;
	public final static int DVZ_REASON_DB_BAD_USER_PIN					= 0x0000610B;
	public final static int DVZ_REASON_DB_FULL							= 0x0000610C;
	public final static int DVZ_REASON_DB_KEYSTORE_DELETED			  	= 0x0000610D;	
	
	/** 
	 * Reasons: PXML (Modules: BOTH, Reasons: 5200~52FF)
	 */
	public final static int DVZ_REASON_PXML									= 0x00005200 ;
	public final static int DVZ_REASON_PXML_BAD_ACTIVATION_CODE			= 0x0000520C ;
	public final static int DVZ_REASON_PXML_BAD_VALUE					= 0x00005206 ;
	public final static int DVZ_REASON_PXML_CLIENT_ID_MISMATCH			= 0x00005202 ;
	public final static int DVZ_REASON_PXML_NOT_FOUND_ACCESS_CODE		= 0x00005205 ;
	public final static int DVZ_REASON_PXML_NOT_FOUND_CIPHER_VALUE		= 0x0000520A ;
	public final static int DVZ_REASON_PXML_NOT_FOUND_CLIENT_ID			= 0x00005201 ;
	public final static int DVZ_REASON_PXML_NOT_FOUND_ENCRYPTION_METHOD	= 0x00005207 ;
	public final static int DVZ_REASON_PXML_NOT_FOUND_ITERATION_COUNT	= 0x00005208 ;
	public final static int DVZ_REASON_PXML_NOT_FOUND_KEY_ID			= 0x00005204 ;
	public final static int DVZ_REASON_PXML_NOT_FOUND_SALT_VALUE			= 0x00005209 ;
	public final static int DVZ_REASON_PXML_NOT_FOUND_SERVICE_ID			= 0x00005203 ;
	public final static int DVZ_REASON_PXML_NOT_FOUND_SIGNATURE_METHOD		= 0x0000520B ;
	
	/**
	 * Reasons: XML (Modules: BOTH, Reasons: 5100~51FF)
	 */
	public final static int DVZ_REASON_XML							= 0x00005100 ;
	public final static int DVZ_REASON_XML_BAD_BASE					= 0x00005103 ;
	public final static int DVZ_REASON_XML_BAD_BASE_SIZE			= 0x00005102 ;
	public final static int DVZ_REASON_XML_TAG_NOT_FOUND			= 0x00005101 ;
	public final static int DVZ_REASON_XML_BAD_DATA_LENGTH			= 0x00005104 ;

			
	/**
	 * Reasons core CRYPTO (Modules: BOTH, Reasons: 0x21XX)
	 */
	public final static int DVZ_REASON_CRYPTO						= 0x00002100;
	public final static int DVZ_REASON_BAD_ENC_OPTION				= 0x00002101;
	public final static int DVZ_REASON_KEY_OPTION					= 0x00002102;
	public final static int DVZ_REASON_BAD_SEED						= 0x00002103;
	public final static int DVZ_REASON_BAD_SEED_LEN					= 0x00002104;
	public final static int DVZ_REASON_BAD_KEY						= 0x00002105;
	public final static int DVZ_REASON_BAD_KEY_SIZE					= 0x00002106;
	public final static int DVZ_REASON_HASH_MD						= 0x00002107;
	public final static int DVZ_REASON_HASH_SHA						= 0x00002108;
	public final static int DVZ_REASON_BAD_NUM_DES_KEYS				= 0x00002109;
	public final static int DVZ_REASON_BAD_DES_KEY_PARITY			= 0x0000210A;
	public final static int DVZ_REASON_BAD_DES_KEY					= 0x0000210B;
	public final static int DVZ_REASON_BAD_KEY_OPTION				= 0x0000210C;
	public final static int DVZ_REASON_BAD_MESSAGE					= 0x0000210D;
	public final static int DVZ_REASON_BAD_PUB_KEY					= 0x0000210E;
	public final static int DVZ_REASON_BAD_PRI_KEY					= 0x0000210F;
	public final static int DVZ_REASON_BAD_CIPHER					= 0x00002110;
	public final static int DVZ_REASON_BAD_SIGNATURE				= 0x00002111;
	public final static int DVZ_REASON_AES_ENC_SHORT_BLOCK_WB_1		= 0x00002112;
	public final static int DVZ_REASON_AES_ENC_LONG_BLOCK_WB_IV		= 0x00002113;
	public final static int DVZ_REASON_AES_ENC_LONG_BLOCK_WB_1		= 0x00002114;
	public final static int DVZ_REASON_AES_ENC_LONG_BLOCK_WB_2		= 0x00002115;
	public final static int DVZ_REASON_AES_DEC_SHORT_BLOCK_WB_1		= 0x00002116;
	public final static int DVZ_REASON_AES_DEC_LONG_BLOCK_WB_1		= 0x00002117;	
	public final static int DVZ_REASON_AES_DEC_LONG_BLOCK_WB_2		= 0x00002118;	
	
	/**
	 * Reasons for CLIENT-PROXY Provisioning and Synchronization Methods (Modules: MASC, Reasons: 0x81XX~0x88XX)
	 */
	public final static int DVZ_REASON_CPP_INVALID_REQUEST					= 0x00008200;
	public final static int DVZ_REASON_CPP_INVALID_TYPE						= 0x00008201;
	public final static int DVZ_REASON_CPP_INVALID_FORMAT					= 0x00008202;
	public final static int DVZ_REASON_CPP_VERSION_NOT_SUPPORTED			= 0x00008203;
	public final static int DVZ_REASON_CPP_SESSION_EXPIRED					= 0x00008500;
	public final static int DVZ_REASON_CPP_INTERNAL							= 0x00008700;
	public final static int DVZ_REASON_CPP_SUCCESS							= 0x00008100;
	/**
	 * The hex digits after 0x8 spell the status number in the name: 0x8300 for 300, 0x8301 for
	 * 301, 0x8400 for 400.
	 */
	public final static int DVZ_REASON_CPP_300_AUTH_FAILURE 				= 0x00008300;
	public final static int DVZ_REASON_CPP_301_ACTCODE_NOT_FOUND 			= 0x00008301;
	public final static int DVZ_REASON_CPP_302_INVALID_ACTCODE 				= 0x00008302;
	public final static int DVZ_REASON_CPP_400_ACCESS_DENIED				= 0x00008400;
	public final static int DVZ_REASON_CPP_401_PROVISIONED					= 0x00008401;
	public final static int DVZ_REASON_CPP_402_USER_LOCKED					= 0x00008402;	
	public final static int DVZ_REASON_CPP_403_MAX_ATTEMPTS 				= 0x00008403 ;    /**<Raised when the max number of errored activation code submissions has been reached for any given session*/
	public final static int DVZ_REASON_CPP_RETRY_LATER                  	= 0x00008404 ;	
	public final static int DVZ_REASON_CPP_UNKNOWN_STATUS_CODE     			= 0x00008800 ; 	  /**< Raised when client receives undefined status code*/
	public final static int DVZ_REASON_CPP_VALIDATION_FAILURE      			= 0x00008600 ;     /**<Raised when the supplied data item value does not match that on the server*/
	
	public final static int DVZ_REASON_CPP_INVALID_OTP 						= 0x00008601 ;    /**<Raised when an invalid OTP has been submitted by the client*/
	public final static int DVZ_REASON_CPP_INVALID_SYNC 					= 0x00008603 ;     /**<Raised when the counter synchronization algorithm has failed*/
	/**
	 * These differ from 0x8601 and 0x8603 only by bit 0x0010. A contains-check for 0x8601 is
	 * therefore also true for 0x8611.
	 */
	public final static int DVZ_REASON_CPP_INVALID_OTP_TIME_DIFF_BIG	    = 0x00008611 ;     /**<Raised when invalid OTP submitted having time difference bigger than threshold*/
	public final static int DVZ_REASON_CPP_INVALID_SYNC_TIME_DIFF_BIG	    = 0x00008613 ;     /**<Raised when invalid counter sync request *and* time diff>threshold*/
	
	/**
	 * Locked variants set bit 0x0002 over the unlocked ones: 0x8602 over 0x8601, 0x8612 over
	 * 0x8611.
	 */
	public final static int DVZ_REASON_CPP_INVALID_OTP_CRED_LOCK 			= 0x00008602; /**<Raised when an invalid OTP has been submitted by the client and credential is locked*/
	public final static int DVZ_REASON_CPP_INVALID_SYNC_CRED_LOCK 	    	= 0x00008604; /**<Raised when the counter synchronization algorithm has failed and credential is locked*/
	public final static int DVZ_REASON_CPP_INVALID_OTP_TIME_DIFF_BIG_CRED_LOCK = 0x00008612 ;  /**<Raised when the otp validation failure due to time difference > threshold and credential is locked*/
	public final static int DVZ_REASON_CPP_INVALID_SYNC_TIME_DIFF_BIG_CRED_LOCK = 0x00008614 ;  /**<Raised when the otp validation failure due to counter sync algorithm failed and time difference > threshold and credential is locked*/
	
	/**
	 * These response-parsing reasons sit in 0x53XX, beside the 0x51XX XML and 0x52XX PXML groups,
	 * not in the 0x81XX–0x88XX range.
	 */
	public final static int DVZ_REASON_CPP_RESP_NOT_FOUND_INIT_STATUS	 	 = 0x00005301 ;	
	public final static int DVZ_REASON_CPP_RESP_BAD_INIT_RESPONSE		 	 = 0x00005300 ;	
	public final static int DVZ_REASON_CPP_RESP_NOT_FOUND_INIT_STATUS_CODE	  	 = 0x00005303 ;	
	public final static int DVZ_REASON_CPP_RESP_NOT_FOUND_INIT_SESSION_ID	 	 = 0x00005302 ;	
	public final static int DVZ_REASON_CPP_RESP_NOT_FOUND_INIT_SERVER_NONCE	  	 = 0x00005304 ;
	public final static int DVZ_REASON_CPP_RESP_NOT_FOUND_INIT_CREDENTIAL_ID	 = 0x00005305 ;
	public final static int DVZ_REASON_CPP_RESP_NOT_FOUND_INIT_SERVICE_ID	  	 = 0x00005306 ;
	
	public final static int DVZ_REASON_CPP_RESP_BAD_DOWNLOAD_RESPONSE 	 	 = 0x00005307 ;
	public final static int DVZ_REASON_CPP_RESP_NOT_FOUND_DOWNLOAD_STATUS	  	 = 0x00005308 ;
	public final static int DVZ_REASON_CPP_RESP_NOT_FOUND_DOWNLOAD_SESSION_ID 	 = 0x00005309 ;
	public final static int DVZ_REASON_CPP_RESP_TAG_NOT_FOUND_DOWNLOAD_CREDENTIAL= 0x0000530C ;
	public final static int DVZ_REASON_CPP_RESP_NOT_FOUND_DOWNLOAD_STATUS_CODE	 = 0x0000530A ;
	public final static int DVZ_REASON_CPP_RESP_NOT_FOUND_DOWNLOAD_SERVER_NONCE = 0x0000530B ;
	public final static int DVZ_REASON_CPP_RESP_BAD_CREDENTIAL_FORMAT			= 0x0000530D ;
	public final static int DVZ_REASON_CPP_RESP_BAD_VALIDATION_RESPONSE			= 0x0000530E ;
	public final static int DVZ_REASON_CPP_RESP_NOT_FOUND_VALIDATION_STATUS 	= 0x0000530F ;
	public final static int DVZ_REASON_CPP_RESP_NOT_FOUND_VALIDATION_STATUS_CODE 	= 0x00005311 ;
	public final static int DVZ_REASON_CPP_RESP_NOT_FOUND_VALIDATION_SESSION_ID 	= 0x00005310 ;
	public final static int DVZ_REASON_CPP_RESP_NOT_FOUND_VALIDATION_CREDENTIAL_ID  = 0x00005312 ;
	public final static int DVZ_REASON_CPP_RESP_NOT_FOUND_VALIDATION_SERVICE_ID 	= 0x00005313 ;
	public final static int DVZ_REASON_CPP_RESP_NOT_FOUND_VALIDATION_USER_ID		= 0x00005314 ;
	
	


	/****************************************************************
	 * VAULT
	 */
	/**
	 * Connection with SERVER
	 */
	public final static int DVZ_REASON_TXRX_CONNECT_FAILED			= 0x00007100 ;
	public final static int DVZ_REASON_TXRX_WRITE_FAILED			= 0x00007101 ;
	public final static int DVZ_REASON_TXRX_READ_FAILED				= 0x00007102 ;	
	public final static int DVZ_REASON_TXRX_NO_DATA_RECEIVED			= 0x00007103 ;	
	public final static int DVZ_REASON_TXRX_BAD_TAG_BAD_DATA = 0x00007104 ;
	public final static int DVZ_REASON_TXRX_NETLIB_NOT_FOUND = 0x00007105 ; /**</netlib.dll is missing*/
	public final static int DVZ_REASON_TXRX_NETLIB_OPEN_FAILED = 0x00007106 ;
	public final static int DVZ_REASON_TXRX_NETLIB_OPENCOUNT = 0x00007107 ; /**</the number passed to the close netlib connection command (BB only) did not match the number of sockets open*/
	public final static int DVZ_REASON_TXRX_NETLIB_SOCKET_OPEN_FAILED = 0x00007108 ; /**< the netlib connection was opened, but the socket could not be opened*/
	public final static int DVZ_REASON_TXRX_NETLIB_OBTAINED_HOST_FAILED = 0x00007109;
	public final static int DVZ_REASON_TXRX_NETLIB_SOCKET_CONNECT_FAILED = 0x0000710A; /**</connection created but socket connection could not be connected*/
	public final static int DVZ_REASON_TXRX_NETLIB_SEND_FAILED = 0x0000710B ;
	public final static int DVZ_REASON_TXRX_NETLIB_RECEIVE_DATA_FAILED = 0x0000710C ;
	public final static int DVZ_REASON_TXRX_CLIENT_FAILURE = 0x0000710D ; /**</client side failure - such as a bad request, can be ignored*/
	public final static int DVZ_REASON_TXRX_NETWORK_FAILURE = 0x0000710E ; /**</network failure occurred during transaction - such as a bad http status, may try again*/
	public final static int DVZ_REASON_TXRX_SERVER_FAILURE = 0x0000710F ;  /**</server failure, try again*/
	public final static int DVZ_REASON_TXRX_HTTP_BAD_STATUS_CODE = 0x00007110 ;
	public final static int DVZ_REASON_TXRX_BAD_URL = 0x00007111 ; /*/<parsed url is null*/
	
	/**
	 * The low three hex digits spell the HTTP status named: 0x7400 for 400, 0x7461 for 461. A
	 * status without a constant here has no matching reason.
	 */
	public final static int DVZ_REASON_TXRX_HTTP_STATUS_CODE_400 =0x00007400 ;
	public final static int DVZ_REASON_TXRX_HTTP_STATUS_CODE_401 =0x00007401 ;
	public final static int DVZ_REASON_TXRX_HTTP_STATUS_CODE_403 =0x00007403 ;
	public final static int DVZ_REASON_TXRX_HTTP_STATUS_CODE_421 =0x00007421 ;
	
	public final static int DVZ_REASON_TXRX_HTTP_STATUS_CODE_461 =0x00007461 ;
	public final static int DVZ_REASON_TXRX_HTTP_STATUS_CODE_466 =0x00007466 ;
	public final static int DVZ_REASON_TXRX_HTTP_STATUS_CODE_469 =0x00007469 ;
	public final static int DVZ_REASON_TXRX_HTTP_STATUS_CODE_472 =0x00007472 ;
	
	
    /************************************************
	* VAULT MODULE (Reasons: 0x9XXX)
	*/
	/**
	* Reasons (Modules: VAULT and Core Client, Reasons: 0x9000)
	*/
	/** Vault Sync Error Codes **/
 	public final static int DVZ_REASON_VAULT 				= 0x00009000 ;
 	public final static int DVZ_REASON_VAULT_SYNC_FAIL							= 0x00009200 ;
 	public final static int DVZ_REASON_VAULT_SYNC_SYSTEM_FAILURE 				= 0x00009300 ;	/**<Internal system failure on the server */ //0x9300 37632	
 	public final static int DVZ_REASON_VAULT_SYNC_NOT_FOUND 					= 0x00009302 ;	/**<Missing Entity */ 						//0x9302 37634
 	public final static int DVZ_REASON_VAULT_SYNC_DUPLICATION 					= 0x00009303 ;	/**<Duplicate MSISDN */ 					//0x9303 37635
	public final static int DVZ_REASON_VAULT_SYNC_INVALID_REQUEST				= 0x00009501 ;	/**<The structure of the request is invalid, missing tags, etc*/	//0x9501 38145
	public final static int DVZ_REASON_VAULT_SYNC_INVALID_OTP				    = 0x00009505 ;	/**<The One-Time-Password supplied for a challenged request was incorrect*/	//0x9505 38149
	public final static int DVZ_REASON_VAULT_SYNC_AUTH_FAILED					= 0x00009506 ;	/**<The credential used to authenticate the v_activationCode/ v_requester is invalid or locked*/	//0x9506 38150
	public final static int DVZ_REASON_VAULT_SYNC_ACTION_UNAUTHORIZED			= 0x00009508 ;	/**<The credential has not been granted permission to perform the requested action*/	//0x9508 38152
	public final static int DVZ_REASON_VAULT_SYNC_USER_UNKNOWN					= 0x00009509 ;	/**<The USER specified in the request is Unknown*/	//0x9509 38153
	/**
	 * The values jump from 0x9509 to 0x9510, skipping 0x950A–0x950F, so these codes cannot be
	 * reached by counting on from the previous one. The trailing decimal figure is the full hex
	 * value, here 38160.
	 */
	public final static int DVZ_REASON_VAULT_SYNC_USER_SUSPENDED				= 0x00009510 ;	/**<The USER specified in the request is suspended*/	//0x9510 38160
	public final static int DVZ_REASON_VAULT_SYNC_USER_LOCKED					= 0x00009511 ;	/**<The USER specified in the request is locked*/	//0x9511 38161
	public final static int DVZ_REASON_VAULT_SYNC_WALLET_UNKNOWN				= 0x00009512 ;	/**<The WALLET specified in the request is Unknown*/	//0x9512 38162
	public final static int DVZ_REASON_VAULT_SYNC_WALLET_DISABLED				= 0x00009513 ;	/**<The WALLET specified in the request is Disabled*/	//0x9513 38163
	public final static int DVZ_REASON_VAULT_SYNC_RESPONSE_SIZE					= 0x00009517 ;	/**<The response to the request exceeds device capabilities*/	//0x9517 38167
	public final static int DVZ_REASON_VAULT_SYNC_USER_EXPIRED					= 0x00009518 ;	/**<The USER specified in the request is expired*/			//0x9518 38168
	public final static int DVZ_REASON_VAULT_SYNC_CARD_UNKNOWN					= 0x00009537 ;	/**<The CARD specified in the request is Unknown*/			//0x9537 38199
 	public final static int DVZ_REASON_VAULT_SYNC_INVALID_EMAIL					= 0x00009520 ;	/**<The EMAIL specified in the request is Invalid*/			//0x9520 38176 //EMAIL INVALID
	public final static int DVZ_REASON_VAULT_SYNC_INVALID_PHONE					= 0x00009521 ;	/**<The PHONE specified in the request is Invalid*/			//0x9521 38177
	public final static int DVZ_REASON_VAULT_SYNC_INVALID_FAX					= 0x00009522 ;	/**<The FAX specified in the request is Invalid*/			//0x9522 38178
	public final static int DVZ_REASON_VAULT_SYNC_ACCOUNT_SUSPENDED				= 0x00009525 ;	/**<The ACCOUNT specified in the request is Suspended*/		//0x9525 38181
	public final static int DVZ_REASON_VAULT_SYNC_ACCOUNT_EXPIRED				= 0x00009526 ;	/**<The ACCOUNT specified in the request is Expired*/		//0x9526 38182
	public final static int DVZ_REASON_VAULT_SYNC_CARD_EXPIRED			        = 0x00009551 ;	/**<The CARD specified in the request is Expired*/			//0x9551 38225
	public final static int DVZ_REASON_VAULT_SYNC_QUESTION_UNKNOWN				= 0x00009552 ;	/**<The QUESTION specified in the request is Unknown*/		//0x9552 38226
	public final static int DVZ_REASON_VAULT_SYNC_ANSWER_UNKNOWN				= 0x00009553 ;	/**<The ANSWER specified in the request is Unknown*/			//0x9553 38227
	public final static int DVZ_REASON_VAULT_SYNC_QUESTION_ANSWERED             = 0x00009558 ;	/**<A question synchronized in a GuestSync or CardSync*/		//0x9558 38232		

	public final static int DVZ_REASON_VAULT_BAD_GUEST				            = 0x00009101 ;	/**<GUEST is corrupted or invalid*/		
	public final static int DVZ_REASON_VAULT_BAD_CARD					        = 0x00009102 ;	/**<CARD is corrupted or invalid*/			
	public final static int DVZ_REASON_VAULT_BAD_SEND							= 0x00009103 ;	/**<SEND is corrupted or fails validation*/	
	public final static int DVZ_REASON_VAULT_UNKNOWN_RECIPIENT					= 0x00009569 ;	/**<Recipient's DPUID is not known */			//0x9569 38249
	
	//MASC Error
	public final static int DVZ_REASON_VAULT_SYNC_MASC_ERROR					= 0x00009600 ;  //38400
	public final static int DVZ_REASON_VAULT_SYNC_MASC_ACCOUNT_LOCKED			= 0x00009601 ;	// 38401
	public final static int DVZ_REASON_VAULT_SYNC_MASC_ACCOUNT_SUSPENDED		= 0x00009602 ;	// 38402

	
	public final static int DVZ_REASON_VAULT_SYNC_INVALID_NICKNAME			    = 0x00009818 ;	/**<The nickname specified in the card-data->card-element->nickname is Invalid*/	
	public final static int DVZ_REASON_VAULT_SYNC_INVALID_ANSWER_NUMBER			= 0x00009820 ;	/**<The public answer|question specified in the card-data->question-answer->answer number/question number is Invalid*/					//0x9820 38944
	/**
	 * Values in this 0x98XX block are not in order, so look them up by name, not by position.
	 */
	public final static int DVZ_REASON_VAULT_SYNC_TOO_MANY_ELEMENTS				= 0x00009809 ;	/**<More than one card-element for a given facade type in one card|In case of a Public Answer|Question in an request where 1 response is expected*/	//0x9809 38921
	public final static int DVZ_REASON_VAULT_SYNC_MISSING_ELEMENT				= 0x00009808 ;	/**<A requested card-element, guest-element, public answer|question is missing*/																	//0x9808 38920
	public final static int DVZ_REASON_VAULT_SYNC_MISSING_ELEMENT_VALUE			= 0x00009807 ;	/**<A requested card-element or guest-element does not have a value*/	//0x9807 38919
	public final static int DVZ_REASON_VAULT_SYNC_INVALID_ELEMENT_VALUE			= 0x00009806 ;	/**<A provided element value does not match the expected formatting, ie. dateTime does not have a properly formatted ISO8601 date*/	//0x9806 38918
	public final static int DVZ_REASON_VAULT_SYNC_UPDATE_READ_ONLY_ELEMENT		= 0x00009813 ;	/**<A public element value was returned for update (which is unacceptable)*/	//0x9813 38931
	public final static int DVZ_REASON_VAULT_SYNC_MISSING_ELEMENTS				= 0x00009816 ;	/**<A requested get-card-data|get-guest-data does not have any elements in it*/	//0x9816 38934
	public final static int DVZ_REASON_VAULT_SYNC_CARD_OUT_OF_SYNC				= 0x00009829 ;	/**<The provided timestamp is forked, out of sync with the latest timestamp*/	//0x9829 38953
	public final static int DVZ_REASON_VAULT_SYNC_NOT_UPDATABLE_ANSWER			= 0x00009821 ;	/**<Update is not allowed for answers stored on the server*/	//0x9821 38945
	
	
	public static class UidType{
		public static final String CARD = "card";
		public static final String CARD_ELEMENT = "card-element";
		public static final String PROTOPYTE = "prototype";
		public static final String PROTOTYPE_ELEMENT = "prototype-element";
	}
	
	/**
	 * Plain holder with public mutable fields. Strings default to "" and code to 0, so an unfilled
	 * entry reads as empty rather than null.
	 */
	public static class ExtraInfo{
		public String uid = "";
		public String uidType = "";
		public int code = 0;
		public String invalidValue = "";
		public String description = "";
	}
 	
}
