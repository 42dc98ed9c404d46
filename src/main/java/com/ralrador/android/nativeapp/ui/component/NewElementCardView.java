/*
 * Builds one value row of a card-creation form for the prototype element held by the owning
 * NewElementCardGroup. The constructor reads the prototype's field type, type, name and child
 * elements and picks one builder: drug picker, nested-element link, free list, spinner or link
 * list, multi-choice dialog, radio group, image file, or plain text. Each builder inflates its
 * layout, stores the editable view through setNewValue and draws new view ids from the
 * ICreateCardCallback counter, so the ids depend on the order in which fields are built. The
 * collector element carries an existing value in and, for multi-choice and nested elements,
 * receives the edited value. The minus button removes the row from the group's view list and
 * restores the group's plus button and focus.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.FileHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.LogHelper;
import com.ralrador.android.client.OTAHelper;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.model.CardCreationParameter;
import com.ralrador.android.common.ui.interfaces.ICreateCardCallback;
import com.ralrador.android.nativeapp.CreateBigElementActivity;
import com.ralrador.android.nativeapp.DrugListActivity;
import com.ralrador.android.nativeapp.NativeAppHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A single occurrence of a prototype element's value in the form; the group keeps the list of
 * these rows and the maxOccurs limit that clickMinusButton checks.
 */
@SuppressLint("ViewConstructor")
public class NewElementCardView extends LinearLayout {

	/**
	 * Existing card element whose value is shown, or null for a new entry; the multi-choice and
	 * nested-element click handlers create it on demand, so it can become non-null after
	 * construction.
	 */
	private CardElement mCollectorElement;

	/**
	 * Primary input view, found by the "value" id or by "text_value" for free lists; its concrete
	 * class (EditText, TextView, Spinner, RadioGroup or ImageView) depends on which builder ran,
	 * and the casts elsewhere rely on that pairing.
	 */
	private View mNewValueEt;
	/**
	 * Spinner paired with the text field in free lists; it stays null for every other layout.
	 */
	private View mExtraNewValueEt;
	private ImageButton mMinusImageBtn;
	private NewElementCardGroup mNewElementGroup;
	private Context mContext;
	private TextView mBigElementNameTextView;
	/**
	 * Value used to pre-fill the field; for file fields it is a file name relative to the
	 * application file folder.
	 */
	private String mDefaultValue;
	private ICreateCardCallback mCreateCardCallback;
	/**
	 * Radio buttons created by buildRadiobox; null for every other layout.
	 */
	private View[] mSubViews;
	/**
	 * String tag kept apart from View's object tag; file rows store the copied file's name here so
	 * clickMinusButton can delete that file.
	 */
	private String mTag;

	/**
	 * Card elements already chosen in a multi-choice field, collected from the collector element
	 * when the view is built.
	 */
	private ArrayList<CardElement> mSubElements = new ArrayList<CardElement>();
	
    	/**
    	* Constructor
    	* 
    	* @param pNewElementCardGroup the owning group
    	* @param collectorElement the collected element
    	*/	
	public NewElementCardView(final Context context, NewElementCardGroup pNewElementCardGroup, CardElement collectorElement,
			ICreateCardCallback pCreateCardCallback, String pDefaultValue) {
		super(context);
		this.mContext = context;
		this.mDefaultValue = pDefaultValue;
		this.mCreateCardCallback = pCreateCardCallback;
	        mNewElementGroup = pNewElementCardGroup;
		
		// The flags below depend only on the group's prototype element and the callback; the
		// collector element has no effect on which layout is used.
		setCollectorElement(collectorElement);
		boolean isDrug = false;
		boolean isFile  = false;
		boolean isList = false; 
		boolean isMultiChoice  = false; 		
		boolean isLink = false; 
		boolean isRadibox = false;

		// Prescription cards replace the text field of the prototype element named "Name" with a
		// drug picker.
		if (this.mCreateCardCallback.isPrescription() && mNewElementGroup.getProtoElement().getName().equals("Name")) {
			isDrug = true;
	        }
		
		if (mNewElementGroup.getProtoElement().getFieldType() == 6) {
			isFile = true;
	        }		
		
		if(mNewElementGroup.getProtoElement().getFieldType() == 2) {
			isList = true;
		}	
		
		// Multi-choice needs both field type 8 and type 4; field type 8 with any other type falls
		// through to the later builders.
		if(mNewElementGroup.getProtoElement().getFieldType() == 8 && mNewElementGroup.getProtoElement().getType() == 4) {
                        
			isMultiChoice = true;
		} 		

		// A link is chosen by type 5 alone, whatever the field type.
		if (mNewElementGroup.getProtoElement().getType() == 5) {
			isLink = true;
		} 

                if (mNewElementGroup.getProtoElement().getFieldType() == 16) {                                               
			isRadibox = true;
		}

		// Branch order matters: the drug check wins, then a prototype with children that is not a
		// list, multi-choice, link or radio box becomes a nested-element link, then list or link,
		// multi-choice, radio box, file, and plain text last. For example field type 6 with child
		// elements goes to buildBigElementWithChildren, not buildFile.
		if (isDrug) {
			buildDrugList(context);
		} else if (!mNewElementGroup.getProtoElement().getElements().isEmpty() && !isList && !isMultiChoice && !isLink && !isRadibox) {
			buildBigElementWithChildren(context);
	        } else if (isList || isLink) {
	        	// Only a list can be free; a link always goes to the spinner builder.
	        	boolean isFreeList = false;
	        	if (isList) {
	           		isFreeList = mNewElementGroup.getProtoElement().isFreeList();
	        	}
	        	if (isFreeList) {
	        		buildFreeList(context);
	        	} else {
	        		buildListOrLink(context, isLink);
	        	}
	        	
	        } else if (isMultiChoice) {
			buildMultiChoice(context);
		} else {

                        if (isRadibox) {                                
                                buildRadiobox(context);
			} else if (isFile) {
				buildFile(context);
	        } else {
	        		buildNonListItems(context);
	        	}
			

	        }
		// Each inflated layout must contain a view with id "image", because setMinusButton casts
		// and wires it without a null check.
		setMinusButton();			

		// buildBigElementWithChildren never calls setNewValue, so nested-element rows have no
		// value view and skip the animation.
		if (context != null && getNewValue() != null) {
	        Animation anim = null;
	        
	        
		// The direction alternates with the counter-issued id: even ids slide right and odd ids
		// slide left, so consecutive fields enter from opposite sides.
		if (getNewValue().getId() % 2 == 0) {
                        anim = AnimationUtils.loadAnimation(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "anim", "slide_right"));
                } else {
                        anim = AnimationUtils.loadAnimation(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "anim", "slide_left"));
                }

		// Delays the start by 50 milliseconds.
		anim.setStartOffset(50);
                getNewValue().setAnimation(anim);
	        }
		
	}

    public void setCollectorElement(final CardElement pCollectorElement) {
	this.mCollectorElement = pCollectorElement;
    }

    public CardElement getCollectorElement() {
	return this.mCollectorElement;
    }

	/**
	 * @param pValue the value view to set
	 */
	public void setNewValue(final View pValue) {
		this.mNewValueEt = pValue;
	}

	/**
	 * @return the value view
	 */
	public View getNewValue() {
		return this.mNewValueEt;
	}

	public View getExtraNewValue() {
		return this.mExtraNewValueEt;
	}
	
	/**
	 * @param pValue the extra value view to set
	 */
	private void setExtraNewValue(final View pValue) {
		this.mExtraNewValueEt = pValue;
	}

	/**
	 * @return the sub views
	 */
	public View[] getSubViews() {
		return this.mSubViews;
	}

	/**
	 * Overrides View.getTag with a String return; setTag(String) below is an overload, so
	 * View.setTag(Object) does not change what this getter returns.
	 */
	@Override
	public String getTag() {
		return mTag;
	}

	public void setTag(String tag) {
		mTag = tag;
	}

	/**
     * Build the file field.
     * 
     * @param context
     */
    private void buildFile(final Context context){
 		int tmp_layout = GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "create_element_file");
	        inflate(context, tmp_layout, this);

                setNewValue(findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "value")));

                // The counter is incremented before it is read, so the row receives the next
                // unused number and the animation parity follows it.
                this.mCreateCardCallback.incrementFieldId();
                getNewValue().setId(this.mCreateCardCallback.getFieldId());

		// With a default name, the file is copied under a new name so this row owns its own copy;
		// clickMinusButton can later delete that copy without touching the source.
		if (mDefaultValue != null && mDefaultValue.length() > 0) {
			File root = FileHelper.getApplicationFileFolderPlain(mContext);
			// Names are millisecond timestamps bumped until unused; if files named stamp and
			// stamp+1 already exist, the copy is named stamp+2.
			long stamp = System.currentTimeMillis();
			while (new File(root, String.valueOf(stamp)).exists()) {
				stamp++;
			}
			String fname = String.valueOf(stamp);
			File fileDest = new File(root, fname);
			File fileSrc = new File(root, mDefaultValue);
			// A missing source leaves the image empty and the tag unset, so removing the row
			// deletes nothing.
			if (fileSrc.exists()) {
				try {
					FileHelper.copyFile(fileSrc, fileDest);
                    Uri fileUri = Uri.fromFile(fileDest);
					UIHelper.setViewImage(fileUri, (ImageView) getNewValue(), mContext);
					// The tag holds only the generated name, which clickMinusButton resolves
					// against the same folder.
					this.setTag(fileUri.getLastPathSegment());
				} catch (Exception ex) {
					LogHelper.addErrorLog("File copy error", ex);
				}
			}
	    } else {
	    	// Without a default, the callback immediately opens image selection and passes this
	    	// row as the target.
	    	this.mCreateCardCallback.openImageIntent(NewElementCardView.this);
	    }

    }
    
	/**
	 * Create card for value.
	 * 
	 */
	protected void buildNonListItems(final Context context) {
		int tmp_layout = GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "create_element_value");
	        inflate(context, tmp_layout, this);

                setNewValue(findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "value")));

                this.mCreateCardCallback.incrementFieldId();
                getNewValue().setId(this.mCreateCardCallback.getFieldId());

		// Field type 12 limits input to digits and the dot; type 14 uses the dialer key set; other
		// types keep the layout's input settings.
		switch (this.mNewElementGroup.getProtoElement().getFieldType()) {
                case 12 :
        		((EditText)getNewValue()).setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        		((EditText)getNewValue()).setKeyListener(DigitsKeyListener.getInstance( "0123456789." ));
        		break;
                case 14 :
        		((EditText)getNewValue()).setKeyListener(DialerKeyListener.getInstance());
        		break;
		}

		
		// Validation runs only when focus leaves: an invalid non-empty value turns red and a valid
		// value turns black; an invalid empty value keeps its current color.
		getNewValue().setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					
					public void onFocusChange(View pView, boolean hasFocus) {
						EditText edit = (EditText)pView;
						String value = edit.getText().toString();
						String pattern = mNewElementGroup.getProtoElement().getPattern();
                                                if (!hasFocus) {
							if (!CardHelper.is_valid_value(value, pattern, mNewElementGroup.getProtoElement().getFieldType())) {
								if (!value.equals("")) {
									edit.setTextColor(Color.RED);			
								}
							} else {
								edit.setTextColor(Color.BLACK);
							}
						}
					}
				});

		// Date have special handler.
		if (this.mNewElementGroup.getProtoElement().getFieldType() == 9
				|| this.mNewElementGroup.getProtoElement().getFieldType() == 4
				|| this.mNewElementGroup.getProtoElement().getFieldType() == 3) {
			// Field types 9, 4 and 3 open a picker in place of the keyboard, while the three
			// notification names get a 32-character cap.
			this.buildDateTime();
		} else if (this.mNewElementGroup.getProtoElement().getName().equals("MedicationNotification") 
				|| this.mNewElementGroup.getProtoElement().getName().equals("RefillNotification")
				|| this.mNewElementGroup.getProtoElement().getName().equals("Notification")) {
			this.buildNotificationField();
		} 
		
		// The text is written after the watcher and click handler are attached, so a notification
		// watcher also sees this initial text.
		EditText edit = (EditText)getNewValue();
		if (this.mCollectorElement != null) {
			edit.setText(this.mCollectorElement.getValue());
			
			// A read-only element disables editing and italicizes both the value and the group's
			// name label.
			if (mCollectorElement.isReadonly()) {
				edit.setEnabled(false);
				edit.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
				
				// Disabling the minus image stops read-only rows from being removed.
				findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image")).setEnabled(false);
				mNewElementGroup.getNewElementNameView().getNameTextView().setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
			}
		} else {
			// The prototype default goes in first; a non-null mDefaultValue below overwrites it.
			edit.setText(this.mNewElementGroup.getProtoElement().getDefaultValue());
			// For field type 3 with a pattern, the pattern itself becomes the hint.
			if (this.mNewElementGroup.getProtoElement().getFieldType() == 3 
					&& !this.mNewElementGroup.getProtoElement().getPattern().equals("")) {
         
				edit.setHint(this.mNewElementGroup.getProtoElement().getPattern());
			} else {
				String hint = "";
				// Prototype value 3 marks the hint with an asterisk; with value 3, no default and
				// description "Dose", the hint becomes "* Dose".
				if (3 == this.mNewElementGroup.getProtoElement().getValue()) {
					hint += "*";
				}
				if ("".equals(this.mNewElementGroup.getProtoElement().getDefaultValue()) && !"".equals(this.mNewElementGroup.getProtoElement().getDescription())) {
					if (hint != "") {
						hint += " ";
					}
					
					hint += this.mNewElementGroup.getProtoElement().getDescription();
				}

				if (hint != "") {
					edit.setHint(hint);
				}
			}
			
	        // pre-populate the value of that field
	        if (mDefaultValue != null) {
	        	edit.setText(mDefaultValue);
	        }
		}

	}

	/**
	 * Looks up the row's "image" button from whichever layout was inflated and routes its clicks
	 * to clickMinusButton.
	 */
	private void setMinusButton() {
		this.setMinusImageBtn((ImageButton) findViewById(GlobalHelper.getResourceIdByName(mContext.getPackageName(), "id", "image")));
        this.getMinusImageBtn().setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		clickMinusButton();
        	}
        });
	}
	
	/**
	 * The click handler of image button.
	 */
	public void clickMinusButton() {
		// File rows delete the copy named in the tag before removal so that image does not stay in
		// the folder; failures are only logged.
		boolean isFile  = false;
		if(mNewElementGroup.getProtoElement().getFieldType() == 6) {
			isFile = true;
		}
		if (isFile) {
			if (this.getTag()!=null && this.getTag().length()>0) {
				try {
					File root = FileHelper.getApplicationFileFolderPlain(mContext);
					File outputFile = new File(root, this.getTag());
					if (outputFile.exists()) {
						outputFile.delete();
					}
				} catch (Exception ex) {
					LogHelper.addErrorLog("on file delete", ex);
				}
			}
		}
		List<NewElementCardView> valueList = this.mNewElementGroup.getNewElementViewList();
		// The index is read before removal so focus can move to the row that preceded this one.
		int index = valueList.indexOf(this);
		// The row is removed from both the layout and the group's list; the list size is what the
		// occurrence check below counts.
		this.mNewElementGroup.removeView(this);
		valueList.remove(this);
		
		// show the plus button when the size of current values is less than the max occurrence in prototype element list.  
		int size = valueList.size();
		// When the count drops below maxOccurs the group's name row becomes focusable and its add
		// image is shown again; with maxOccurs 3 and three rows, one removal leaves 2, which is
		// below 3.
		if (size < this.mNewElementGroup.getProtoElement().getMaxOccurs()) {
			View elementName = this.mNewElementGroup.getNewElementNameView().findViewById(GlobalHelper.getResourceIdByName(mContext.getPackageName(), "id", "element_name"));
			elementName.setFocusable(true);
			elementName.setFocusableInTouchMode(true);

			ImageView imageView = (ImageView)this.mNewElementGroup.getNewElementNameView().findViewById(GlobalHelper.getResourceIdByName(mContext.getPackageName(), "id", "image"));
			if (imageView != null) {
				imageView.setVisibility(View.VISIBLE);
			}
		}
		
		// give the focus to other value.
		if (index > 0){
			for(int j = index - 1; j >=0; j--){
				
				NewElementCardView createElementValue = valueList.get(j);
				if(createElementValue.mCollectorElement == null || !(createElementValue.mCollectorElement.isNotMobile())){
					
					createElementValue.requestFocus();
					break;
				}
			}
			
		} else {
			// give the focus to its parent.
			LinearLayout elementName = (LinearLayout)this.mNewElementGroup.getNewElementNameView().findViewById(GlobalHelper.getResourceIdByName(mContext.getPackageName(), "id", "element_name"));
			elementName.requestFocus();
		}
		


	}
	
	private void buildBigElementWithChildren(final Context context) {
	        // Nested-element rows show only a tappable name; their values are edited in
	        // CreateBigElementActivity.
	        inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "create_big_element_item"), this);
	        mBigElementNameTextView = (TextView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "big_element_name"));

	        // set the def value for name
	        String bename;
	        // No-value prototypes get a numbered label from the group's row count plus one:
	        // display name "Dose" with two rows already listed gives "Dose   3". Otherwise the
	        // collector value or the prototype default is shown.
	        if (this.mNewElementGroup.getProtoElement().isNoValue()) {
	        	int index = this.mNewElementGroup.getNewElementViewList().size() + 1;
	        	bename = this.mNewElementGroup.getProtoElement().getDisplayName() + "   " + index;
	        } else if (this.mCollectorElement != null) {
			bename = this.mCollectorElement.getValue();
	        } else {
	        	bename = this.mNewElementGroup.getProtoElement().getDefaultValue();
	        }
	        mBigElementNameTextView.setText(bename);
	        
	        // Tapping the name passes the prototype and the collector element to
	        // CreateBigElementActivity through a CardCreationParameter appended to the shared
	        // cardContext list, not through the intent. A missing collector element is created
	        // here with the prototype uid, so the activity and this row hold the same object.
	        mBigElementNameTextView.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent(NewElementCardView.this.mNewElementGroup.getCurrentContext(),
							                           CreateBigElementActivity.class);
							CardCreationParameter ccPara = new CardCreationParameter();
                            if (mCollectorElement == null) {
                                setCollectorElement(new CardElement());
                                mCollectorElement.setPrototypeElementUid(NewElementCardView.this.mNewElementGroup.getProtoElement().getUid());
                            } else {
                                // Only an existing element clears the first-time flag.
                                ccPara.setFirstTime(false);
                            }
                            ccPara.setProtoElement(NewElementCardView.this.mNewElementGroup.getProtoElement());
                            ccPara.setCollectorElement(mCollectorElement);
                            NativeAppHelper.cardContext.getCCPList().add(ccPara);
							context.startActivity(intent);
                        }
                    }
                    );
    }
	
	private void buildNotificationField() {
    	EditText valueView = (EditText)this.getNewValue();
    	valueView.addTextChangedListener(new TextWatcher() {

    	    public void afterTextChanged(Editable s) {}

    	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    	    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	    	// Text longer than 32 characters shows an error and is cut back to its first 32
    	    	// characters; the setText call raises this callback again with a length that no
    	    	// longer exceeds the limit.
    	    	if (s.length() > 32) {
    	    		mCreateCardCallback.show_errorActivity(GlobalHelper.getResString(GlobalHelper.getResourceIdByName(mContext.getPackageName(), "string", "ValueFullMsg"), mContext.getResources()));
    	    		EditText tv = (EditText)getNewValue();
    	    		tv.setText(s.subSequence(0, 32));
    	    	}
    	    }
    	});
	}
	
	private void buildDateTime() {
		// Not focusable, so a tap runs the click handler and the keyboard does not open.
		getNewValue().setFocusable(false);
		getNewValue().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String pattern = null;
				
                EditText edit = (EditText)v;
				String value = edit.getText().toString();
				pattern = mNewElementGroup.getProtoElement().getPattern();

				
				// Without a prototype pattern, field type 9 formats date and time, 4 only time and
				// 3 only date.
				if (pattern == null || pattern.length() == 0) {
					if (mNewElementGroup.getProtoElement().getFieldType() == 9) {
						pattern = "MMM dd, yyyy h:mm a";
					} else if (mNewElementGroup.getProtoElement().getFieldType() == 4) {
						pattern = "h:mm a";
					} else if (mNewElementGroup.getProtoElement().getFieldType() == 3) {
						pattern = "MMM dd, yyyy";
					}
				}


				// The callback receives the edit field and the pattern so the dialog it shows can
				// write the chosen value back in the same format.
				mCreateCardCallback.setCurrentEditField(edit);
				mCreateCardCallback.setCurrentPattern(pattern);

                Date tempDate;
                // A value that is empty or does not parse with the pattern falls back to the
                // current date and time.
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                    tempDate = sdf.parse(value);
                } catch (Exception e) {
                    tempDate = new Date();
                }

                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(tempDate);
				
				mCreateCardCallback.setCurrentDateField(calendar);
				
				
				// Dialog 11 serves types 9 and 3 and dialog 12 serves type 4; each is removed
				// before it is shown so it is recreated with the new calendar.
				if (mNewElementGroup.getProtoElement().getFieldType() == 9
						|| mNewElementGroup.getProtoElement().getFieldType() == 3) {
					mCreateCardCallback.removeDialogActivity(11);
					mCreateCardCallback.showDialogActivity(11);
				} else {
					// time dialog.
					mCreateCardCallback.removeDialogActivity(12);
					mCreateCardCallback.showDialogActivity(12);
					
				}
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		
		// listen when the focus comes back to refresh the name on BigElement
		if (hasWindowFocus) {
			// When the window regains focus, the label of a nested-element row is refreshed from
			// the collector element's current value.
			boolean complexList = false;
	        	if (this.mNewElementGroup.getProtoElement().getFieldType() == 2 
	                		&& this.mNewElementGroup.getProtoElement().getType() != 0){
                    complexList = true;
                }

                boolean multichoice = false;
                if (this.mNewElementGroup.getProtoElement().getFieldType() == 8
                        && this.mNewElementGroup.getProtoElement().getType() == 4) {
                    multichoice = true;
                }  
			// Applies only to prototypes with children that are not a typed list, not multi-choice
			// and not numbered no-value rows, and only when the stored value is non-empty.
			if (!mNewElementGroup.getProtoElement().getElements().isEmpty() && !complexList && !multichoice && !mNewElementGroup.getProtoElement().isNoValue()
	                && mCollectorElement != null && mCollectorElement.getValue().length() > 0) {
				// Looked up again because rows built by other builders never set this field and
				// their layouts may lack the view.
				mBigElementNameTextView = (TextView) findViewById(GlobalHelper.getResourceIdByName(mContext.getPackageName(), "id", "big_element_name"));
				if (mBigElementNameTextView != null) {
					mBigElementNameTextView.setText(this.mCollectorElement.getValue());
				}
			}
		}
	}
	
	/**
	 * Binds the strings with the platform's simple item and dropdown layouts; an empty array gives
	 * an empty spinner.
	 */
	private void setSpiner(Spinner spinner, String[] strings, Context pContext) {
		//create a new ArrayAdapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(pContext, android.R.layout.simple_spinner_item, strings);

     	//set the layout for the drop down 
     	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

     	//set the adapter to the spinner
     	spinner.setAdapter(adapter);
	}
	

	/**
	 * Returns the display name of the first child element that has one, or an empty string when
	 * there is none; complex lists and radio groups match option labels against this name.
	 */
	private String getComplexListDisplayName(CardElement cardElement) {
		String result = "";
		if (cardElement != null && cardElement.getElements() != null) {
			for (CardElement eachCardElement : cardElement.getElements()) {
				if (eachCardElement.getDisplayName() != null) {
					result = eachCardElement.getDisplayName();
					break;
				}
			}
		}
		
		return result;
	}
	
	private void buildDrugList(final Context context) {
		int tmp_layout = GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "create_element_value");
        inflate(context, tmp_layout, this);

        setNewValue(findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "value")));
        this.mCreateCardCallback.incrementFieldId();
        getNewValue().setId(this.mCreateCardCallback.getFieldId());
        // The id is captured so the click handler opens the drug list only for this view.
        int btnId = getNewValue().getId();

        TextView textView = (TextView)getNewValue();
		// The text view is published in OTAHelper.selectedDrug; a later drug row replaces it.
		OTAHelper.selectedDrug = textView;

    	String defDrugName = "";

    	if (mCollectorElement != null) {
    		defDrugName = this.mCollectorElement.getValue();
    	}


		textView.setText(defDrugName);
    	// Not focusable, so a tap opens DrugListActivity and no keyboard appears.
    	textView.setFocusable(false);
    	textView.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					if (v.getId() ==  btnId) {
						Intent i = new Intent(context , DrugListActivity.class);
						context.startActivity(i);
					} 					
				}
	    });

	
	}

	private void buildFreeList(final Context context) {
		int tempLayout = GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "create_element_free_list");
        inflate(context, tempLayout, this);

        // A free list pairs a text field with a spinner: the text field is the primary value and
        // takes an id first, then the spinner takes the next.
        EditText textValue = (EditText)findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "text_value"));
        setNewValue(textValue);
        
        String defvalue = "";
		if (this.mCollectorElement != null) {
			defvalue = this.mCollectorElement.getValue();
		} 
		textValue.setText(defvalue);
		
        this.mCreateCardCallback.incrementFieldId();
        getNewValue().setId(this.mCreateCardCallback.getFieldId());
        
        // init spiner
		setExtraNewValue(findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "list_value")));
		this.mCreateCardCallback.incrementFieldId();
		getExtraNewValue().setId(this.mCreateCardCallback.getFieldId());
		
		Spinner spinner = (Spinner)getExtraNewValue();
		
		String[] strings = new String[0];
		if (mNewElementGroup.getProtoElement().getList() != null && mNewElementGroup.getProtoElement().getList().length() > 0) {
			strings = splitPattern(mNewElementGroup.getProtoElement().getList());
		}
		
		boolean isSimple = false;
		// Type 0 is a simple list built from the list string; any other type with children uses
		// the children's display names as labels.
		if (mNewElementGroup.getProtoElement().getType() == 0) {
			isSimple = true;
        } else  if (!mNewElementGroup.getProtoElement().getElements().isEmpty()) {
        	Vector<String> vec = new Vector<String>();
        	for (DatasetElement eachElement : mNewElementGroup.getProtoElement().getElements()) {
                vec.add(eachElement.getDisplayName());
            }
        	
        	strings = vec.toArray(new String[0]);
        }

		setSpiner(spinner, strings, context);

		// A non-simple list locks the text field until a free-text option is chosen.
		if (!isSimple) {
			textValue.setEnabled(false);
			textValue.setFocusable(false);
			textValue.setFocusableInTouchMode(false);
		}
		// An existing value selects its option: complex lists match the collector's first child
		// display name, where a free-text option unlocks the field and any other copies its label;
		// simple lists match the stored value. With no match i equals the length and nothing is
		// selected.
		if (this.mCollectorElement != null && this.mCollectorElement.getValue() != null) {
			int i=0;
			if (!isSimple) {
				for (i=0; i<strings.length; i++) {
					if (strings[i].equals(getComplexListDisplayName(mCollectorElement))) {
	                	if (i >= 0 && i < this.mNewElementGroup.getProtoElement().getElements().size()) {
	        	    			DatasetElement eachElement = this.mNewElementGroup.getProtoElement().getElements().get(i);
	                		
	        	    			// if the any option is selected, then the text field should be enabled.
	                		if (eachElement.isFreeText()) {
	                			textValue.setFocusable(true);
	                			textValue.setEnabled(true);
	                			
	                			textValue.requestFocus();
	                			textValue.setFocusableInTouchMode(true);
	                		} else {
	                			textValue.setText(strings[i]);
	                		}
	                	}
						break;
					}
				}
			} else {
				for (i=0; i<strings.length; i++) {
					if (strings[i].equals(this.mCollectorElement.getValue())) {
						break;
					}
				}
			}
			if (i != strings.length) {
				spinner.setSelection(i);
			}
		} else if (!isSimple){
			// A new complex list inspects the first option, the one the spinner shows first, and
			// writes its label into the text field.
			int i=0;
			if (i >= 0 && i < this.mNewElementGroup.getProtoElement().getElements().size()) {
				DatasetElement eachElement = this.mNewElementGroup.getProtoElement().getElements().get(i);
			
				// if the any option is selected, then the text field should be enabled.
				if (eachElement.isFreeText()) {
					textValue.setFocusable(true);
					textValue.setEnabled(true);
					
					textValue.requestFocus();
					textValue.setFocusableInTouchMode(true);
				} 
				textValue.setText(strings[i]);
			}
		}

		final String[] spinnerList = strings;
        final boolean finalIsSimple = isSimple;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	// loaded skips the first callback, which the spinner fires for its initial position,
        	// so the text set above is not overwritten.
        	private boolean loaded = false;
			public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {
			if (this.loaded) {
				String selected;
				EditText editText = (EditText)getNewValue();
				
				if (spinnerList.length > 0) {
	            	// A position past the end falls back to the first label; an empty list yields
	            	// an empty string.
	            	if (position > spinnerList.length - 1) {
	            		selected = spinnerList[0];
	            	} else {
	            		selected = spinnerList[position];
	            	}
				} else {
					selected = "";
				}
				
				if (finalIsSimple) {

					editText.setText(selected);
				} else {
					// A free-text option enables editing and takes focus, any other option locks
					// the field; in both cases the label becomes the text.
					if (position >= 0 && position < mNewElementGroup.getProtoElement().getElements().size()) {
						DatasetElement eachElement = mNewElementGroup.getProtoElement().getElements().get(position);

						// if the any option is selected, then the text field should be enabled.
						if (eachElement.isFreeText()) {
							editText.setFocusable(true);
	        	            	editText.setEnabled(true);
	        	            	editText.setFocusableInTouchMode(true);
							editText.requestFocusFromTouch();
						} else {
							editText.setFocusable(false);
	        	            	editText.setEnabled(false);
	        	            	editText.setFocusableInTouchMode(false);
						}
						
						editText.setText(selected);
					}
				}
			}
			this.loaded = true;
			}

			
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
        if (mCollectorElement != null && mCollectorElement.isReadonly()) {
        	mNewElementGroup.getNewElementNameView().getNameTextView().setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
        	
        	spinner.setEnabled(false);
        	
        	findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image")).setEnabled(false);
        	textValue.setEnabled(false);
        }
        
        // Simple lists end with the stored value, or an empty string, in the text field, whatever
        // the spinner shows.
        if (finalIsSimple) {
        	
        			
			textValue.setText(mCollectorElement == null ? "" : mCollectorElement.getValue());
        }
        
	}
	
	private void buildListOrLink(final Context context, boolean isLink) {
		int tmp_layout = GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "create_element_value");
		// The spinner layout is the one inflated; "value" is therefore a Spinner.
		tmp_layout = GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "create_element_spiner");
        inflate(context, tmp_layout, this);

		// init spiner
		setNewValue(findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "value")));
		this.mCreateCardCallback.incrementFieldId();
		getNewValue().setId(this.mCreateCardCallback.getFieldId());

		Spinner spinner = (Spinner)getNewValue();
		
		String[] strings = new String[0];
		Vector<String> valueVector = new Vector<String>();

        // Link options are the cards of the dataset named by the prototype's default value; a
        // DvException gives an empty list.
        if (isLink) {
        	List<Card> linkCards;
			try {
				linkCards = GlobalHelper.getVaultClient().getDocumentsByDataset(GlobalHelper.userUid, this.mNewElementGroup.getProtoElement().getDefaultValue());
			} catch (DvException e) {
				linkCards = new ArrayList<Card>();
			}

        	
        	// remove draft
			Iterator<Card> cardIterator = linkCards.iterator();
			while (cardIterator.hasNext()) {
				if (cardIterator.next().isDraft()) {
					cardIterator.remove();
				}
			}
			
			if (linkCards.size() > 0) {
				if (this.mNewElementGroup.getLinkNameValueMap() == null) {
					this.mNewElementGroup.setLinkNameValueMap(new HashMap<>());
				}
                Vector<String> nameVector = new Vector<String>();
                // For each card, its first element named "Name" supplies the label, and the
                // group's label-to-uid map and valueVector of uids follow the labels in order.
                // Cards without such an element add nothing, and a repeated label maps to the last
                // card's uid.
                for (Card eachLinkCard : linkCards) {
                    for(CardElement eachCardElement : eachLinkCard.getAllElements()) {
                        if (eachCardElement.getName().equals("Name")) {
                        	nameVector.add(eachCardElement.getValue());

			                this.mNewElementGroup.getLinkNameValueMap().put(eachCardElement.getValue(), eachLinkCard.getUid());
                        	valueVector.add(eachLinkCard.getUid());
                        	break;
                        }
                    }
                }
                
                strings = nameVector.toArray(new String[0]);
	    }
		} else {
			// For plain lists the pattern takes precedence over the list string; both are split by
			// splitPattern.
			if (mNewElementGroup.getProtoElement().getPattern() != null && mNewElementGroup.getProtoElement().getPattern().length() > 0) {
				strings = splitPattern(mNewElementGroup.getProtoElement().getPattern());
	         } else {
	           	 if (mNewElementGroup.getProtoElement().getList() != null && mNewElementGroup.getProtoElement().getList().length() > 0) {
	                strings = splitPattern(mNewElementGroup.getProtoElement().getList());
	            } 
	         }
		}
		
		
		// A typed prototype with children replaces any labels built above, link labels included.
		if (mNewElementGroup.getProtoElement().getType() != 0 && !mNewElementGroup.getProtoElement().getElements().isEmpty()) {
			Vector<String> nameVector = new Vector<String>();
	           	for (DatasetElement elm : mNewElementGroup.getProtoElement().getElements()) {
	               nameVector.add(elm.getDisplayName());
	            }
	        strings = nameVector.toArray(new String[0]);
		}
        

		setSpiner(spinner, strings, context);
		
		// Links match the stored value against labels first, then against uid positions in
		// valueVector, so a stored uid at index 1 selects option 1. Other lists match the value
		// when a pattern exists, else the first child's display name and then the raw value; no
		// match leaves the selection unchanged.
		if (getCollectorElement() != null && getCollectorElement().getValue() != null) {
			int i = 0;
			if (isLink) {
				boolean valueFound = false;
				for (i = 0; i < strings.length; i++) {
					if (strings[i].equals(getCollectorElement().getValue())) {
						valueFound = true;
						break;
					}
				}	
				if (!valueFound) {
					i= 0;
					for (String eachCardUid : valueVector) {
						if (eachCardUid.equals(getCollectorElement().getValue())) {
							break;
						}
						i++;
					}
				}
			} else {
				if (mNewElementGroup.getProtoElement().getPattern() != null && mNewElementGroup.getProtoElement().getPattern().length() > 0) {
					for (i = 0; i < strings.length ; i++) {
						if (strings[i].equals(getCollectorElement().getValue())) {
							break;
						}
					}
		           	 } else {
		           		for (i = 0; i < strings.length ; i++) {
		           			if (strings[i].equals(getComplexListDisplayName(getCollectorElement()))) {
		           				break;
		           			}
		           		}
						if (i == strings.length) {
			           		for (i = 0; i < strings.length ; i++) {
			                	if (strings[i].equals(getCollectorElement().getValue())) {
									break;
								}
							}
						}
		            }	
			}
			
			if (i != strings.length) {
				spinner.setSelection(i);
			}			
		}
		
		
		 // on the first period list, preselect the second-to-last option
        if (mNewElementGroup.getProtoElement().getName().equals("Period")
                && NativeAppHelper.cardContext.isFirstPeriodOption()) {
            NativeAppHelper.cardContext.setFirstPeriodOption(false);
            
            // On five options this selects index 3; with one or no options it selects 0. Clearing
            // the flag first limits this to the first "Period" list built while the flag is set.
            int opt = strings.length - 2;
            if (opt < 0) {
            	opt = 0;
            }
        	
        	spinner.setSelection(opt);
        }
        
		final String[] strList = strings;

		// "Frequency" reports the chosen label, or the first label for a position past the end;
		// "Occurs" and "RefillsNumber" report the position. These listeners have no first-callback
		// guard, so the initial selection is reported too.
		if (mNewElementGroup.getProtoElement().getName().equals("Frequency")) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {
                        String selected;
                        if (strList.length > 0) {
	                		if (position > strList.length - 1) {
	                			selected = strList[0];
                            } else {
	                			selected = strList[position];
	                		}
                        } else {
                         	selected = "";
                        }
                        mCreateCardCallback.processFrequencyChange(selected);

                    }
                        
                    public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

		
		if (mNewElementGroup.getProtoElement().getName().equals("Occurs")) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {
                        mCreateCardCallback.processOccursChange(position);
                    } 
                    
                    public void onNothingSelected(AdapterView<?> parent) {}    
            });
        }
	
    	if (mNewElementGroup.getProtoElement().getName().equals("RefillsNumber")) {
    		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {
                                    mCreateCardCallback.processRefillsNumber(position);
                            }
                            public void onNothingSelected(AdapterView<?> parent) {}
                    });
            }

        
        // Read-only rows italicize the name label and disable both the spinner and the minus
        // image.
        if (this.getCollectorElement() != null && this.getCollectorElement().isReadonly()) {
        
        	mNewElementGroup.getNewElementNameView().getNameTextView().setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
        	
        	spinner.setEnabled(false);
        	
        	findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image")).setEnabled(false);
        }

	}
	
	private void buildMultiChoice(final Context context) {
		// Cleared first so the chosen elements are not added twice if the view is built again.
		mSubElements.clear();
		int tmp_layout = GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "create_element_value");
        inflate(context, tmp_layout, this);

		setNewValue(findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "value")));
		this.mCreateCardCallback.incrementFieldId();
		getNewValue().setId(this.mCreateCardCallback.getFieldId());
		
        // the user can select more than one value.
    	final List<String> items = new ArrayList<String>();
    	// Options are the prototype's children's display names, skipping null or empty ones.
    	for (DatasetElement eachPrototypeElement : this.mNewElementGroup.getProtoElement().getElements()) {
    		if ( eachPrototypeElement.getDisplayName() != null 
    				&& eachPrototypeElement.getDisplayName().length() > 0) {
    			items.add(eachPrototypeElement.getDisplayName());
    		}
    	}

    	// The starting selection is the display names of the collector's children.
    	final List<String> selectedItems = new ArrayList<String>();
		if (getCollectorElement() != null && getCollectorElement().getElements() != null) {
	    	for (CardElement eachCardElement : getCollectorElement().getElements()) {
	    		selectedItems.add(eachCardElement.getDisplayName());
	    		mSubElements.add(eachCardElement);
	    	}
		}
    	
    	StringBuilder stringBuilder = new StringBuilder();

		// Show selected items.
        if (selectedItems.size() > 0) {
            // The shown text joins the selections with commas.
            for ( CharSequence item : selectedItems ) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(",");
                }
                stringBuilder.append(item);
            }
        }
    	
    	final int viewId = getNewValue().getId();
    	final  TextView textView = (TextView)(getNewValue());
    	textView.setFocusable(false);
    	textView.setText(stringBuilder.toString());
    	textView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The id check limits the dialog to clicks on this value view.
				if (v.getId() ==  viewId) {
					showSelectItemsDialog();
				}					
			}
			
			protected void showSelectItemsDialog() {

				// Checked states are recomputed from selectedItems each time the dialog opens, so
				// they reflect earlier toggles.
				boolean[] checkedItems = new boolean[items.size()];
				int k = 0;
				for (String each : items) {
					checkedItems[k++] = selectedItems.contains(each);
				}

		    	// Handle checking and unchecking items
		    	DialogInterface.OnMultiChoiceClickListener choicesDialogListener = new DialogInterface.OnMultiChoiceClickListener() {
		    		// Each toggle rebuilds the comma-joined text and a new child element list in
		    		// option order, copying name, uid, default value and answer bounds from the
		    		// matching prototype child; with options A, B, C and C then A checked the text
		    		// is "A,C".
		    		public void onClick(DialogInterface dialog, int item, boolean isChecked) {
		    	        if (isChecked) {
		    	        	// If user checked an item, add it to selected items.
		    	            selectedItems.add(items.get(item));
		    	        } else {
		    	        	// If the item was already selected, remove it from the list.
		    	            selectedItems.remove(items.get(item));
		    	        }

			    		StringBuilder stringBuilder = new StringBuilder();
			    		List<CardElement> elements = new ArrayList<CardElement>();
			    		for(String eachItem : items){
		    	            if(selectedItems.contains(eachItem)){
			    		        if (stringBuilder.length() > 0) {
			    		            stringBuilder.append(",");
			    		        }
			    		        stringBuilder.append(eachItem);

			    				CardElement ce = new CardElement();
			    		        for (DatasetElement pe : NewElementCardView.this.mNewElementGroup.getProtoElement().getElements()) {
			    		        	if (pe.getDisplayName().equals(eachItem)) {
			    		        		ce.setDisplayName(eachItem);
			    		        		ce.setName(pe.getName());
			    		        		ce.setPrototypeElementUid(pe.getUid());
			    		        		ce.setValue(pe.getDefaultValue());
			    		        		ce.setAnswerMax(pe.getAnswerMax());
			    		        		ce.setAnswerMin(pe.getAnswerMin());
			    		        		elements.add(ce);
			    		        		break;
			    		        	}
			    		        }
		    	            }
		    	           
		    	        }
		    	        
		    			textView.setText(stringBuilder.toString());
		    			
		    			// set the value
		    			if (getCollectorElement() == null) {
		    				setCollectorElement(new CardElement());
		    				getCollectorElement().setPrototypeElementUid(mNewElementGroup.getProtoElement().getUid());
		    				getCollectorElement().setValue(stringBuilder.toString().replace(',', '|'));
		    			}
		    			
		    			getCollectorElement().setElements(elements);
		    			getCollectorElement().setValue(stringBuilder.toString());
		    		}
		    	};
				
		    	// Create the dialog
		    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    	// Title text comes from the "LabelSelect" string resource.
		    	builder.setTitle(GlobalHelper.getResString(GlobalHelper.getResourceIdByName(context.getPackageName(), "string", "LabelSelect"), context.getResources()));
		    	builder.setMultiChoiceItems(items.toArray(new String[0]), checkedItems, choicesDialogListener);
		        AlertDialog dialog = builder.create();
		    	dialog.show();
			}
	    });

	}

	/**
	 * Splits on "|" and drops the first and last character of each piece longer than two
	 * characters: "[a]|[bc]|x" gives "a", "bc" and "x", and pieces of two or fewer characters stay
	 * as they are.
	 */
	private static String[] splitPattern(String pValue) {
		String[] strings = pValue.split("\\|");
        for(int i = 0; i < strings.length; i++){
        	String s = strings[i];
        	if ( s.length() > 2 ) {
        		strings[i] = s.substring(1, s.length() - 1);
        	}
        }
        
        return strings;
	}

	private void buildRadiobox(final Context context) {
		int tmp_layout = GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "create_element_radiobox");
        inflate(context, tmp_layout, this);

		setNewValue(findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "value")));
		
		this.mCreateCardCallback.incrementFieldId();
		getNewValue().setId(this.mCreateCardCallback.getFieldId());

		RadioGroup spinner = (RadioGroup)getNewValue();
		
		String[] strings = new String[0];
		boolean isSimple = false;

		// Type 0 keeps the list string labels; any other type with children uses the children's
		// display names instead.
		if (mNewElementGroup.getProtoElement().getType() == 0) {
			isSimple = true;
		} 

		if (mNewElementGroup.getProtoElement().getList() != null && mNewElementGroup.getProtoElement().getList().length() > 0) {
			strings = splitPattern(mNewElementGroup.getProtoElement().getList());
		}
		
		if(!isSimple) {
			if (!mNewElementGroup.getProtoElement().getElements().isEmpty()) {
            	Vector<String> vec = new Vector<String>();
				for (DatasetElement elm : mNewElementGroup.getProtoElement().getElements()) {
					vec.add(elm.getDisplayName());
				}
				strings = vec.toArray(new String[0]);
	        } 
		}
		
		
		// One radio button with black text is created for each label, in label order.
		RadioButton[] buttonArray = new RadioButton[strings.length]; 
		for (int i = 0; i < strings.length; i++) {
			buttonArray[i] = new RadioButton(context);
			buttonArray[i].setText(strings[i]);
			buttonArray[i].setTextColor(Color.rgb(0, 0, 0));
			
			// Each button draws a new id but it is assigned to the group, so the group ends with
			// the last id drawn.
			this.mCreateCardCallback.incrementFieldId();
			spinner.setId(this.mCreateCardCallback.getFieldId());

			spinner.addView(buttonArray[i]);
		}
		
		mSubViews = buttonArray;
		
		// Existing values are matched against the labels, by the value itself when a pattern
		// exists and otherwise by the first child's display name; no match leaves every button
		// unchecked, while a new row checks the first button.
		if (getCollectorElement() != null && getCollectorElement().getValue() != null) {
			int i;
			if (mNewElementGroup.getProtoElement().getPattern() != null && mNewElementGroup.getProtoElement().getPattern().length() > 0) {
				for (i=0; i<strings.length; i++) {
					if (strings[i].equals(getCollectorElement().getValue())) {
						break;
					}
				}
			} else {
				for (i=0; i<strings.length; i++) {
					if (strings[i].equals(getComplexListDisplayName(getCollectorElement()))) {
						break;
					}
				}
			}
			
			if (i != strings.length) {
				buttonArray[i].setChecked(true);
			}			
		} else {
			if (buttonArray.length > 0) {
				buttonArray[0].setChecked(true);
			}
		}

	        // Read-only rows italicize the name label and disable the group and the minus image.
	        if (getCollectorElement() != null && getCollectorElement().isReadonly()) {
        	mNewElementGroup.getNewElementNameView().getNameTextView().setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);

        	spinner.setEnabled(false);
	
	        findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image")).setEnabled(false);
        }
		
	}
	
	/**
	 * @param pMinusImageBtn the pMinusImageBtn to set
	 */
	public void setMinusImageBtn(ImageButton pMinusImageBtn) {
		this.mMinusImageBtn = pMinusImageBtn;
	}
	/**
	 * @return the pMinusImageBtn
	 */
	public ImageButton getMinusImageBtn() {
		return this.mMinusImageBtn;
	}
}
