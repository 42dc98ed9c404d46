/*
 * Shows one message card from the shared GlobalHelper.cards list, chosen by a static index kept
 * across activity instances, and lets the user step to the previous or next card that
 * CardHelper.isPureMsg accepts. update reads the card at the current index, sets prev/next button
 * visibility, reports a first display, marks the card read in the vault and fills two layouts:
 * file-type elements become images after decryption into a plain folder, and other elements become
 * coloured text lines. Delete, reply and forward come from the menu and action bar; reply and
 * forward first store the card's prototype dataset in GlobalHelper.proto4Create. onDestroy clears
 * the plain folder.
 */
package com.ralrador.android.nativeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.FileHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.common.activities.WalletActivity;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.thread.DelDocumentThread;
import com.ralrador.android.common.business.thread.ReportDocumentThread;

import java.io.File;

public class MsgActivity extends WalletActivity
{
	private static final int MENU_ITEM_DELETE = 10;
	private static final int MENU_ITEM_MESSAGE_RESPOND = 24;
	private static final int MENU_ITEM_MESSAGE_FORWARD = 25;
	private static final int DLG_PROGRESS = 0;
	private static final int DLG_CONFIRM_DEL = 1;
	private static final int DLG_INFORM_DEL = 4;
	private static final int DLG_SYNC_PROMPT = 5;
	private static final int DLG_SYNC_CONFIRM = 6;
	/**
	 * Compared with the prototype element's field type to decide whether an element with a file
	 * name is an attachment.
	 */
	private static final int ELEMENTTYPE_FILE = 6;
	/**
	 * Compared with the prototype dataset's info type; only that type gets the respond and forward
	 * menu items.
	 */
	private static final int INFO_TYPE_P2P_MESSAGE = 10;

	/**
	 * Static, so every MsgActivity shares it and it survives between instances; setMsgIndex lets
	 * the caller choose the card before this activity starts.
	 */
	private static int message_index = 0;
	private LinearLayout mContentLayout;
	private LinearLayout mAttachmentLayout;
	private Button mPrevButton;
	private Button mNextButton;
	private Card mCard;
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        setContentView(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "msg_content"));	
        mPrevButton = (Button) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "prev"));
        mNextButton = (Button) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "next"));
        mAttachmentLayout = (LinearLayout) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "attachment_layout"));
        mContentLayout = (LinearLayout) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "message_content_layout"));
        // Runs before createActionBar so mCard is already set when the delete icon checks
        // CardHelper.isDeletable.
        update(true);
        mPrevButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {			
				// Steps back one card at a time and stops at the first pure message, or at index 0
				// when none is found.
				while(getMsgIndex() >= 1){
					setMsgIndex(getMsgIndex() - 1);
					Card card = GlobalHelper.cards.get(getMsgIndex());
					if(card != null && CardHelper.isPureMsg(card)){
						break;
					}		
				}
				// update only appends views, so the previous card's views are cleared first.
				mAttachmentLayout.removeAllViews();
				mContentLayout.removeAllViews();
				update(false);
			}
        	
        });
        mNextButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				if(GlobalHelper.cards != null){
					// Forward counterpart of the prev loop, stopping at a pure message or at the
					// last index.
					while(getMsgIndex() < (GlobalHelper.cards.size() - 1)){
						setMsgIndex(getMsgIndex() + 1);
						Card card = GlobalHelper.cards.get(getMsgIndex());
						if(card != null && CardHelper.isPureMsg(card)){
							break;
						}		
					}
                    mAttachmentLayout.removeAllViews();
                    mContentLayout.removeAllViews();
					update(true);
				}
			}
        	
        });
        setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "msg_content_layout"));
        setTitle(GlobalHelper.getResourceIdByName(getPackageName(), "string", "messages"));
        
        createActionBar();		
		
	}
	/**
	 * Scans from the card after (or before) the current index for another pure message, and
	 * returns false when the scan runs off the list. Example: size 5, index 2, forward, cards 3
	 * and 4 not pure, count reaches 5, result false.
	 */
	boolean hasMorePureMsg(boolean isForward){
		boolean result = true;
		int count = getMsgIndex();		
		if(isForward){
			count++;
			while(count < GlobalHelper.cards.size()){
				Card card = GlobalHelper.cards.get(count);
				if(card != null && CardHelper.isPureMsg(card)){
					break;
				}
				count++;				
			}
			if(count == GlobalHelper.cards.size()){
				result = false;
			}
		}
		else{
			count--;
			while(count >= 0){
				Card card = GlobalHelper.cards.get(count);
				if(card != null && CardHelper.isPureMsg(card)){
					break;
				}
				count--;				
			}
			if(count == -1){
				result = false;
			}			
		}
		
		return result;
		
	}	
	private void update(boolean isForward){
		if(GlobalHelper.cards != null){
			// With one card or none, both buttons are GONE.
			if(GlobalHelper.cards.size() > 1){
				// At index 0 the prev button is hidden and next shown without checking whether
				// later cards are pure messages.
				if(getMsgIndex() == 0){
					mPrevButton.setVisibility(View.INVISIBLE);
					mNextButton.setVisibility(View.VISIBLE);
				}
				else if((GlobalHelper.cards.size() - 1) == getMsgIndex()){
					mPrevButton.setVisibility(View.VISIBLE);
					mNextButton.setVisibility(View.INVISIBLE);
				}
				else {
					// Only the direction just travelled is checked; the opposite button stays
					// visible. Example: moving forward to index 2 of 5 with no pure card after it
					// shows prev and hides next.
					if(hasMorePureMsg(isForward)){
						mPrevButton.setVisibility(View.VISIBLE);
						mNextButton.setVisibility(View.VISIBLE);
					}
					else{
						if(isForward){
							mPrevButton.setVisibility(View.VISIBLE);
							mNextButton.setVisibility(View.INVISIBLE);							
						}
						else{
							mPrevButton.setVisibility(View.INVISIBLE);
							mNextButton.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			else{
				mPrevButton.setVisibility(View.GONE);
				mNextButton.setVisibility(View.GONE);
			}
			// The index must lie inside the list, or get throws IndexOutOfBoundsException.
			if(GlobalHelper.cards.get(getMsgIndex()) != null){
	    		mCard = GlobalHelper.cards.get(getMsgIndex());  
	            GlobalHelper.card = mCard;
	    		// An empty last-display string starts a ReportDocumentThread for this card.
	    		if(mCard.getLastDisplay().length() <= 0){
	    			new ReportDocumentThread(this, mCard, null).start();  			
	    		}    		
	    		if(mCard.isRead() == false){
	                try{
		                GlobalHelper.getVaultClient().setDocumentRead(mCard.getUid(),true);  
		                // The local read flag is set only after the vault call succeeds; on
		                // DvException the card stays unread and the call is tried again next time
		                // it is shown.
		                mCard.setRead(true);
	                }
	                catch(DvException e){
	                	
	                }
	    		}      		
	        	for(CardElement eachElement:mCard.getAllElements())
	        	{
	        		DatasetElement protoElement =null;
	        		try{
	        			// A DvException leaves protoElement null, which sends the element to the
	        			// text branch below.
	        			protoElement= GlobalHelper.getVaultClient().getDatasetElement(eachElement.getPrototypeElementUid());
	        		}
	        		catch(DvException e){	        		
	        		
	        		}
	        		// An element counts as an attachment only with a known prototype and a
	        		// non-empty file name; if the prototype's field type is not a file, nothing is
	        		// added for it.
	        		if(protoElement != null && eachElement.getFileName() != null && eachElement.getFileName().length() > 0){
	        			boolean isFile = (protoElement.getFieldType() == ELEMENTTYPE_FILE) ? true :false;
	        			if(isFile){
	        				// The same uid-prefixed name is used in the encrypted and plain
	        				// folders.
	        				String fileName = eachElement.getUid() + "_" + eachElement.getFileName();
	        				
	        				File root = FileHelper.getApplicationFileFolderPlain(getApplicationContext());
	        				File plainFile = new File(root, fileName);
	        				// Decrypts only when no plain copy exists; onDestroy later deletes the
	        				// plain copies.
	        				if(plainFile.exists() == false){
            					File rootEnc = FileHelper.getApplicationFileFolderEncrypted(getApplicationContext());
            					File encFile = new File(rootEnc, fileName);
            					FileHelper.decryptFile(encFile, plainFile); 
	        				}
	        				// Checked again because decryption may not have produced the file;
	        				// missing files are skipped.
	        				if(plainFile.exists()){
	        				
		            			Uri fileUri = Uri.fromFile(plainFile);
		            			ImageView imageView = new ImageView(this);
		            			LinearLayout.LayoutParams lpFile = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		            			imageView.setLayoutParams(lpFile);
		            			imageView.setMaxHeight(200);
		            			imageView.setMaxWidth(200);
		            			imageView.setPadding(5, 5, 5, 5);
		            			UIHelper.setViewImage(fileUri, imageView, this);
		            			mAttachmentLayout.addView(imageView);
	        				}
	            		}
	        	
	        		}
	        		else{
        		        // Uses the display name when it is non-empty, else the element's name.
        		        String displayName;
        		        if(eachElement.getDisplayName().length() > 0)
        		        {
        		        	displayName = eachElement.getDisplayName();
        		        }
        		        else
        		        {
        		        	displayName = eachElement.getName();
        		        }
	        			TextView text = new TextView(this);
	        			text.setPadding(4, 4, 4, 4);
	        			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        			
	        			text.setLayoutParams(lp);
	        			text.setText(displayName + ": " + eachElement.getValue());
	        			// Only the Message element gets web links; the To element is skipped by
	        			// continue before it is added, and Title is made bold.
	        			if (eachElement.getName().equalsIgnoreCase("Message")) {
	        			    Linkify.addLinks(text, Linkify.WEB_URLS);
	        			}
	        			else if (eachElement.getName().equalsIgnoreCase("To")) {
	        				// recipients are not shown
	        				continue;
	        			}
	        			else if (eachElement.getName().equalsIgnoreCase("Title"))
	        			{
	        				text.setTypeface(text.getTypeface(), Typeface.BOLD);
	        			}
	        			// A colour mapped to the element's own uid wins over one mapped to its
	        			// prototype element; an empty string means no mapping, and the default
	        			// text colour is used.
	        			String color = ColorHelper.getColorFromMap(eachElement.getUid());
	        			if(color.length() == 0)
	        			{
	        				color = ColorHelper.getColorFromMap(eachElement.getPrototypeElementUid());
		        		}
	        			
	        			if(color.length() > 0){
	        				// Color.parseColor throws IllegalArgumentException for a string it
	        				// cannot parse.
	        				text.setTextColor(Color.parseColor(color));
	        			}
	        			else
	        			{
	        				text.setTextColor(ColorHelper.getTextColor());
	        			}        			
	        			mContentLayout.addView(text);
	        		}
	        	
	        	}
			}
		}
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		// The superclass handles the item first; this switch runs only when it returns false.
		if(true == super.onMenuItemSelected(featureId, item))
		{
			return true;
		}
		else
		{
			switch(item.getItemId())
			{
				case MENU_ITEM_DELETE:
				{
					this.showDialog(DLG_CONFIRM_DEL);
					break;
				}
				case MENU_ITEM_MESSAGE_RESPOND:
				{
					respondMessage();
					break;
				}
				case MENU_ITEM_MESSAGE_FORWARD:
				{
					forwardMessage();
					break;
				}				
				default:
				{
					// Unknown item ids return false so the item counts as unhandled.
					return false;
				}
		    }
		}
		return true;
	}
	
	private void respondMessage() {		
		try{
	    	// On DvException CreateCardActivity is not started.
	    	GlobalHelper.proto4Create = GlobalHelper.getVaultClient().getDatasetByUid(mCard.getPrototypeUid());       	
	    }
	    catch(DvException e1){
	    	
	    	return;
	    }	
        // Reached only after proto4Create holds the card's prototype; the extras mark the start as
        // a reply.
        Intent intent = new Intent(this, CreateCardActivity.class);
        intent.putExtra("message reply", true);
        intent.putExtra("creating card", true);
        startActivity(intent);
	}	
	private void forwardMessage() {
		try{
	    	// A DvException returns without starting CreateCardActivity, as in respondMessage.
	    	GlobalHelper.proto4Create = GlobalHelper.getVaultClient().getDatasetByUid(mCard.getPrototypeUid());       	
	    }
	    catch(DvException e1){
	    	
	    	return;
	    }	
        Intent intent = new Intent(this, CreateCardActivity.class);
        // Same start as respondMessage, except the extra marks it as a forward.
        intent.putExtra("message forward", true);
        intent.putExtra("creating card", true);       
        startActivity(intent);
	}	
	@Override
	public void createActionBar()
	{       
		super.createActionBar();
		ImageButton ibr = (ImageButton) this.findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon"));
		// The delete icon is set up only when a card is loaded and CardHelper.isDeletable allows
		// it.
		if(ibr != null && mCard != null && CardHelper.isDeletable(mCard)){
			ibr.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_delete"));
			// Clicks go to this activity's onClick, which opens the delete confirmation.
			ibr.setOnClickListener(this);
		}		
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The clicked view id is compared with the resolved id of the action bar's right icon.
		if(v.getId() == GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon"))
		{
		    this.showDialog(DLG_CONFIRM_DEL);
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch ( id ) {
	        case DLG_PROGRESS:
	            // Also kept in the inherited mProgressDialog field.
	            mProgressDialog = AlertDialogHelper.makeProgressDlg(this);
	            dialog = mProgressDialog;
	            break;
	            
	        case DLG_CONFIRM_DEL:
	        	// The prompt is built for the card shown when the dialog is first created.
	        	dialog = AlertDialogHelper.makeDelCardPromptDlg(this,mCard,this);
	        	break;
	        	
	        case DLG_INFORM_DEL:
	        {
		        DialogInterface.OnClickListener cancle_click_listener = new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						// The activity closes unless DelDocumentThread's alert title equals the
						// ErrorTitle string resource; after an error the user stays on the
						// message.
						if(GlobalHelper.getResourceIdByName(MsgActivity.this.getPackageName(), "string", "ErrorTitle") != DelDocumentThread.getAlertTitle()){
							MsgActivity.this.finish();
						}
					}
					
				};	
	        	dialog = AlertDialogHelper.makeDelConfirmDlg(this, cancle_click_listener);
	        	break;
	        }
	        case DLG_SYNC_PROMPT:
	        {
	    		DialogInterface.OnClickListener cancle_click_listener = new DialogInterface.OnClickListener() {	
				
					public void onClick(DialogInterface dialog, int whichButton) {
						// Removing the dialog rather than dismissing it makes the next showDialog
						// build it again.
						removeDialog(DLG_SYNC_PROMPT);
					}
	    		
	    		};
	    		dialog = AlertDialogHelper.makeSyncPromptDlg(this,cancle_click_listener);
	    	
	        	break;
	        }
	        case DLG_SYNC_CONFIRM:
	        {
	        	dialog = AlertDialogHelper.makeSyncConfirmDlg(this);
	        	break;
	        }
		}
		return dialog;    	
	}
	public static void setMsgIndex(int msgindex)
	{
		message_index = msgindex;
	}
	
	public static int getMsgIndex()
	{
		return message_index;
	}
	@Override
	protected void createCustomMenu(Menu menu)
	{
		Dataset prototype = null;
		try {
			// A DvException leaves prototype null, and no extra menu items are added.
			prototype=GlobalHelper.getVaultClient().getDatasetByUid(mCard.getPrototypeUid());
		} catch (DvException e) {
			
		}
		if(prototype != null){	
			if(prototype.getInfoType() == INFO_TYPE_P2P_MESSAGE){//message
				// Order values place respond before forward; both items use the same icon.
				MenuItem menuRespond = menu.add(0, MENU_ITEM_MESSAGE_RESPOND, 65794,  
						GlobalHelper.getResourceIdByName(getPackageName(), "string", "RespondCmd"));
		    	menuRespond.setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_email"));	
		    	MenuItem menuForward = menu.add(0, MENU_ITEM_MESSAGE_FORWARD, 66050,  
						GlobalHelper.getResourceIdByName(getPackageName(), "string", "ForwardCmd"));
		    	menuForward.setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_email"));	
			}
    	}	
	}
	@Override
	protected void onDestroy() {		
		// Deletes the decrypted plain copies made by update before the activity is torn down.
		FileHelper.cleanPlainFolder(getApplicationContext());		
		super.onDestroy();
	}
	
}
