/*
 * View side of card creation. It adds element card groups built from DatasetElements, which can be
 * visible or hidden, tagged, or tied to a Card, and it adds nickname views. It gives back the
 * lists of both, reads and sets the nickname text and the title, and shows errors. getIntent and
 * getViewResources expose the host's intent and resources.
 */
package com.ralrador.android.common.ui.view.interfaces;

import android.content.Intent;
import android.content.res.Resources;

import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.nativeapp.ui.component.NewElementCardGroup;
import com.ralrador.android.nativeapp.ui.component.NicknameView;

import java.util.List;

public interface ICreateCardView {

	public void addNewElementCardGroup(DatasetElement baseElement, Card e);
	public Intent getIntent();

	
	public void addNickNameView(boolean b);

	public void addNickNameView(Card e, boolean prescription);

	public void showError(String errorSendingName);

	public void addNewElementCardGroup(DatasetElement h);
	
	public void addNonVisibleNewElementCardGroup(DatasetElement e, String tag);
	
	public void addNewElementCardGroup(DatasetElement e, String tag);

	public List<NicknameView> getNicknameViewList();

	public List<NewElementCardGroup> getNewElementCardGroupList();

	public Resources getViewResources();

	public String getNickNameText();

	public void setNickNameText(String nameText);

	public void setTitle(String s);

}
