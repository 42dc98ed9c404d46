/*
 * Permission checklist entry for one prototype. Its cards are all the documents the vault client
 * returns for the stored user, category and prototype uids, with no filtering by delivery mode.
 */
package com.ralrador.android.nativeapp.presenter.item;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Card;

import java.util.ArrayList;
import java.util.List;

public class ProtoPermItem extends CheckPermItem {

	private String mUserUid = "";
	private String mCategoryUid = "";
	private String mPrototypeUid = "";
	private String mPrototypeName = "";

	public ProtoPermItem(String userUid, String catUid, String protoUid, String protoName) {
		super(protoName);
		this.mUserUid = userUid;
		this.mCategoryUid = catUid;
		this.mPrototypeUid = protoUid;
		this.mPrototypeName = protoName;
	}

	@Override
	public List<Card> getPermCards() {
        List<Card> cards;
        try {
            cards = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCategoryUid, mPrototypeUid);
        } catch (DvException e) {
            // A failed fetch yields an empty list instead of passing on the exception.
            cards = new ArrayList<Card>();
        }
		return cards;
	}

}
