/*
 * Card-creation views use these callbacks to reach their host. They track the current date, edit
 * field and pattern, and hand out field ids. They open an image intent for a NewElementCardView,
 * and they react to changes in refills, occurrences and frequency. They also show or remove
 * dialogs and show errors.
 */
package com.ralrador.android.common.ui.interfaces;

import android.widget.EditText;

import com.ralrador.android.nativeapp.ui.component.NewElementCardView;

import java.util.Calendar;

public interface ICreateCardCallback {

	public void setCurrentDateField(Calendar c);
	
	public int getFieldId();
	
	public int incrementFieldId();
	public void setCurrentEditField(EditText editText);
	public void setCurrentPattern(String p);
	public boolean isPrescription();
	public void openImageIntent(NewElementCardView pNewElementCardView);
	public void processRefillsNumber(int newRefillsNum);
	public void processOccursChange(int i);
	public void processFrequencyChange(String frequencyNum);
	public void showDialogActivity(int key);
	public void show_errorActivity(String errorMsg);
	public void removeDialogActivity(int requestId);
}
