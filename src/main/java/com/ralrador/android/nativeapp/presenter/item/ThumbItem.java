/*
 * Thumbnail row for a card element. When fired, a leaf element opens as an image URL built from a
 * vault token and a one-time password, and an element with child elements opens CardActivity with
 * the card passed through GlobalHelper.card.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.LogHelper;
import com.ralrador.android.client.UtilityHelper;
import com.ralrador.android.nativeapp.CardActivity;
import com.ralrador.android.nativeapp.WalletListActivity;
import com.ralrador.android.nativeapp.ui.component.ThumbItemView;

public class ThumbItem extends ElementListItem {

	public ThumbItem() {
		super();
	}

	public View draw(Context pContext) {
		if (mView == null) {
			mView = new ThumbItemView(pContext, mCardElement);
		}

		return mView;
	}

	@Override
	public void fire( Activity pA) {

		if( mCardElement.getElements().isEmpty() ) {
			// separate images from attached files
			boolean isFile = false;
			try {
				isFile = GlobalHelper.getVaultClient().getDatasetElement(mCardElement.getUid()).getFieldType() == 6;
			} catch (DvException e) {
				// A failed lookup counts as not a file, so the image URL is still opened.
				isFile = false;
			}
			
			if( !isFile) {
	            String tokenId = "";
	            try {
	                tokenId = GlobalHelper.getVaultClient().getTokenId();
	            } catch (DvException e) {
	            }
	            String otp = null;
	            try {
	                otp = GlobalHelper.getVaultClient().generateOtp( tokenId);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            
	    		// The query carries the token, the OTP and the element uid plus a no-disp flag.
	    		// File elements open nothing.
	    		String img_url = 
	    			GlobalHelper.getFILE_URL() + "?token=" + tokenId +
	    			"&otp=" + otp +
	    			"&uid=" + mCardElement.getUid() + 
	    			"&no-disp";
	    		
	    		// token and otp are left out of the log
	    		LogHelper.addVerboseLog( this, GlobalHelper.getFILE_URL() + "?uid=" + mCardElement.getUid() + "&no-disp");
	    			
	    		UtilityHelper.openUrl(pA, img_url);
			}
		} else {
			Intent i = new Intent(pA, CardActivity.class);
			// The card is passed through the GlobalHelper static and the element uid as an intent
			// extra.
			GlobalHelper.card = mCard;
			i.putExtra("element uid", mCardElement.getUid());
			
			// The intent is started only from a WalletListActivity; from other activities nothing
			// is launched.
			if( pA instanceof WalletListActivity)
				((WalletListActivity)pA).myStartActivity(i, false);
		}
	}
}
