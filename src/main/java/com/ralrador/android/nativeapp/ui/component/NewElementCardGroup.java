/*
 * Builds the vertical editor block for one dataset prototype element during card creation or
 * update: a divider, a name header, then one value view per occurrence. The constructor first adds
 * views for the old card's matching elements, then pads up to minOccurs, or for file fields adds
 * one view per ';'-separated default value. Clicking the header's "element_name" view adds views
 * until maxOccurs, when the add image is hidden and the header stops taking focus.
 * mNewElementViewList holds every value view created, including ones left out of the layout, and
 * its size is what the maxOccurs checks compare.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.common.ui.interfaces.ICreateCardCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NewElementCardGroup extends LinearLayout {
	// define the views
	private NewElementNameCardView mNewElementNameView;

	/**
	 * pushFrontElementValueView inserts at index 0 of this list, pushBackElementValueView appends.
	 */
	private List<NewElementCardView> mNewElementViewList = new ArrayList<NewElementCardView>();

	private Map<String, String> mLinkNameValueMap;

	private Card mOldCard;

	private DatasetElement mProtoElement;

	private Context mContext;

	public NewElementCardGroup(final Context context,
			final DatasetElement protoElement, Card oldCard,
			final ICreateCardCallback pCreateCardCallback) {
		this(context, protoElement, oldCard, pCreateCardCallback, null);
	}

	public NewElementCardGroup(final Context context,
			final DatasetElement protoElement, Card oldCard,
			final ICreateCardCallback pCreateCardCallback,
			final String pDefaultValue) {
		super(context);
		final NewElementCardGroup parent = this;

		setCurrentContext(context);
		// 1 is LinearLayout.VERTICAL, so the divider, header and value views stack top to bottom.
		setOrientation(1);
		Divider divider = new Divider(context);
		addView(divider);

		// keep DatasetElement for later use 
		setProtoElement(protoElement);
		setOldCard(oldCard);

		// if min occur == 0 and max occur == 1, change min occur to 1
		if (protoElement.getMinOccurs() == 0 && protoElement.getMaxOccurs() == 1) {
			// This changes the caller's DatasetElement itself. Example: min 0, max 1 becomes min
			// 1, max 1, so one value view is always created and, with max equal to min, no add
			// control is offered.
			protoElement.setMinOccurs(1);
		}

		// add element name card view
		setNewElementNameView(new NewElementNameCardView(context, this));
		addView(getNewElementNameView());

		final View neNameLayout = getNewElementNameView().findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "element_name"));

		int index = 0;

		// if update, add those element value view first
		if (getOldCard() != null) {
			// Only elements whose prototype uid matches are taken. index counts them so the
			// padding loop below adds only the missing required views: minOccurs 3 with one
			// matching old element adds two.
			for (CardElement eachCardElement : getOldCard().getAllElements()) {
				if (eachCardElement.getPrototypeElementUid().equals(getProtoElement().getUid())) {
					NewElementCardView neView = pushBackElementValueView(context, eachCardElement, pCreateCardCallback, pDefaultValue);

					// The first minOccurs views lose their minus button, so required occurrences
					// cannot be removed.
					if (index < protoElement.getMinOccurs()) {
						neView.getMinusImageBtn().setVisibility(GONE);
					}

					// mark invalid field values in red
					View newView = neView.getNewValue();

					if (newView != null && newView instanceof EditText) {
						EditText edit = (EditText) newView;
						String value = edit.getText().toString();
						String pattern = getProtoElement().getPattern();

						// Only EditText values are checked. Invalid non-empty values turn red and
						// valid ones black, while an invalid empty value keeps its current color.
						if (!CardHelper.is_valid_value(value, pattern, getProtoElement().getFieldType())) {
							if (!value.equals("")) {
								edit.setTextColor(Color.RED);
							}
						} else {
							edit.setTextColor(Color.BLACK);
						}
					}

					index++;
				}
			}

			// disable add more button
			if (getNewElementViewList().size() >= protoElement.getMaxOccurs()) {
				ImageView img = (ImageView) getNewElementNameView().findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image"));

				if (null != img) {
					img.setVisibility(View.INVISIBLE);
				}

				neNameLayout.setFocusable(false);
				neNameLayout.setFocusableInTouchMode(false);
			}
		}

		// add the required element value view; field type 6 is a file
		boolean isFile = protoElement.getFieldType() == 6;

		// For a file field with a default, each ';'-separated part gets its own view, so "a;b"
		// gives two. The minOccurs padding is skipped on this path, and these views keep their
		// minus button.
		if (isFile && pDefaultValue != null && pDefaultValue.length() > 0) {
			String values[] = pDefaultValue.split(";");

			for (String value : values) {
				pushBackElementValueView(context,
						null, pCreateCardCallback, value);	
			}

			// disable add more button
			if (getNewElementViewList().size() >= protoElement.getMaxOccurs()) {
				ImageView img = (ImageView) getNewElementNameView()
						.findViewById(GlobalHelper.getResourceIdByName(
								context.getPackageName(), "id", "image"));

				if (null != img) {
					img.setVisibility(View.INVISIBLE);
				}

				neNameLayout.setFocusable(false);
				neNameLayout.setFocusableInTouchMode(false);
			}
		} else {
			// Other fields, or file fields without a default, are padded up to minOccurs with
			// views carrying pDefaultValue, each without a minus button.
			for (; index < protoElement.getMinOccurs(); index++) {
				pushBackElementValueView(context, null, pCreateCardCallback, pDefaultValue)
				.getMinusImageBtn().setVisibility(GONE);
			}
		}

		// if max occur = min occur, remove add more button
		if(protoElement.getMaxOccurs() == protoElement.getMinOccurs()) {
			// With equal bounds the count can never change, so the add image is removed entirely
			// and no click listener is attached.
			ImageView img = (ImageView) getNewElementNameView().findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image"));

			if (null != img) {
				img.setVisibility(View.GONE);
			}

			neNameLayout.setFocusable(false);
		} else {
			// set add element value view click listener
			neNameLayout.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// add element value view
					int size = getNewElementViewList().size();
					// Clicks at maxOccurs do nothing. New file views get no default, while other
					// types reuse pDefaultValue for every added view.
					if (size < protoElement.getMaxOccurs()) {
						NewElementCardView neView = null; 

						if (isFile) {
							neView = pushFrontElementValueView(context, null, pCreateCardCallback, null);
						} else {
							neView = pushFrontElementValueView(context, null, pCreateCardCallback, pDefaultValue);
						}

						neView.requestFocus();
						// The size is checked again after adding, so the add control disappears on
						// the click that reaches maxOccurs.
						if (getNewElementViewList().size() >= protoElement.getMaxOccurs()) {
							// hide the add element name button
							ImageView img = (ImageView) getNewElementNameView().findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image"));

							if (null != img) {
								img.setVisibility(View.INVISIBLE);
							}
							
							neNameLayout.setFocusable(false);
							neNameLayout.setFocusableInTouchMode(false);
						}
					}
				}
			});
		}

		// if prototype element type == link (5), check if link target exists
		boolean isLink = getProtoElement().getType() == 5;

		if (isLink) {
			List<Card> cards;

			try {
				// The prototype's default value is passed as the dataset whose documents are link
				// targets. On DvException the group stays visible.
				cards = GlobalHelper.getVaultClient().getDocumentsByDataset(
						GlobalHelper.userUid, getProtoElement().getDefaultValue());

				for (Iterator<Card> it = cards.iterator(); it.hasNext();) {
					// Drafts are removed through the iterator, and if no document remains the
					// whole group is hidden.
					if (it.next().isDraft()) {
						it.remove();
					}
				}

				if (cards.size() == 0) {
					setVisibility(View.GONE);
				}
			} catch (DvException e) {
				// data vault exception, don't do anything
			}

		}

		// field type 7 is not shown
		if (getProtoElement().getFieldType() == 7) {
			// parent is this, so field type 7 groups are fully built but never shown.
			parent.setVisibility(View.GONE);
		}
	}

	private NewElementCardView pushBackElementValueView(
			Context context, CardElement oldCardElement,
			ICreateCardCallback pCreateCardCallback, final String pDefaultValue) {
		return addNewElement(context, oldCardElement, false,
				pCreateCardCallback, pDefaultValue);
	}

	private NewElementCardView pushFrontElementValueView(
			Context context, CardElement oldCardElement,
			ICreateCardCallback pCreateCardCallback, final String pDefaultValue) {
		return addNewElement(context, oldCardElement, true,
				pCreateCardCallback, pDefaultValue);
	}

	private NewElementCardView addNewElement(Context context,
			CardElement oldCardElement, boolean isPushFront,
			ICreateCardCallback pCreateCardCallback, final String pDefaultValue) {

		CardElement collectorElement = null;
		
		if(oldCardElement == null) {
			collectorElement = null;
		} else {
			// The value view gets the result of deepClone rather than the old card's own element
			// object; new occurrences start with null.
			collectorElement = oldCardElement.deepClone();
		}

		NewElementCardView neView = new NewElementCardView(context, this,
				collectorElement, pCreateCardCallback, pDefaultValue);

		if (isPushFront) {
			getNewElementViewList().add(0, neView);
			// Inserts after the divider, the header and the first minOccurs value views, clamped
			// to the child count. Example: minOccurs 1 with four children (divider, header, two
			// values) gives index 3, just after the first value view.
			addView(neView, Math.min(getProtoElement().getMinOccurs() + 2, getChildCount()));
		} else {
			getNewElementViewList().add(neView);

			// didn't show the not mobile element
			if (oldCardElement == null || !oldCardElement.isNotMobile()) {
				addView(neView);
			}
		}

		return neView;
	}

	public void setProtoElement(DatasetElement mProtoElement) {
		this.mProtoElement = mProtoElement;
	}

	public DatasetElement getProtoElement() {
		return mProtoElement;
	}

	public void setOldCard(Card mOldCard) {
		this.mOldCard = mOldCard;
	}

	public Card getOldCard() {
		return mOldCard;
	}

	/**
	 * Replacing the list changes what the maxOccurs checks and the click handler count.
	 */
	public void setNewElementViewList(List<NewElementCardView> mNewElementViewList) {
		this.mNewElementViewList = mNewElementViewList;
	}

	public List<NewElementCardView> getNewElementViewList() {
		return mNewElementViewList;
	}

	// set and get link name value map
	public void setLinkNameValueMap(Map<String, String> mLinkNameValueMap) {
		// Holds link names and values for callers; the constructor leaves it null.
		this.mLinkNameValueMap = mLinkNameValueMap;
	}

	public Map<String, String> getLinkNameValueMap() {
		return mLinkNameValueMap;
	}

	public void setNewElementNameView(NewElementNameCardView mNewElementNameView) {
		this.mNewElementNameView = mNewElementNameView;
	}

	public NewElementNameCardView getNewElementNameView() {
		return mNewElementNameView;
	}

	public void setCurrentContext(Context mContext) {
		this.mContext = mContext;
	}

	public Context getCurrentContext() {
		return mContext;
	}
}
