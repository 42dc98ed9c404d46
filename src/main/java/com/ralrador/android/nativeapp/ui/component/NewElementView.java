/*
 * Renders one occurrence of a prototype element inside a NewElementGroup. A prototype without
 * child elements gets an inline EditText with key listeners, focus-loss validation and date or
 * time pickers. One with child elements gets a tappable label that opens CreateBigElementActivity.
 * Values come from the collector element when one is given, otherwise from the prototype's
 * default. The minus button removes this view from both the group's children and its shared list,
 * then reopens the add control and moves focus to a neighbour.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.DialerKeyListener;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.common.business.model.CardCreationParameter;
import com.ralrador.android.common.ui.interfaces.ICreateCardCallback;
import com.ralrador.android.nativeapp.CreateBigElementActivity;
import com.ralrador.android.nativeapp.NativeAppHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressLint("ViewConstructor")
public class NewElementView extends LinearLayout
{

	private TextView mNameTextView;

	/**
	 * Null for a new occurrence, in which case the prototype's default value, hints and
	 * description are used instead.
	 */
	private CardElement mCollectorElement;
	private EditText mNewValueEt;
	private ImageButton mMinusImageButton;
	private String mDefaultValue;

	private NewElementGroup mNewElementGroup;
	private ICreateCardCallback mCreateCardCallback;
	
	public void setCollectorElement(CardElement mCollectorElement) {
		this.mCollectorElement = mCollectorElement;
	}

	public CardElement getCollectorElement() {
		return mCollectorElement;
	}

	public NewElementView(Context context, NewElementGroup newElementGroup,
			CardElement collectorElement, ICreateCardCallback pCreateCardCallback)
	{
		super(context);

		mNewElementGroup = newElementGroup;
		mCreateCardCallback = pCreateCardCallback;

		setCollectorElement(collectorElement);

		// The layout must be inflated first, because setMinusButton finds the image button inside
		// it.
		buildNonListItems(context);
		setMinusButton();
	}
	
	private void buildNonListItems(Context context)
	{
		// An empty child list means the element holds a single value edited inline; otherwise only
		// a label is shown and the children are edited in CreateBigElementActivity.
		if( mNewElementGroup.getProtoElement().getElements().isEmpty() )
        {  
			buildNonListItemsPlain(context);                
        }
        else
        {		
			inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "create_big_element_item"), this);

			mNameTextView = (TextView)findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "big_element_name"));
			if (mNewElementGroup.getProtoElement().isNoValue())
			{
				mNameTextView.setText(mNewElementGroup.getProtoElement().getName());
			}
			else
			{
				// Shows the collector's value when one exists, otherwise the prototype's default.
				mNameTextView.setText(getCollectorElement() != null? getCollectorElement().getValue(): mNewElementGroup.getProtoElement().getDefaultValue());
			}			

			mNameTextView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) 
				{
					Intent i = new Intent(mNewElementGroup.mContext, CreateBigElementActivity.class);

					CardCreationParameter ccPara = new CardCreationParameter();

					ccPara.setProtoElement(mNewElementGroup.getProtoElement());
					ccPara.setCollectorElement(getCollectorElement());

					// The Intent carries no extras; the parameter is handed over by appending it
					// to NativeAppHelper.cardContext's CCP list just before the activity starts.
					NativeAppHelper.cardContext.getCCPList().add(ccPara);
		
					context.startActivity(i);
				}
			});
        }	          
	}

	private void setMinusButton()
	{
		setMinusImageButton((ImageButton)findViewById(GlobalHelper.getResourceIdByName("id", "image")));
		getMinusImageButton().setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				List<NewElementView> valueList = mNewElementGroup.getNewElementViewList();

				// The index is taken before removal, because it is needed afterwards to choose
				// which occurrence gets focus.
				int index = valueList.indexOf(NewElementView.this);
				mNewElementGroup.removeView(NewElementView.this);
				valueList.remove(NewElementView.this);

				int size = valueList.size();
				// Any removal that drops the count below maxOccurs reopens the add control that
				// NewElementGroup disabled at the limit.
				if (size < mNewElementGroup.getProtoElement().getMaxOccurs()){
					View elementName = mNewElementGroup.getNewElementNameView()
							.findViewById(
									GlobalHelper.getResourceIdByName("id", "element_name")
									);

					elementName.setFocusable(true);
					elementName.setFocusableInTouchMode(true);

					ImageView imageView =  (ImageView) mNewElementGroup.getNewElementNameView()
							.findViewById(
									GlobalHelper.getResourceIdByName("id", "image")
									);
					if (imageView != null){
						imageView.setVisibility(View.VISIBLE);
					}

				}

				NewElementView createElementValue;

				// Focus walks back to the nearest earlier occurrence that has a child view (null
				// collector or not isNotMobile); for example, removing C from [A, B flagged not
				// mobile, C] skips B and focuses A. If none qualifies, no focus is requested; at
				// index 0 the name row gets focus.
				if (index > 0){
					for (int i = index - 1; i >= 0; i--){
						createElementValue = valueList.get(i);
						if(createElementValue.getCollectorElement() == null || !createElementValue.getCollectorElement().isNotMobile()){
							createElementValue.requestFocus();
							break;
						}
					}
				}else{
					LinearLayout elementName = (LinearLayout) mNewElementGroup.getNewElementNameView()
							.findViewById(
									GlobalHelper.getResourceIdByName("id", "element_name")
									);

					elementName.requestFocus();
				}
			}				
		});
	}


	protected void buildNonListItemsPlain(Context context)
	{

		int tmp_layout = GlobalHelper.getResourceIdByName(context.getPackageName(), "layout","create_element_value");
		inflate(context, tmp_layout, this);
		setNewValue((EditText) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id","value")));
		// Type 12 accepts only digits and a dot; types not listed keep the layout's input
		// settings.
		switch( mNewElementGroup.getProtoElement().getFieldType())
        {
            case 12:{
                getNewValue().setInputType(InputType.TYPE_CLASS_NUMBER);
                getNewValue().setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                }
                break;
            // phone number
            case 14:
                {
                getNewValue().setKeyListener(DialerKeyListener.getInstance());
                }
                break;         
        }
        
		// Validation runs only when focus leaves: a valid value turns black, an invalid non-empty
		// one turns red, and an invalid empty one keeps its current colour, so a blank field is
		// not flagged.
		getNewValue().setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			public void onFocusChange(View pView, boolean hasFocus) 
			{
				EditText edit = (EditText)pView;
                String value = edit.getText().toString();
                String pattern = mNewElementGroup.getProtoElement().getPattern();
				if (!hasFocus)
				{			
					if (!CardHelper.is_valid_value(value, pattern, 
                            mNewElementGroup.getProtoElement().getFieldType()) )
                    {
						if (!value.equals(""))
                        {
							edit.setTextColor(Color.RED);	
						}
					}
                    else
                    {
                        edit.setTextColor(Color.BLACK);
                    }
				}
			}
		});
        
        // date, time and date-time fields
        if ((    mNewElementGroup.getProtoElement().getFieldType() == 3
              || mNewElementGroup.getProtoElement().getFieldType() == 4
              || mNewElementGroup.getProtoElement().getFieldType() == 9))
        {
            // These fields are filled through picker dialogs instead of typing.
            buildDateTime();
        }
        
		
		EditText edit = getNewValue();
		// An existing value always wins over the prototype default and hints.
		if (mCollectorElement != null)
		{
			edit.setText(mCollectorElement.getValue());		
			
			
			// A read-only occurrence disables the EditText and this row's image view and sets
			// italics; the italic is also applied to the group's shared name row, so one read-only
			// occurrence changes the header for all.
			if (mCollectorElement.isReadonly()){
				edit.setEnabled(false);
				edit.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
				findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image")).setEnabled(false);
				mNewElementGroup.getNewElementNameView().getTextView().setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
			}			
		}
		else
		{
			edit.setText(mNewElementGroup.getProtoElement().getDefaultValue());
            // Hint rules: a type-3 field with a non-empty pattern shows the pattern. Otherwise,
            // for example, prototype value 3 with an empty default and description d gives "* d".
            if (mNewElementGroup.getProtoElement().getFieldType() == 3
                    &&  !mNewElementGroup.getProtoElement().getPattern().equals(""))
            {
                edit.setHint(mNewElementGroup.getProtoElement().getPattern());
            }
			else
            {
                String hint = "";
                // value type 3 gets a "*" marker
                if( 3 == mNewElementGroup.getProtoElement().getValue())
                {
                    hint += "*";
                }
                if( "".equals(mNewElementGroup.getProtoElement().getDefaultValue()) &&
                    !"".equals(mNewElementGroup.getProtoElement().getDescription()) )
                {
                    if( hint != "" )
                    {
                        hint += " ";
                    }
                    hint += mNewElementGroup.getProtoElement().getDescription();
                }
                if( hint != "" )
                {
                    edit.setHint(hint);
                }
            }
            
			
			if (mDefaultValue != null) {
				edit.setText(mDefaultValue);
			}
		
		}
		
	}
	
	private void buildDateTime()
	{
		// Making the field non-focusable sends taps to the click listener instead of the keyboard,
		// and the focus-loss validation above never fires for it.
		getNewValue().setFocusable(false);
		getNewValue().setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				EditText edit = (EditText)v;
				String  value = edit.getText().toString();

				String pattern = mNewElementGroup.getProtoElement().getPattern();

				// Fallback patterns for a null or empty prototype pattern; all three field types
				// that reach this method get one.
				if ((pattern == null || pattern.length() == 0)){
					if (mNewElementGroup.getProtoElement().getFieldType() == 9) {
						pattern = "MMM dd, yyyy h:mm a";
					}
					else if (mNewElementGroup.getProtoElement().getFieldType() == 4) {
						pattern = "h:mm a";
					}
					else if (mNewElementGroup.getProtoElement().getFieldType() == 3) {
						pattern = "MMM dd, yyyy";
					}
					
				}

				// The field, pattern and calendar are stored on the callback before the dialog is
				// requested, so the callback holds them when the dialog is shown.
				mCreateCardCallback.setCurrentEditField(edit);
				mCreateCardCallback.setCurrentPattern(pattern);

				
				Date tempDate;
				Calendar calendar = GregorianCalendar.getInstance();
				// The current text is parsed with the chosen pattern; any failure, such as empty
				// text or a mismatch, falls back to the current time, so an empty field opens at
				// now.
				try{
					SimpleDateFormat sdf = new SimpleDateFormat(pattern);				
					tempDate = sdf.parse(value);

				}catch(Exception e){
					tempDate = new Date();
				}
				calendar.setTime(tempDate);
				mCreateCardCallback.setCurrentDateField(calendar);

				// Types 9 and 3 use dialog 11; type 4 uses dialog 12. Each dialog is removed on
				// the callback before it is shown again.
				if (	mNewElementGroup.getProtoElement().getFieldType() == 9 || 
						mNewElementGroup.getProtoElement().getFieldType() == 3) {

					mCreateCardCallback.removeDialogActivity(11);
					mCreateCardCallback.showDialogActivity(11);
				}
				else {

					mCreateCardCallback.removeDialogActivity(12);
					mCreateCardCallback.showDialogActivity(12);
				}

			}
		});	
	}



	public void setMinusImageButton(ImageButton mMinusImageButton) {
		this.mMinusImageButton = mMinusImageButton;
	}

	public ImageButton getMinusImageButton() {
		return mMinusImageButton;
	}

	public void setNewValue(EditText mNewValueEt) {
		this.mNewValueEt = mNewValueEt;
	}

	public EditText getNewValue() {
		return mNewValueEt;
	}
}
