/*
 * Row for a card element that carries a file: it draws a FileItemView once and reuses it, and on a
 * tap opens either the file or the element's children.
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
import com.ralrador.android.nativeapp.ui.component.FileItemView;

public class FileItem extends ElementListItem {
	
	@Override
	public View draw(Context ctx) {
		if (mView == null) {
			mView = new FileItemView(ctx, mCardElement);
		}
		return mView;
	}

	@Override
	public void fire(Activity activity) {
		// With no children, a download URL is built from a vault token and a one-time password
		// generated for it. A failed token fetch leaves the token empty, and a failed OTP leaves
		// it null.
		if(mCardElement.getElements().isEmpty()){
			String tokenId = "";
			try {
				tokenId = GlobalHelper.getVaultClient().getTokenId();
			} catch (DvException e) {}
			String otp = null;
			try{
				otp = GlobalHelper.getVaultClient().generateOtp(tokenId);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			String url = GlobalHelper.getFILE_URL()+"?token="+tokenId+"&otp="+otp+"&uid="+mCardElement.getUid()+"&no-disp";
			// token and otp are kept out of the log
			LogHelper.addVerboseLog(this, GlobalHelper.getFILE_URL()+"?uid="+mCardElement.getUid()+"&no-disp");
			// Only names ending exactly in .pdf open through openPDF; all others, including .PDF,
			// open the built URL.
			if(mCardElement.getFileName().endsWith(".pdf")){
				UtilityHelper.openPDF(activity, mCardElement);
			}else{
				UtilityHelper.openUrl(activity, url);
			}
		}else{
			Intent intent = new Intent(activity, CardActivity.class);
			// Elements with children open CardActivity on this card; as in the other rows, only a
			// WalletListActivity starts it.
			GlobalHelper.card = mCard;
			intent.putExtra("element uid", mCardElement.getUid());
            if(activity instanceof WalletListActivity){
            	((WalletListActivity)activity).myStartActivity(intent, false);
            }
		}
	}
	
}
