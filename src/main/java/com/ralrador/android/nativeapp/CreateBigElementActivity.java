/*
 * Edits one composite element of a card under construction, taking its prototype and collector
 * element from the top entry of the shared NativeAppHelper.cardContext parameter list. onCreate
 * shows a value field and one NewElementGroup per mobile sub-prototype still under its max
 * occurrence count. The activity serves as the groups' ICreateCardCallback: they hand it the
 * current edit field, pattern and calendar, then ask it to show date or time dialogs 11 and 12,
 * which write the picked value back into that field. Saving rebuilds the collector's children from
 * the inputs and validates each one. The back key, and a successful save while creating, remove
 * the top list entry.
 */
package com.ralrador.android.nativeapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.common.activities.WalletActivity;
import com.ralrador.android.common.business.model.CardCreationContext;
import com.ralrador.android.common.business.model.CardCreationParameter;
import com.ralrador.android.common.ui.interfaces.ICreateCardCallback;
import com.ralrador.android.nativeapp.ui.component.NewElementCardView;
import com.ralrador.android.nativeapp.ui.component.NewElementGroup;
import com.ralrador.android.nativeapp.ui.component.NewElementView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CreateBigElementActivity extends WalletActivity implements ICreateCardCallback {

	/**
	 * Groups in the order they were added to the layout; saveElement reads the inputs from these.
	 */
	private List<NewElementGroup> mNewElementGroupList = new ArrayList<NewElementGroup>();

	private EditText mBgElementValueEditText;
	private LinearLayout mNewElementGroupLayout;
	private DatasetElement mProtoElement;

	/**
	 * Card element receiving the values; null for a new element, in which case saveElement creates
	 * it.
	 */
	private CardElement mCollectorElement;
    private CardCreationContext mCardCreationContext;
    private CardCreationParameter mCardCreationParameter;

	private Dataset mPrototype;

	// IS creating a card from scratch.
	private boolean mIsCreating = false;

	private TextView mBgElementTitleText;

	/**
	 * Menu item ids; HELP opens dialog 9.
	 */
	private static final int SUBMIT = 16;
	private static final int HELP = 18;

	/**
	 * Shared picker state, set through setCurrentPattern, setCurrentEditField and
	 * setCurrentDateField before dialog 11 or 12 is shown, then read and written by the dialog
	 * listeners.
	 */
	private String mCurFieldPattern;
	private EditText mCurFieldEdit;
	private Calendar mCurFieldDate;
	
	/**
	 * Counter handed out by incrementFieldId; post-increment, so the first call returns 0.
	 */
	private int mFieldId =0;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "create_big_element"));
        // The launching screen appends its parameter to the CCP list, so the last entry belongs to
        // this screen; the list must hold at least one entry.
        mCardCreationContext = NativeAppHelper.cardContext;
        mPrototype = mCardCreationContext.getProto();
        mIsCreating = mCardCreationContext.isCreating();
        // Last item processed in CCPList
        int topIndex = NativeAppHelper.cardContext.getCCPList().size()-1;
        mCardCreationParameter = NativeAppHelper.cardContext.getCCPList().get(topIndex);
        mProtoElement = mCardCreationParameter.getProtoElement();
        mCollectorElement = mCardCreationParameter.getCollectorElement();

		// With no prototype element, no views are bound and no listeners, title or action bar are
		// set.
		if (this.mProtoElement != null) {
			mBgElementTitleText = (TextView) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "big_element_title"));
			mBgElementValueEditText = (EditText) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "big_element_value"));
			mNewElementGroupLayout = (LinearLayout) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "new_elements"));

			// No-value elements hide the value field; otherwise an existing non-empty value is
			// prefilled.
			if(mProtoElement.isNoValue()) {
				mBgElementValueEditText.setVisibility(View.GONE);
			}
			else if(mCollectorElement != null) {
				if(mCollectorElement.getValue().length() > 0) {
					mBgElementValueEditText.setText(mCollectorElement.getValue());
				}
			}
			this.mBgElementTitleText.setText(mProtoElement.getDisplayName());

			// Calculate eachBgElementChildGroup elements
			for (DatasetElement eachSubPrototypeElement : mProtoElement.getElements()) {
				// Sub-prototypes flagged not-mobile never get an input group.
				if(! eachSubPrototypeElement.isNotMobile()) {
					if(mCollectorElement != null) {
						// Check maxOccur
						int maxOccur = 0;
						for(CardElement eachChildElement : mCollectorElement.getElements()) {
							if(eachChildElement.getPrototypeElementUid().equals(eachSubPrototypeElement.getUid()) && eachChildElement.isNotMobile()) {
								maxOccur++;
							}
						}
						// Counts existing children of this prototype that are flagged not-mobile;
						// e.g. maxOccurs 2 with two such children skips the group, and with one it
						// adds it.
						if(maxOccur >= eachSubPrototypeElement.getMaxOccurs()) {
							continue;
						}
					}
					NewElementGroup newElementGroup = new NewElementGroup(this, eachSubPrototypeElement, mCollectorElement, this);
					mNewElementGroupLayout.addView(newElementGroup);
					mNewElementGroupList.add(newElementGroup);
				}
			}
			// let the cursor be on first editText
            if (! mNewElementGroupList.isEmpty()) {
	            // Focuses the first view in the first group whose collector element is absent or
	            // mobile, which matches the views saveElement reads.
	            NewElementGroup newElementGroup = mNewElementGroupList.get(0);
	            if (newElementGroup != null) {
		            List<NewElementView> neViewList = newElementGroup.getNewElementViewList();
		            if (!neViewList.isEmpty()) {
		                    for (NewElementView eachNewElementView : neViewList) {
		                            if ((eachNewElementView.getCollectorElement() == null ||
		                                 !eachNewElementView.getCollectorElement().isNotMobile())) {
		                            	if (eachNewElementView != null) {
		                            	    eachNewElementView.requestFocus();
		                            	}
		                                break;
		                            }
		                    }
		            }
	            }
            }
			final Button button = (Button) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "submit"));
			// Routed to onClick, which saves.
			button.setOnClickListener(this);

			setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "create_big_element_layout"));
			setTitle(mPrototype.getName());
			createActionBar();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mNewElementGroupList = null;
		mBgElementValueEditText = null;
		mNewElementGroupLayout = null;
		mProtoElement = null;
		mCollectorElement = null;
		mCardCreationContext = null;
		mCardCreationParameter = null;
		mPrototype = null;
	}

	@Override
	public void createActionBar() {
		// When the layout has a right action-bar icon, it becomes a save button handled by
		// onClick.
		super.createActionBar();
		ImageButton ibr = (ImageButton) findViewById (GlobalHelper.getResourceIdByName (getPackageName (), "id", "action_bar_right_icon"));
		if (ibr != null) {
			ibr.setImageResource (GlobalHelper.getResourceIdByName (getPackageName (), "drawable", "img_btn_save"));
			ibr.setOnClickListener (this);
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick (view);
		// Ids are resolved by resource name on each click; both the save icon and the submit
		// button run saveElement.
		if (view.getId() == GlobalHelper.getResourceIdByName (getPackageName (), "id", "action_bar_right_icon")) {
			saveElement();
		} else if (view.getId() == GlobalHelper.getResourceIdByName(getPackageName(), "id", "submit")) {
			saveElement();
		}
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back always drops the top CCP entry, creating or not, so the previous screen finds its
	    // own parameter on top; super then handles the key.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
		    // Pop (pre) element out of list
            int topIndex = NativeAppHelper.cardContext.getCCPList().size()-1;
            if (topIndex >= 0) {
                NativeAppHelper.cardContext.getCCPList().remove(topIndex);
            }
	    }
	    return super.onKeyDown(keyCode, event);
	}
    
	private void saveElement() {

		// A new collector element is tagged with the prototype uid so it can be matched to its
		// prototype later.
		if (mCollectorElement == null) {
			mCollectorElement = new CardElement();
			mCollectorElement.setPrototypeElementUid(mProtoElement.getUid());
		}

		// Set the value of this element
		if(!mProtoElement.isNoValue()) {
			mCollectorElement.setValue(mBgElementValueEditText.getText().toString());
		}
		// Children are cleared and rebuilt from the views; only views with no collector element or
		// a mobile one are added back.
		mCollectorElement.getElements().clear();
		for (NewElementGroup eachNewElementGroup : this.mNewElementGroupList) {
			DatasetElement protoElement = eachNewElementGroup.getProtoElement();
			String protoElementUid = protoElement.getUid();
			for (NewElementView eachNewElementView : eachNewElementGroup.getNewElementViewList()) {
				if (eachNewElementView.getCollectorElement() == null || !eachNewElementView.getCollectorElement().isNotMobile()) {
					CardElement collectorElement = eachNewElementView.getCollectorElement();

					if (collectorElement == null) {
						collectorElement = new CardElement();
						collectorElement.setPrototypeElementUid(protoElementUid);
					}
					
					mCollectorElement.getElements().add(collectorElement);

					collectorElement.setPrototypeElementUid(protoElementUid);
					// A view without a value field leaves the element's value unchanged.
					if (eachNewElementView.getNewValue() != null) {
						collectorElement.setValue(eachNewElementView.getNewValue().getText().toString());
					}

					// Keep the uid of an existing element
					if (eachNewElementView.getCollectorElement() != null) {
						// Reusing the existing uid keeps the child identified as the same element
						// instead of a new one.
						collectorElement.setUid(eachNewElementView.getCollectorElement().getUid());
					}
                        
                    String pattern = eachNewElementGroup.getProtoElement().getPattern();
                    String value = collectorElement.getValue();

	                    // Checked against the group prototype's pattern and field type; the first
	                    // failure shows an error and returns, leaving the screen open and the CCP
	                    // list untouched.
	                    if (!CardHelper.is_valid_value(value, pattern, eachNewElementGroup.getProtoElement().getFieldType())) {
		                    String errorMessage;
		                    if (value.equals("")) {
		                            errorMessage = "Value of \"" + eachNewElementGroup.getProtoElement().getName() + "\" cannot be empty";
		                    } else {
		                           errorMessage = "Value \"" + value + "\" of \"" + eachNewElementGroup.getProtoElement().getName() + "\" is not valid";
		                    }
		                    show_error(errorMessage);
		                    return;
	                    }
    			}
			}
		}

		// Only a create flow removes the entry here; otherwise the list is left as is before
		// finishing.
		if (mIsCreating) {
		    // Pop (pre) element out of list
            int topIndex = NativeAppHelper.cardContext.getCCPList().size()-1;
            if (topIndex >= 0) {
                NativeAppHelper.cardContext.getCCPList().remove(topIndex);
            }
		}

		myFinish();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 11 is the date picker, 12 the time picker and 9 the help dialog; any other id yields
		// null.
		switch (id) {
		// Date picker
		case 11:
			// Without a calendar supplied by a view, the picker starts at the current date and
			// time.
			if (this.mCurFieldDate == null) this.mCurFieldDate = Calendar.getInstance();		
			return new DatePickerDialog(this
					, new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(
								DatePicker view
								, int year
								, int mon
								, int mday) {
							mCurFieldDate.set(Calendar.YEAR, year);
							mCurFieldDate.set(Calendar.MONTH, mon);
							mCurFieldDate.set(Calendar.DATE, mday);
							SimpleDateFormat fmt = new SimpleDateFormat(mCurFieldPattern);
							mCurFieldEdit.setText (fmt.format(mCurFieldDate.getTime()));
							// A pattern containing "mm" also has minutes, so choosing a date
							// chains into the time picker; e.g. "dd/MM/yyyy HH:mm" opens dialog 12
							// next, "dd/MM/yyyy" does not.
							if (mCurFieldPattern.contains("mm"))
								showDialog(12);
						}
					}
					, this.mCurFieldDate.get(Calendar.YEAR)
					, this.mCurFieldDate.get(Calendar.MONTH)
					, this.mCurFieldDate.get(Calendar.DATE));

		// Time picker
		case 12:
			if (this.mCurFieldDate == null) this.mCurFieldDate = Calendar.getInstance();
			String pattern = this.mCurFieldPattern;
			if (pattern == null || pattern.length() == 0)
				pattern = "hh:mm a";
			// 24-hour mode unless the pattern has "mm a"; "HH:mm" gives 24-hour, the default
			// "hh:mm a" gives AM/PM.
			boolean format24hrs = pattern != null && pattern.indexOf("mm a") == -1; 
			return new TimePickerDialog(this
					, new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(
								TimePicker view
								, int hour
								, int minute) {
							// The pattern is read again when the time is set, because the platform
							// keeps a dialog created by showDialog and reuses it for later fields.
							String pattern = mCurFieldPattern;
							if (pattern == null || pattern.length() == 0)
								pattern = "hh:mm a";
							mCurFieldDate.set(Calendar.HOUR_OF_DAY, hour);
							mCurFieldDate.set(Calendar.MINUTE, minute);
							// Seconds are zeroed so a pattern that shows seconds prints 00, not
							// the time the picker was opened.
							mCurFieldDate.set(Calendar.SECOND, 0);							
							SimpleDateFormat fmt = new SimpleDateFormat(pattern);
							mCurFieldEdit.setText (fmt.format(mCurFieldDate.getTime()));
						}
					}
					, this.mCurFieldDate.get(Calendar.HOUR_OF_DAY)
					, this.mCurFieldDate.get(Calendar.MINUTE)
					, format24hrs);

		// Help
		case 9:
			return makeHelpDialog();
		}

		return null;
	}

	@Override
	public void createCustomMenu(Menu menu) {
		// Save is always offered; order 513 places Help after it.
		menu.add(0, SUBMIT, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "SaveCmd"))
			.setIcon (GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_submit"));

		// Help appears only when at least one sub-element has a description, the same test
		// makeHelpDialog uses to fill its message.
		if(hasHelpInfo())
			menu.add(0, HELP, 513, GlobalHelper.getResourceIdByName(getPackageName(), "string", "HelpCmd"))
					.setIcon (GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_help"));

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ok;
		// Items the base class handles are not handled again; only otherwise are SUBMIT and HELP
		// checked.
		ok = true == super.onMenuItemSelected(featureId, item);
		if (!ok) {
			ok = true;
			switch (item.getItemId()) {
				case SUBMIT:
					saveElement();
					break;
				case HELP:
					showDialog(9);
					break;
				default:
					ok = false;
					break;
			}
		}
		return ok;
	}

	private Dialog makeHelpDialog(){
		// Display name falls back to the name when empty, here and for each line below.
		String sTitle = (mProtoElement.getDisplayName().equals(""))? mProtoElement.getName() : mProtoElement.getDisplayName();
		sTitle += " " + getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "LabelHelp"));

		String sMessage = "";
		// One "Name: description" line per sub-element with a description, joined by newlines;
		// e.g. "Dose: per day" then "Route: oral".
		for(DatasetElement elmt : mProtoElement.getElements()){
			if(!elmt.getDescription().equals("")){
				if(!sMessage.equals(""))
					sMessage += "\n";

				String sElmtDsi = (elmt.getDisplayName().equals(""))? elmt.getName() : elmt.getDisplayName();
				sMessage += sElmtDsi;
				sMessage += ": ";
				sMessage += elmt.getDescription();
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(sTitle).setMessage(sMessage);
		return builder.create();
	}

	private boolean hasHelpInfo(){
		boolean hasHelp = false;

		for(DatasetElement elmt : mProtoElement.getElements()){
			if(!elmt.getDescription().equals("")){
				hasHelp = true;
				break;
			}
		}

		return(hasHelp);
	}
	
	/**
	 * Frequency, occurrence and refill callbacks do nothing on this screen.
	 */
	@Override
	public void processFrequencyChange(String pFrequency) {
	}
	
	@Override
	public void processOccursChange(int position) {
	}

	@Override
	public  void processRefillsNumber(int pPosition) {
	}
	@Override
	public void showDialogActivity(int pId) {
		// Lets groups open dialogs 11, 12 or 9 through this activity.
		showDialog(pId);
	}
	 
	@Override
	public void removeDialogActivity(int pId) {
		// Drops the kept dialog so the next showDialog builds it again from the current calendar.
		removeDialog(pId);
	} 

	@Override
	public void setCurrentEditField(EditText pEditText) {
		// Target field of the next date or time pick.
		mCurFieldEdit = pEditText;
	}
	
	@Override
	public void setCurrentPattern(String pPattern) {
		mCurFieldPattern = pPattern;
	}
	@Override
	public void setCurrentDateField(Calendar pCalendar) {
		mCurFieldDate = pCalendar;
		
	}
	@Override
	public void show_errorActivity(String msg) {
		show_error(msg);

	}
	
	@Override
	public boolean isPrescription() {
		// This screen never runs a prescription flow, so groups get false.
		return false;

	}
	@Override
	public void openImageIntent (NewElementCardView pNewElementCardView){
	}
	
	
	@Override
	public int getFieldId() {
		return this.mFieldId ;
	}
	
	@Override
	public int incrementFieldId() {
		// Returns the id before incrementing, so consecutive calls give 0, 1, 2.
		return this.mFieldId ++;
	}
}
