/*
 * Lets the user name a new guest and, for guest types 0 and 2, choose which vault items the guest
 * may see, then requests the guest account on a worker thread. The permission list is built by
 * makeList from the vault's datagroups, cards and datasets. It is kept in the static
 * sPermItemList, so checked states survive recreation. On save, onClick validates the name, stores
 * the checked cards and titles in GlobalHelper and starts the request, showing progress dialog 0
 * meanwhile. The outcome is posted back through mHandler: dialog 5 when a sync is needed,
 * otherwise dialog 7, which reads the static err_* fields set just before it is shown.
 */
package com.ralrador.android.nativeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.ErrorHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.helper.MessageHelper;
import com.ralrador.android.nativeapp.presenter.item.CardPermItem;
import com.ralrador.android.nativeapp.presenter.item.PermItem;
import com.ralrador.android.nativeapp.presenter.item.ProtoPermItem;
import com.ralrador.android.nativeapp.ui.component.xCheckBox;
import com.ralrador.android.nativeapp.ui.component.xListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class NewGuestActivity
    extends WalletListActivity 
    implements View.OnClickListener
{
	
	// guest type, read from the "guest type" intent extra
	private int mGuestType = 0; //default type
	
	/**
	 * Resolves the owner id once, at construction, because makeList passes mUserUid to every vault
	 * query; if there is no vault client or getOwnerId throws, mUserUid keeps its initial value.
	 */
	public NewGuestActivity()
	{
		if (GlobalHelper.getVaultClient() != null)
		{
			try
			{
				mUserUid = GlobalHelper.getVaultClient().getOwnerId();
			}
			catch (DvException e)
			{
			}
		}
	}

	@Override
    protected void onCreate(Bundle icicle) {
		init_view(GlobalHelper.getResourceIdByName(this.getPackageName(), "layout", "new_guest_name"));
		
        super.onCreate(icicle);

        // Obtain the input arguments and into the application state 
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// Bundle.getInt returns 0 for a missing key, so an intent without this extra behaves
        	// as guest type 0.
        	mGuestType = extras.getInt("guest type");
        }
                
        final ListView list_view = this.getListView();
        // Type 1 hides the list and never builds sPermItemList or the select-all box, so later
        // code touching those must check the guest type or for null.
        if (1 == mGuestType)
        {
        	// Guest type 1 doesn't use the PermItem list.
            list_view.setVisibility(ListView.GONE);
        	TextView tv = (TextView)this.findViewById(
        			GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "new_guest_name_list_title"));
        	tv.setVisibility(View.GONE); // no need to show this title
        }
        else
        {
        	TextView ph = (TextView)this.findViewById(
        		GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "new_guest_name_placeholder"));
        	ph.setVisibility(View.GONE); // no need to show this place holder
        	
        	// guest type 2 can only share exportable items
        	if (2 == mGuestType)
        	{
            	TextView tv = (TextView)this.findViewById(
            		GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "new_guest_name_list_title"));
            	tv.setText(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SelectPermissionsTitle2"));
        	}
            list_view.setSelector(DrawableHelper.getListSelector(this.getResources()));

	        // The list is static and outlives the activity, so it is rebuilt on a fresh start or
	        // after the process was killed. Otherwise, the list and its checked states are reused.
	        if (icicle == null || sPermItemList == null)
	        {
	        	// new instance
	            sPermItemList = new ArrayList<PermItem>();
	        		        	
	        	// makeList appends to sPermItemList, so the list must be allocated just before
	        	// this call.
	        	makeList();
	        }
	    	
	        list_view.setItemsCanFocus(false);
	
	        // The adapter wraps the static list itself, so check changes made on its items appear
	        // once notifyDataSetChanged is called.
	        setListAdapter(new xListAdapter<PermItem>(this, sPermItemList));
        }
            
        // Select All
        final LinearLayout sa_layout = (LinearLayout)findViewById(
        		GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "sel_all"));
        if (1 == mGuestType)
        {
        	// there is no need for select all line item when there is no permission item list
        	sa_layout.setVisibility(LinearLayout.GONE);
        }
        else
        {
	        // select all from checkbox 
	        mSelAllCheckBox = new xCheckBox(this);
	        sa_layout.addView(mSelAllCheckBox);
    
	        // check if restored from config change  (screen rotation etc.)
	        if (icicle != null) {
	            // Restores the select-all state written by onSaveInstanceState under KEY_SEL_ALL.
	            boolean is_checked = icicle.getBoolean(KEY_SEL_ALL);
	            mSelAllCheckBox.setChecked(is_checked);
	        }
	        
	        mSelAllCheckBox.setTitle(
	        		GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SelectAll"));

	        mSelAllCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					xCheckBox xcheck = (xCheckBox)v;
					// The box does not toggle itself here, so the listener flips it and then
					// pushes the new state to every Checkable item; items that are not Checkable
					// are left alone.
					xcheck.toggle();
					boolean is_checked = xcheck.isChecked();
					
					for (PermItem item : sPermItemList) {
						if (item instanceof Checkable) {
							((Checkable)item).setChecked(is_checked);												
						}
					}					
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				}
			});
        }

        setLayout(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "new_guest_name_layout"));
        
        // Only type 0 gets NewGuestTitle1; types 1 and 2 share NewGuestTitle2.
        setTitle(0 == mGuestType ? 
        		GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "NewGuestTitle1") :
        		GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "NewGuestTitle2"));

        // The title view is coloured for every type, even type 1 where it was hidden above.
        final TextView tv = (TextView)this.findViewById(
        		GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "new_guest_name_list_title"));
        tv.setTextColor(ColorHelper.getTextHighColor());

        final ImageView imageView = (ImageView)findViewById(
        		GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "image"));
        if(ConfigHelper.disable_icon()) {
        	imageView.setVisibility(ImageView.GONE);
        }
        else if(ConfigHelper.disable_icon()) {
        	imageView.setVisibility(ImageView.GONE);
        }
        else
        {
			imageView.setBackgroundDrawable(
            		DrawableHelper.getAddGuestIcon(this.getResources()));
        }
        
        createActionBar();
    } // onCreate 
	
	/**
	 * Turns the right action-bar icon into the save button and routes its clicks to this
	 * activity's onClick; the null check covers layouts without that icon.
	 */
	@Override
	public void createActionBar()
	{
		super.createActionBar();

        final ImageButton ibr = (ImageButton)this.findViewById(
        		GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_right_icon"));
        if (ibr != null)
        {
	        ibr.setImageResource(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_save"));
	        ibr.setOnClickListener(this);
        }
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is switch", true);
        // The select-all box exists only for types other than 1, hence the null check.
        if (mSelAllCheckBox != null) {
            outState.putBoolean(KEY_SEL_ALL, mSelAllCheckBox.isChecked());    	
        }
    }

    /**
     * Id 0 is the progress dialog, 5 the sync prompt whose button finishes the activity, 6 the
     * sync confirmation, and 7 the result dialog built from the static err_* fields; any other id
     * returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	Drawable drawable = null;
    	
        switch (id) {
        case 0: // progress
        	mProgressDialog = new ProgressDialog(this);
        	
        	mProgressDialog.setTitle
        		(mGuestType == 0 ? GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "VaultLabel8") :
        			GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "VaultLabel9"));
        	Resources res = getResources();
        	// As with the title, type 0 gets one message and types 1 and 2 the other.
        	String msg = res.getString(mGuestType == 0 ? GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "VaultLabel10") :
        			GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "VaultLabel11"));
        	
        	mProgressDialog.setMessage(msg);
        	mProgressDialog.setIndeterminate(true);
        	// Not cancelable, so it stays up until a runnable posted by the worker removes it with
        	// removeDialog(0).
        	mProgressDialog.setCancelable(false);
        	dialog = mProgressDialog;
        	break;
        case 5:
        	dialog = AlertDialogHelper.makeSyncPromptDlg(this, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	finish();
	            }
	        });
        	break;
        case 6:
        	dialog = AlertDialogHelper.makeSyncConfirmDlg(this);
        	break;
        case 7:
            final SpannableString ss = SpannableString.valueOf(err_msg);
            ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 
            		   0, ss.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            dialog = new AlertDialog.Builder(this)
            .setIcon(ConfigHelper.disable_icon() ? drawable : err_icon)
            .setTitle(err_title)
            .setMessage(ss)
            .setPositiveButton(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "ContinueCmd"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// A title other than ErrorTitle means the request succeeded, so the guest
                    	// info screen is opened; on error the activity only finishes.
                    	if(GlobalHelper.getResourceIdByName(NewGuestActivity.this.getPackageName(), "string", "ErrorTitle") != err_title) {
                    		final Intent i = new Intent(NewGuestActivity.this, GuestInfoActivity.class);
                        	startActivity(i);
                    	}
                    	finish();
                    }
                })
            .create();
            break;
        }
        return dialog;
    }

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_right_icon")) {
			final EditText et = (EditText)this.findViewById(
					GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "new_guest_name_text"));
			// Surrounding spaces are trimmed before validation, so "  Ann  " is checked as "Ann".
			String name = et.getText().toString().trim();
			if (!isValidGuestName(name))
			{
				int error = 40969;
				show_error(ErrorHelper.strerror(error, getApplicationContext(), GlobalHelper.getConfiguration()));
			}
			else
			{
		    	// deep copy the permission list (cards) displayed now
		    	if (mGuestType == 0 ||
		    		2 == mGuestType)
		    	{
		    		final List<Card> cards = new ArrayList<Card>();
		    		final List<String> permItems = new ArrayList<String>();
		    		// Gathers the cards of every checked Checkable item and the titles of those
		    		// items, in list order.
		    		for (final PermItem item : sPermItemList) {
		    			if (item instanceof Checkable) {
		    				if (((Checkable)item).isChecked()) {
		    					cards.addAll(item.getPermCards());
		    					permItems.add(item.getTitle());
		    				}												
		    			}
		    		}
		    		// An empty selection is rejected before any dialog or thread starts, so
		    		// nothing is requested.
		    		if (cards.isEmpty())
		    		{
		    			// not allow to share with no content item
		    			int error = DvException.makeErrCode(40966, 196608);
		    			show_error(ErrorHelper.strerror(error, getApplicationContext(), GlobalHelper.getConfiguration()));
		    			return; // do not continue
		    		}
		    		// The worker reads GlobalHelper.cards, not the local list.
		    		GlobalHelper.deepCopy(cards);
		    		GlobalHelper.permItems = permItems;
		    	}
		    	else
		    	{
		    		// Type 1 shares no items, so null cards and titles are passed to
		    		// requestGuestUser.
		    		GlobalHelper.cards = null;
		    		GlobalHelper.permItems = null;
		    	}

				{
				    showDialog(0); // show the progress dialog
			        
				    // Final copies let the anonymous thread read the name and type without
				    // touching fields that may change.
				    final String guest_name = name;
				    final int guest_type = mGuestType;
					new Thread() {
						@Override
						public void run() {
							Drawable icon = null;
							int        title = 0;
							String     msg = "";
							boolean    need_sync = false;
							// On success the new guest is kept in GlobalHelper.guestUser, and a
							// confirmation icon, title and message are prepared for dialog 7.
							try {
					            GlobalHelper.guestUser = GlobalHelper.getVaultClient().requestGuestUser(guest_name, GlobalHelper.cards, 
					            		GlobalHelper.permItems, guest_type);
					            
					            // do the confirm
					            icon = (DrawableHelper.getConfirmIcon(getResources()));
					            title = GlobalHelper.getResourceIdByName(getPackageName(), "string", "ConfirmationTitle");
								String confirm_msg = MessageHelper.makeNewGuestAlert(GlobalHelper.getApplicationContext().getResources(), 
										GlobalHelper.guestUser, guest_type);
								msg = (confirm_msg);
							} catch (Exception e) {
								if (e instanceof DvException)
								{
									// Only the unknown-card and out-of-sync reasons need a sync:
									// the exception is kept in GlobalHelper for that flow and
									// dialog 5 is shown instead of the error dialog.
									int reason = ((DvException)e).getReason();
									if (DvException.DVZ_REASON_VAULT_SYNC_CARD_UNKNOWN == reason ||
										DvException.DVZ_REASON_VAULT_SYNC_CARD_OUT_OF_SYNC == reason)
									{
										GlobalHelper.dvException = ((DvException)e);
										need_sync = true;
									}
								}
								icon = (DrawableHelper.getErrorIcon(getResources()));
					            title = GlobalHelper.getResourceIdByName(getPackageName(), "string", "ErrorTitle");
								msg = (ErrorHelper.getMessage(e, getApplicationContext(), GlobalHelper.getConfiguration()));
							} finally {
								// Dialogs may only be touched on the main thread, so both outcomes
								// are posted through mHandler, and each removes the progress
								// dialog first.
								if (need_sync)
								{
							        mHandler.post(new Runnable() {
							            public void run() {
							            	removeDialog(0);
							            	showDialog(5); // sync required
							            }
							        });
								}
								else
								{
									final Drawable finalIcon = icon;
									final int finalTitle = title;
									final String finalMsg = msg;
							        mHandler.post(new Runnable() {
							            public void run() {
							            	removeDialog(0);
											// The err_* fields are set on the main thread right
											// before showDialog(7), because onCreateDialog builds
											// dialog 7 from them.
											err_icon = finalIcon;
											err_title = finalTitle;
											err_msg = finalMsg;
											showDialog(7);
							            }
							        });
								}
							}
						}
					}.start();
				}
			}
		}
	}
	
	/**
	 * Accepts one or more ASCII letters, spaces or hyphens and nothing else: "Mary-Ann Lee"
	 * passes, while "Ann2" and "" fail.
	 */
	private boolean isValidGuestName(String name) {
		return Pattern.matches("[a-zA-Z \\-]+",name);
	}

	/**
	 * Appends one header item per non-empty category, followed by either prototype items or card
	 * items; a failing vault call is treated as an empty result, so the list is built with
	 * whatever could be read.
	 */
	protected void makeList() {
		List<Datagroup> cats = null;

        try {
        	cats = GlobalHelper.getVaultClient().getDatagroups(mUserUid);
        } catch (DvException e) {
        	cats = new ArrayList<Datagroup>();
        }
        
        for (Datagroup cat: cats) {
        	List<Card> cards = null;
        	try {
        		cards = GlobalHelper.getVaultClient().getDocuments(mUserUid, cat.getUid(), null);
        	} catch (DvException e) {
        		cards = new ArrayList<Card>();
        	}
        	
        	if (cards == null || cards.isEmpty())
        		continue;
        	
        	// guest type 2: skip categories without any exportable card
        	if (2 == mGuestType)
        	{
            	// For type 2 a category is kept only if at least one of its cards is exportable.
            	boolean cat_valid = false;
            	for (final Card card: cards)
            	{
            		if (!card.isNoExport())
            		{
            			cat_valid = true;
            			break;
            		}
            	}
            	if (!cat_valid)
            		continue;
        	}
        	
        	// An empty display name falls back to the plain name.
        	PermItem item = new PermItem(cat.getDisplayName().length() > 0 ? cat.getDisplayName() : cat.getName());
        	addItem(sPermItemList, item);
        	
        	// In prototype categories a dataset is listed only if some card in the category uses
        	// it, e.g. dataset "X" appears only when a card's prototype uid equals "X".
        	if (cat.isListProto() ) {
        	
	    		List<Dataset> protos = null;
	    		try {
	    			protos = GlobalHelper.getVaultClient().getDatasets(mUserUid, cat.getUid());
	    		}
	    		catch (DvException e) {
	    			protos = new ArrayList<Dataset>();
	    		}
	    		for (Dataset proto: protos) {
	    			if (hasCard(cards, proto.getUid())) {
	    				// guest type 2 only gets exportable prototypes
	    				if (0 == mGuestType ||
	    					1 == mGuestType ||
	    					(2 == mGuestType && !proto.isNoExport()))
	    				{
		    				PermItem proto_item = new ProtoPermItem(mUserUid, cat.getUid(), proto.getUid(),
		    						proto.getDisplayName().length() > 0 ? proto.getDisplayName() : proto.getName());
		    				addItem(sPermItemList, proto_item);
	    				}
	    			}
	    		}
        	}
        	else {
        		// Other categories list each card as its own item, leaving out non-exportable
        		// cards for type 2.
        		for (Card card: cards) {
    				if (2 == mGuestType && card.isNoExport())
    					continue;
    				
	        		PermItem card_item = new CardPermItem(card);
	        		addItem(sPermItemList, card_item);
    			}
        	}
        }
	}
	
	/**
	 * All list building goes through this method.
	 */
	protected void addItem(List<PermItem> list, PermItem item) {
		list.add(item);
	}

	/**
	 * The item handles its own click, then select-all is kept consistent: unchecking any item
	 * clears it, while checking one sets it only when every Checkable item is now checked, e.g.
	 * checking the last of three unchecked ones.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		PermItem item = sPermItemList.get(position);
		item.onClick(v);
		if (item instanceof Checkable) {
			if (((Checkable)item).isChecked()) {
				// check if all are selected so far
				boolean isAllSelected = true;
				for (PermItem perm_item : sPermItemList) {
					if (perm_item instanceof Checkable) {
						if (!((Checkable)perm_item).isChecked()) {
							isAllSelected = false;
							break;				
						}
					}
				}
				if (isAllSelected) {
					mSelAllCheckBox.setChecked(true);								
				}
			} else {
				mSelAllCheckBox.setChecked(false);
			}
		}
	}

	/**
	 * Linear scan that stops at the first card whose prototype uid equals proto_uid; an empty list
	 * gives false.
	 */
	private static boolean hasCard(List<Card> cards, String proto_uid) {
		for (Card card: cards)
			if (card.getPrototypeUid().equals(proto_uid))
				return true;
		return false;
	}

	/**
	 * Static hand-off from the worker's posted runnable to onCreateDialog case 7.
	 */
	public static String err_msg;
	public static Drawable err_icon;
	public static int err_title;
    /**
     * Static so the list and its checked states outlive the activity across recreation; it is
     * shared by every instance.
     */
    private static List<PermItem> sPermItemList;
    private xCheckBox mSelAllCheckBox;
    /**
     * Bundle key for the select-all state, written in onSaveInstanceState and read in onCreate.
     */
    static final String KEY_SEL_ALL = "select all";
    private String mUserUid = "";
}
