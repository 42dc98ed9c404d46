/*
 * Presents a single form element of the global card, for cards answered one element at a time, and
 * records its answers. onCreate finds the element named by the "element uid" extra, draws it
 * through FormItem, and starts a ReportDocumentThread with this activity as its callback. A click
 * on anything other than the left action-bar icon copies the field values into the card model. It
 * then opens the next element's screen, or, on the last element, starts an AnswerThread behind a
 * progress dialog. Back on the root element and menu item 4 recover the document through the vault
 * client. mSyncStep, set by changeState, chooses how sync dialog 5 behaves.
 */
package com.ralrador.android.nativeapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.common.activities.WalletActivity;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.interfaces.IReportCardCallback;
import com.ralrador.android.common.business.thread.AnswerThread;
import com.ralrador.android.common.business.thread.ReportDocumentThread;
import com.ralrador.android.nativeapp.presenter.item.FieldItem;
import com.ralrador.android.nativeapp.presenter.item.FormItem;

import java.util.List;

public class FormActivity extends WalletActivity
implements IReportCardCallback{
	
	/**
	 * Read from GlobalHelper.card when the activity is constructed; onDestroy clears this
	 * reference.
	 */
	private Card mCard = GlobalHelper.card;
	
	private CardElement mElement;
	private FormItem mFormItem;
	private LinearLayout mContentLayout;
	/**
	 * After this sets mSyncStep to 1, the next build of dialog 5 only removes itself and resets
	 * the step to 0.
	 */
	public void changeState()
	{
		mSyncStep=1;
	}
    private int mSyncStep = 0;

    @Override
    protected void onCreate(Bundle icicle){
		super.onCreate(icicle);

		setContentView(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "form"));
		
        // If there is no card, or the card is not one-by-one, nothing is drawn and mFormItem stays
        // null, so a click does nothing beyond the base handling.
        if (null != mCard && mCard.isOneByOne())
		{
			//retrieve the form element from the extras of the intent
			Bundle extra = getIntent().getExtras();
			if (null != extra)
			{
				String elementUid = extra.getString("element uid");

				List<CardElement> elements = mCard.getAllElements();

				// The first element whose uid matches wins. If none matches, mElement stays null
				// and no form is drawn.
				for (CardElement element: elements)
				{
					if (element.getUid().equals(elementUid))
					{
						mElement = element;
						break;
					}
				}

				if (null != mElement && mElement.isForm())
				{
					mFormItem = new FormItem();
					mFormItem.setCard(mCard);
					mFormItem.setElement(mElement);
					mContentLayout = (LinearLayout)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "content"));
					mFormItem.draw(this, mContentLayout);
					LinearLayout mFormLayout = (LinearLayout)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "form_layout"));
					if(mFormLayout != null){
						mFormLayout.setPadding(0, 0, 0, 0);
					}
					Button button = (Button)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "next"));
					if (null != button)
					{
						button.setOnClickListener(this);
						// A non-leaf element gets the "next" label. A leaf keeps the button text
						// from the layout.
						if (!CardHelper.isLeaf(mCard, mElement))
							button.setText(GlobalHelper.getResourceIdByName(getPackageName(), "string", "NextCmd"));
					}
				}
			}
		}
		
		setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "form_layout"));
		// This activity is passed twice: once as the context and once as the report callback.
		ReportDocumentThread thread = new ReportDocumentThread(this, mCard, this);
		thread.start();
		
		createActionBar();
    }


	@Override
	public void createActionBar(){
		super.createActionBar();

        ImageButton ibr = (ImageButton)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon"));
        
        if (ibr != null) {
		ibr.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_save"));
		ibr.setOnClickListener(this);
        }
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back on the root element recovers the document by the card's uid first. A DvException is
		// ignored, so back navigation still proceeds. Every other case takes only the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (null != mFormItem)
				if (CardHelper.isRoot(mCard, mFormItem.getElement()))
				{
					try{
						GlobalHelper.getVaultClient().recoverDocumentById(mCard.getUid());
					}catch (DvException e){
		        	}
					return super.onKeyDown(keyCode, event);
				}
			
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		
		super.onClick(view);
		
        // The left action-bar icon is left to the base class. Any other view, such as the next
        // button or the save icon, submits the form.
        if (null != view && view.getId() == GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_left_icon")) {
            super.onClick(view);
        } else {
        
			if (null != mFormItem){
				
				mFormItem.getElement().setAnswer(true);			
				
				List<FieldItem> fieldItems = mFormItem.getChildren();
				
				for (FieldItem fieldItem: fieldItems) {
					
					CardElement field = fieldItem.getCardElement();
					field.setAnswer(true);
					
					EditText et = fieldItem.getEditText();
					
					// Fields without an EditText are marked answered but keep their previous
					// value.
					if (null != et)
						field.setValue(et.getText().toString());
				}
					
				Intent i = null;
				
				String nextUid = mFormItem.getElement().getNextUid();
				
				// When the element names a next uid, the answers are already written to the model
				// before the lookup. If no element matches, the method returns without navigating.
				if (!nextUid.equals("")){
					
					CardElement nextElement = null;
					
					List<CardElement> elements = mCard.getAllElements();
					
					for (CardElement element: elements){
						
						if (element.getUid().equals(nextUid)){
							nextElement = element;
							break;
						}				
					}
					
					if (null == nextElement) {
						return;
					}
					
					// Form elements open another FormActivity and other elements open
					// QuestionListActivity. The uid goes under the same key that onCreate reads.
					Class nextClass = nextElement.isForm() ? FormActivity.class : QuestionListActivity.class;
					i = new Intent(this, nextClass);				
					i.putExtra("element uid", nextUid);
				
				}else{                                                   // answer the page here
					// No next element means this is the last page, so the answers are submitted on
					// a background AnswerThread while a progress dialog shows.
					UIHelper.showProgress(this,GlobalHelper.getResourceIdByName(getPackageName(), "string", "VaultLabel6"),GlobalHelper.getResourceIdByName(getPackageName(), "string", "VaultLabel7"));
					Thread mThread = new AnswerThread(this);
					mThread.start();
				}
				
				if (null != i)
					startActivity(i);
			}
		}
	}

	/**
	 * Dialog ids: 0 is progress, 2 is the answer confirmation, 5 is the sync prompt and 6 is the
	 * questionnaire sync confirmation. Any other id yields null.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 0:
            // The progress dialog is also kept in mProgressDialog so other code can reach it.
            this.mProgressDialog = AlertDialogHelper.makeProgressDlg(this);
            dialog = this.mProgressDialog;
            break;
        case 2:
            // Confirming returns to CardListActivity. CLEAR_TOP drops the activities stacked above
            // it.
            dialog = AlertDialogHelper.makeAnswerConfirmDlg(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent i = new Intent(FormActivity.this, CardListActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            });
            break;
          case 6:
        	  dialog = AlertDialogHelper.makeSyncConfirmDlgQuestionary(this);
            break;
        case 5:
        	
        	if (mSyncStep == 1)
            {  
            	// Resetting the step and removing the dialog make the next showDialog(5) rebuild
            	// the prompt, with the second behaviour unless changeState runs again.
            	mSyncStep = 0;
        		dialog = AlertDialogHelper.makeSyncPromptDlg(this, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	FormActivity.this.removeDialog(5);
                    }
                });
        	}else{
        		dialog = AlertDialogHelper.makeSyncPromptDlg(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(FormActivity.this, CardListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                });
        	} 
            break;

        default:
            dialog = null;
        }
        return dialog;
    }
	
	public boolean onMenuItemSelected(int featureId, MenuItem item){
		
		// Menu item 4 recovers the document like Back on the root element, but for any element.
		// Errors are ignored and the base handling still runs.
		if (4 == item.getItemId()){
			try{
				GlobalHelper.getVaultClient().recoverDocumentById(mCard.getUid());
			}catch (DvException e){
        	}
			return super.onMenuItemSelected(featureId, item);
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		mCard = null;
	}

}
