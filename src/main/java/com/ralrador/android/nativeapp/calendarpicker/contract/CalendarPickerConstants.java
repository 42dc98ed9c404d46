package com.ralrador.android.nativeapp.calendarpicker.contract;

/**
 * Names shared between the month picker and the screens that start it.
 */
public class CalendarPickerConstants {

	public static class CalendarDatePicker {

		public static class IntentExtras {
			/** Result extra: the day picked, as a long epoch in milliseconds (its local midnight). */
			public static final String INTENT_EXTRA_EPOCH = "epoch";
		}
	}
}
