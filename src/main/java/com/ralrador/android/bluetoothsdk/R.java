package com.ralrador.android.bluetoothsdk;

public final class R
{
    public static final class string
    {
        public static final int app_name = 2131493122;
        public static final int home_app_name = 2131493159;
    }

    public static final class array
    {
        public static final int bluetooth_class_key;
        public static final int bluetooth_class_label;
        public static final int bluetooth_major_class_key;
        public static final int bluetooth_major_class_label;
        public static final int bluetooth_service_key;
        public static final int bluetooth_service_label;

        static
        {
            bluetooth_class_key = 2131230720;
            bluetooth_class_label = 2131230721;
            bluetooth_major_class_key = 2131230722;
            bluetooth_major_class_label = 2131230723;
            bluetooth_service_key = 2131230724;
            bluetooth_service_label = 2131230725;
        }
    }
}
