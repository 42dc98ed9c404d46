/*
 * Builds and caches the row view for a plain card element and decides what a tap on that row
 * opens. draw works out a display value, a contact kind and an expander flag from the element, its
 * card and vault lookups, then passes them to an ElementListItemView. fire then chooses between
 * opening the element's children, opening a linked document, or doing nothing. Both methods use
 * isList and the same notification-enabled test, so list-like choice elements are shown inline and
 * are not opened. fire sets GlobalHelper state just before it starts CardActivity.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.nativeapp.CardActivity;
import com.ralrador.android.nativeapp.WalletListActivity;
import com.ralrador.android.nativeapp.ui.component.ElementListItemView;

public class ColorTextItem  extends ElementListItem{

	/**
	 * True only when the element's prototype dataset element has field type 2; a failed lookup
	 * leaves it null and gives false.
	 */
	private boolean isList(){
		DatasetElement prototypeElement = null;
		try {
			prototypeElement = GlobalHelper.getVaultClient().getDatasetElement(mCardElement.getPrototypeElementUid());
		} catch (DvException e) {}
		return prototypeElement!=null && prototypeElement.getFieldType()==2;
	}
	
	@Override
	public View draw(Context ctx) {
		// The view is built once and reused, so later calls return the cached view even if the
		// element has changed since.
		if (mView == null) {
			String value = mCardElement.getValue();
			// Rows with child elements get an expander; the branches below can switch it off.
			boolean hasExpander = false;
			if (!mCardElement.getElements().isEmpty()) {
				hasExpander = true;
			}
			if(ConfigHelper.isNotificationEnabled()){
				// For a Schedule element, the first element named Reference in the card is
				// resolved to a document. Its nickname becomes the value and the card's dataset
				// display name becomes the label. If the dataset lookup fails, the label is set to
				// an empty string, so the view falls back to the element name.
				if(mCardElement.getName().equals("Schedule")){
					hasExpander = false;
					for(CardElement ce : mCard.getAllElements()){
						if(ce.getName().equals("Reference")){
							Card doc = null;
							try {
								doc = GlobalHelper.getVaultClient().getDocument(ce.getValue());
							} catch (DvException e) {}
							if(doc != null){
								String name = "";
								try {
									name = GlobalHelper.getVaultClient().getDatasetByUid(mCard.getPrototypeUid()).getDisplayName();
								} catch (DvException e) {}
								mCardElement.setDisplayName(name);
								value = doc.getNickname();
							}
							// Stops at the first Reference even when its document could not be
							// loaded.
							break;
						}
					}
				}else if((mCardElement.getType().equals("sequence") && isList()) || mCardElement.getType().equals("choice") || mCardElement.getType().equals("multi-choice")){
					// Sequence lists, choices and multi-choices are shown inline as one line per
					// child, joined by newlines, with no expander.
					hasExpander = false;
					value = "";
					DatasetElement datasetElement = null;
					String newVal;
					for(CardElement subElement : mCardElement.getElements()){
						try {
							datasetElement = GlobalHelper.getVaultClient().getDatasetElement(subElement.getPrototypeElementUid());
						} catch (DvException ex) {}
						newVal = subElement.getDisplayName();
						if(datasetElement!=null 
								&& subElement.getValue()!=null && subElement.getValue().length()>0){
							// On cards whose infotype is neither 1 nor 5, a child with a non-empty
							// value and a known dataset element shows that value; otherwise its
							// display name is used. Example: children valued A and B on an
							// infotype 3 card give the value A, newline, B.
							if(mCard.getInfotype() != 1 &&
									mCard.getInfotype() != 5){
								newVal = subElement.getValue();
							}else{
								newVal = subElement.getDisplayName();
							}
						}
						if(value.length()>0){
							value += "\n";
						}
						value += newVal;
						// Reset so that a failed lookup for the next child does not reuse this
						// child's result.
						datasetElement = null;
					}
				}
			}
			int elementType = 0;
			// The name-based contact kind applies only to infotype 2 cards; any name beginning
			// with Address counts as an address.
			if(mCard.getInfotype() == 2){
				if(mCardElement.getName().equals("PhoneNumber")){
					elementType = ELEMENT_TYPE_PHONE;
				}else if(mCardElement.getName().equals("Email")){
					elementType = ELEMENT_TYPE_EMAIL;
				}else if(mCardElement.getName().startsWith("Address")){
					elementType = ELEMENT_TYPE_ADDRESS;
				}
			}
			// A link whose value does not already end in a NUL character is replaced by the linked
			// document's nickname with a NUL appended. If the document or its nickname is missing,
			// the value becomes an empty string.
			if(mCardElement.getType().equals("link") && mCardElement.getValue() != null && mCardElement.getValue().length()>0 && !mCardElement.getValue().endsWith("\0")){
				Card doc = null;
				try {
					doc = GlobalHelper.getVaultClient().getDocument(mCardElement.getValue());
				} catch (DvException e) {}
				if(doc!=null && doc.getNickname() != null){
					value = doc.getNickname()+'\0';
				}else{
					value = "";
				}
			}
			
			DatasetElement datasetElement=null;
			try {
				// The prototype's field type overrides the name-based kind: an Email element whose
				// field type is 14 ends up as a phone row. Other field types keep the earlier
				// kind.
				datasetElement = GlobalHelper.getVaultClient().getDatasetElement(mCardElement.getPrototypeElementUid());
			} catch (DvException e) {}
			if(datasetElement != null){
				switch(datasetElement.getFieldType()){
				case 14:elementType = ELEMENT_TYPE_PHONE;break; 
				case 13:elementType = ELEMENT_TYPE_EMAIL;break; 
				case 10:elementType = ELEMENT_TYPE_ADDRESS;break;
				}
			}
			// Carries the element and prototype ids and the icon names to the view; the icons stay
			// unset when the prototype lookup fails.
			SimpleElementItem e = new SimpleElementItem();
			e.setCardElementUid(mCardElement.getUid());
			if(datasetElement != null ){
				e.setPrototypeUid(datasetElement.getUid());
				e.setIconName(datasetElement.getIcon()); 
				e.setIconClickedName(datasetElement.getIconAlt());
			}
			// The label is the display name when that is non-empty, otherwise the raw name; links
			// always show an expander.
			mView = new ElementListItemView(ctx, mCardElement.getDisplayName().length()>0 ? mCardElement.getDisplayName() : mCardElement.getName(), 
					value, hasExpander || mCardElement.getType().equals("link"), mCardElement.isReadonly(), elementType, e);
		}
		return mView;
	}

	@Override
	public void fire(Activity activity) {
		// Mirrors draw: list-like elements with children are already shown inline, so a tap on
		// them does nothing.
		if(ConfigHelper.isNotificationEnabled() && 
				((mCardElement.getType().equals("sequence") && isList()) || mCardElement.getType().equals("choice") || mCardElement.getType().equals("multi-choice")) &&
					mCardElement.getElements().size()>0) return;
		
		if(!mCardElement.getElements().isEmpty()){
			Intent intent = new Intent(activity, CardActivity.class);
			// CardActivity reads the card from this shared field, so it must be set before the
			// activity starts.
			GlobalHelper.card = mCard;
			intent.putExtra("element uid", mCardElement.getUid());
            // Only a WalletListActivity starts the screen; from any other activity the tap has no
            // effect.
            if(activity instanceof WalletListActivity){
            	((WalletListActivity)activity).myStartActivity(intent, false);
            }
		}else{
			// Same NUL test as in draw: only link values that were not yet resolved are followed.
			if(mCardElement.getType().equals("link") && mCardElement.getValue() != null && mCardElement.getValue().length()>0 && !mCardElement.getValue().endsWith("\0")){
				Card doc = null;
				try {
					doc = GlobalHelper.getVaultClient().getDocument(mCardElement.getValue());
				} catch (DvException e) {}
				if(doc!=null){
					Intent intent = new Intent(activity, CardActivity.class);
					// The linked document replaces the shared card and category, and the current
					// card's uid is passed under the link card uid extra.
					GlobalHelper.categoryUid = doc.getCategoryUid();
					GlobalHelper.card = doc;
					intent.putExtra("link card uid", mCard.getUid());
		            if(activity instanceof WalletListActivity){
		            	((WalletListActivity)activity).myStartActivity(intent, false);
		            }
				}
			}
		}
	}
}
