/*
 * Provides the card nickname field by inflating nick_name. When editing an old card it is
 * pre-filled with that card's nickname, and on losing focus it is checked against the pattern from
 * OTAHelper.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.OTAHelper;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;

public class NicknameView extends LinearLayout {

	private EditText		mEditText;
	private Context			mContext;
	/**
	 * Null when a new card is being created; the field then keeps whatever the layout gives it.
	 */
	private Card			mOldCard;
	
	public NicknameView(Context context, Card old_card) {
		super(context);

		mContext = context;
		setOldCard(old_card);

		inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "nick_name"), this);

		setEditText((EditText) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id","value")));

		if (getOldCard() != null){
			getEditText().setText(getOldCard().getNickname());
		}

		// Captured before any recolouring, so a value that becomes valid gets back the original
		// theme colours rather than a fixed colour.
		final ColorStateList defaultTextColors = getEditText().getTextColors();

		getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (!hasFocus){
					EditText edit = (EditText)v;
					String value = edit.getText().toString();
					String pattern = OTAHelper.getCardNicknamePattern();	
			
					// Field type 0 is passed with the nickname pattern; an invalid non-empty value
					// turns red, while an invalid empty one keeps its colour.
					if (!CardHelper.is_valid_value(value, pattern, 0)){
						if (!value.equals("")){
							edit.setTextColor(Color.RED);	
						}
					} else {
						edit.setTextColor(defaultTextColors);
					}		
				}	
			}
		});
		
	}

	public void setEditText(EditText mEditText) {
		this.mEditText = mEditText;
	}

	public EditText getEditText() {
		return mEditText;
	}

	public void setOldCard(Card mOldCard) {
		this.mOldCard = mOldCard;
	}

	public Card getOldCard() {
		return mOldCard;
	}


}
