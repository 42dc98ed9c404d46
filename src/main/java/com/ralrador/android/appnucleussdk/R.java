package com.ralrador.android.appnucleussdk;

/**
 * R code auto generated
 */
public final class R
{
    public static final class drawable
    {
        public static final int notification_icon;

        static
        {
            notification_icon = 2130837680;
        }
    }

    public static final class string
    {
        public static final int app_name = 2131493122;
        public static final int c2dm_key = 2131493126;
        public static final int c2dm_sender = 2131493127;
        public static final int ERROR_ACCOUNT_NOT_ACCESSIBLE = 2131492908;
        public static final int ERROR_ACT_CODE_BAD_LEN = 2131492909;
        public static final int ERROR_ANSWER_NOT_UPDATABLE = 2131492910;
        public static final int ERROR_APPEND_CODE = 2131492911;
        public static final int ERROR_APPEND_SUPPORT = 2131492912;
        public static final int ERROR_APPEND_SUPPORT2 = 2131492913;
        public static final int ERROR_BAD_USER_PIN = 2131492914;
        public static final int ERROR_CONFIG_FILE_LOAD = 2131492915;
        public static final int ERROR_CONTACT_SERVICE = 2131492916;
        public static final int ERROR_CRED_LIMIT_EXCEEDED = 2131492917;
        public static final int ERROR_CRED_LOCKED = 2131492918;
        public static final int ERROR_CRED_PROVISIONED = 2131492919;
        public static final int ERROR_DATABASE = 2131492920;
        public static final int ERROR_EMPTY_CARD_NICKNAME = 2131492921;
        public static final int ERROR_EMPTY_ELEMENT_VALUE = 2131492922;
        public static final int ERROR_EMPTY_FREE_TXT_ANSWER = 2131492923;
        public static final int ERROR_FAIL_UPDATE = 2131492924;
        public static final int ERROR_GENERAL = 2131492926;
        public static final int ERROR_INVALID_ACT_CODE = 2131492927;
        public static final int ERROR_INVALID_ELEMENT_VALUE = 2131492928;
        public static final int ERROR_INVALID_EMAIL = 2131492929;
        public static final int ERROR_INVALID_FAX = 2131492930;
        public static final int ERROR_INVALID_NAME = 2131492931;
        public static final int ERROR_INVALID_PHONE = 2131492932;
        public static final int ERROR_INVALID_SYNC = 2131492933;
        public static final int ERROR_KEYSTORE_DELETED = 2131492934;
        public static final int ERROR_MASC_SERVER_CONECTION_FAILED = 2131492935;
        public static final int ERROR_MISSING_ELEMENT = 2131492936;
        public static final int ERROR_NETWORK = 2131492937;
        public static final int ERROR_NEW_ACCESS_CODE_BAD_LEN = 2131492938;
        public static final int ERROR_NEW_ACCESS_CODE_MISTYPED = 2131492939;
        public static final int ERROR_NO_CARDS_SEL = 2131492940;
        public static final int ERROR_NO_SERIAL_NUMBER = 2131492941;
        public static final int ERROR_OLD_DATA = 2131492942;
        public static final int ERROR_PASSWORD_VALIDATION = 2131492943;
        public static final int ERROR_PATTERN_MISMATCH = 2131492944;
        public static final int ERROR_QUESTION_EXP = 2131492945;
        public static final int ERROR_SERVER = 2131492946;
        public static final int ERROR_TOO_MANY_ELEMENTS = 2131492947;
        public static final int ERROR_UNKNOWN_RECIPIENT = 2131492948;
        public static final int ERROR_USERNAME_ANOTHER = 2131492949;
        public static final int ERROR_VAULT_SYNC_ACCOUNT_EXPIRE = 2131492950;
        public static final int ERROR_VAULT_SYNC_ACCOUNT_LOCK = 2131492951;
        public static final int ERROR_VAULT_SYNC_ACCOUNT_SUSPEND = 2131492952;
        public static final int ERROR_WALLET_NOT_FOUND = 2131492953;
    }

    public static final class style
    {
        public static final int AppTheme = 2131558401;
        public static final int AppBaseTheme = 2131558400;
    }
}
