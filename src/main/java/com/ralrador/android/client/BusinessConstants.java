/*
 * Defines string constants for element and type names, grouped under the nested ElementName class.
 * Each one is a static final String set from a literal, so the compiler copies its value into
 * every class that uses it. A changed value therefore takes effect only in classes that are
 * compiled again afterwards.
 */
package com.ralrador.android.client;

public class BusinessConstants {

    /**
     * Holds every name as a public constant; the class has no state, and nothing here needs an
     * instance.
     */
    public static class ElementName {

        public final static String ELEMENT_NAME_REF					= "Reference";

        /**
         * Medication element name and its two notification variants.
         */
        public final static String ELEMENT_NAME_MED					= "Medication";
        public final static String ELEMENT_NAME_MED_NOTIFICATION	= "MedicationNotification";
        public final static String ELEMENT_NAME_REFILL_NOTIFICATION	= "RefillNotification";

        /**
         * Names for notification and message content and for parts such as title, email and
         * location.
         */
        public final static String ELEMENT_NAME_NOTIFICATION	    = "Notification";
        public final static String ELEMENT_NAME_MESSAGE				= "Message";
        public final static String ELEMENT_NAME_TITLE				= "Title";
        public final static String ELEMENT_NAME_EMAIL				= "Email";
        public final static String ELEMENT_NAME_LOCATION			= "Location";
        /**
         * These four values are type names rather than element names, written in lowercase with
         * hyphens, unlike the capitalised names around them.
         */
        public final static String ELEMENT_TYPE_SEQ					= "sequence";
        public final static String ELEMENT_TYPE_CHOICE				= "choice";
        public final static String ELEMENT_TYPE_MULTI_CHOICE		= "multi-choice";
        public final static String ELEMENT_TYPE_LINK				= "link";
        public final static String ELEMENT_NAME_ALERT				= "Alert";

        /**
         * Recipient, sender and schedule names, followed by the start date, end date, frequency,
         * status and time names.
         */
        public final static String ELEMENT_NAME_TO					= "To";
        public final static String ELEMENT_NAME_FROM				= "From";
        public final static String ELEMENT_NAME_SCHEDULE			= "Schedule";
        public final static String ELEMENT_NAME_START_DATE			= "StartDate";
        public final static String ELEMENT_NAME_END_DATE			= "EndDate";
        public final static String ELEMENT_NAME_FREQUENCY			= "Frequency";
        public final static String ELEMENT_NAME_STATUS				= "Status";
        public final static String ELEMENT_NAME_TIME				= "Time";
        /**
         * Six numbered time slots, Time1 to Time6, each a separate name.
         */
        public final static String ELEMENT_NAME_TIME_1				= "Time1";
        public final static String ELEMENT_NAME_TIME_2				= "Time2";
        public final static String ELEMENT_NAME_TIME_3				= "Time3";
        public final static String ELEMENT_NAME_TIME_4				= "Time4";
        public final static String ELEMENT_NAME_TIME_5				= "Time5";
        public final static String ELEMENT_NAME_TIME_6				= "Time6";
        /**
         * Names for the interval between refills and for the refill count.
         */
        public final static String ELEMENT_NAME_DAYS_BETWEEN_REFILLS= "DaysBetweenRefills";
        public final static String ELEMENT_NAME_REFILLS_NUMBER		= "RefillsNumber";
        public final static String ELEMENT_NAME_ADDRESS				= "Address";
        public final static String ELEMENT_NAME_PHONE_NUMBER		= "PhoneNumber";
        /**
         * Names for repetition within a day, week, month and year.
         */
        public final static String ELEMENT_NAME_TIME_IN_DAY			= "TimeInDay";
        public final static String ELEMENT_NAME_DAYS_IN_WEEK		= "DaysInWeek";
        public final static String ELEMENT_NAME_WEEKS_IN_MONTH		= "WeeksInMonth";
        public final static String ELEMENT_NAME_DAYS_IN_MONTH		= "DaysInMonth";
        public final static String ELEMENT_NAME_MONTHS_IN_YEAR		= "MonthsInYear";
        public final static String ELEMENT_NAME_DATE				= "Date";
        public final static String ELEMENT_NAME_NAME				= "Name";
        public final static String ELEMENT_NAME_PERIOD				= "Period";
        public final static String ELEMENT_NAME_OCCURS				= "Occurs";

        /**
         * Time range names and the monthly and yearly repeat names.
         */
        public final static String ELEMENT_NAME_END_TIME			= "EndTime";
        public final static String ELEMENT_NAME_START_TIME			= "StartTime";
        public final static String ELEMENT_NAME_MONTHLY_REPEAT		= "MonthlyRepeat";
        public final static String ELEMENT_NAME_YEARLY_REPEAT		= "YearlyRepeat";

        /**
         * Attachment element name, the last constant in the group.
         */
        public final static String ELEMENT_NAME_ATTACHMENT		    = "Attachment";

    }
}
