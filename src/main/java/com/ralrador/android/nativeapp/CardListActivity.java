/*
 * Shows one user's cards for the category and prototype taken from GlobalHelper, newest first, and
 * lets the user open, send, add or delete them. onCreate resolves the category and setActivityView
 * resolves the title and prototype. redraw, called on resume and when focus returns, recomputes
 * the fax/SMS/email flags and rebuilds mItemList when the vault client exists and isWdbChanged
 * reports a change. Deletion follows a fixed order: the context menu picks the card and its
 * prototype, dialog 1 asks for confirmation, and dialog 4's handler removes the row and then
 * either starts a sync or finishes the activity.
 */
package com.ralrador.android.nativeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.client.model.User;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.common.business.helper.CalendarEventDatabase;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.thread.DelDocumentThread;
import com.ralrador.android.common.business.thread.SyncThread;
import com.ralrador.android.containerapp.WebContentActivity;
import com.ralrador.android.nativeapp.calendarpicker.contract.CalendarPickerConstants;
import com.ralrador.android.nativeapp.presenter.item.CardItem;
import com.ralrador.android.nativeapp.ui.component.xListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This activity shows a list of cards of one user.
 */
public class CardListActivity extends WalletListActivity {
	
	/**
	 * Bundle key used by onSaveInstanceState and onCreate to keep the context-menu position across
	 * recreation.
	 */
	private static final String KEY_CUR_POS = "current pos";
	
	/**
	 * The uid fields are copied from GlobalHelper in onCreate and setActivityView, not taken from
	 * the launching intent.
	 */
	private String mUserUid;        // user uid
	private String mCategoryUid;    // category uid
	/**
	 * Only set when the category is a list-proto category; otherwise it stays null and makeList
	 * gathers cards from every dataset of the category.
	 */
	private String mPrototypeUid;   // prototype uid
	private List<Card> mCards;    // cards
	/**
	 * Holds one item per card in sorted order, so a list position is also an index into this list
	 * for clicks, context menus and the removal after a delete.
	 */
	private List<CardItem> mItemList;	
	private Datagroup mCategory;   // category
	/**
	 * Can be replaced in three places: setActivityView, the first-dataset fallback in hasAddMenu,
	 * and onCreateContextMenu when a delete entry is offered. Whatever it holds last decides the
	 * add icon, the calendar menu and the sync choice after a delete.
	 */
	private Dataset mProto; 		// proto
	/**
	 * Written by onContextItemSelected and read by dialog 4's handler to know which row to drop.
	 */
	private int mCurrentPosition;
	
	// capabilities of cards
	private boolean mHave_all_card_nofax = true;  // are any card faxable
	/**
	 * All three start true, so createCustomMenu adds no send items until redraw has asked
	 * CardHelper at least once.
	 */
	private boolean mHave_all_card_nosms = true;  // are any card smsable
	private boolean mHave_all_card_noemail = true;  // are any card emailable
	
	/**
	 * Set just before dialog 1 is shown; dialog 1 builds its prompt from it, and dialog 4 checks
	 * its uid for the DRAFT prefix.
	 */
	private Card mDelcard = null;  // card to delete
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Restore any state
		if (icicle!= null) {
			// Only the position is restored; the list itself is rebuilt later by redraw in
			// onResume.
			mCurrentPosition = icicle.getInt(KEY_CUR_POS);
		}
		
		ListView list_view = getListView();

		// set selected item's background Color
		list_view.setSelector(DrawableHelper.getListSelector(getResources()));
				
		// Long presses on rows go through onCreateContextMenu and onContextItemSelected below.
		registerForContextMenu(list_view);
		
		// fetch parameters
		mUserUid = GlobalHelper.userUid;
		mCategoryUid = GlobalHelper.categoryUid;
		
		// A DvException falls back to an empty map, so mCategory becomes null and setActivityView
		// leaves the title empty.
		Map<String, Datagroup> allCatMap;
		try
		{ allCatMap = GlobalHelper.getVaultClient().getAllDatagroupsMap(); }
		catch(DvException e)
		{ allCatMap = new HashMap<String, Datagroup>(); }
		
		mCategory = allCatMap.get(mCategoryUid);
		
		setActivityView();
	}
	
	@Override
	protected void setActivityView()
	{
		// Stays empty when the category or prototype cannot be resolved.
		String title = "";
		
		if(mCategory!=null) {
			
			if (mCategory.isListProto()) {
				// The prototype uid is taken only for list-proto categories, which sends makeList
				// down the single-prototype branch.
				mPrototypeUid = GlobalHelper.prototypeUid;
				Map<String, Dataset> allProtoMap;
				try
				{ allProtoMap = GlobalHelper.getVaultClient().getAllDatasetsMap(); }
				catch(DvException e)
				{ allProtoMap = new HashMap<String, Dataset>(); }
				mProto = allProtoMap.get(mPrototypeUid);
				
				if( mProto != null ) {
					// A non-empty display name wins. For example, a display name of "" with a name
					// of "Visa" gives the title "Visa".
					if( mProto.getDisplayName().length() > 0 ) {
						title = mProto.getDisplayName();
					} else {
						title = mProto.getName();
					}					
				} 		
			} else {
				if(mCategory.getDisplayName().length() > 0) {
					title = mCategory.getDisplayName();			
				}
				else {
					title = mCategory.getName();
				}
			}			 
		}
		
		// Must run after mProto is resolved, because createActionBar calls hasAddMenu, which
		// checks mProto and may fill it in.
		createActionBar();
		
		// Resource ids are looked up by name at run time, here and throughout the class.
		LinearLayout ll = (LinearLayout)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "list_title"));
		ll.setVisibility(View.GONE);
		
		setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "list_layout"));
		
		setTitle(title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on every resume shows changes made by activities launched from here, such as
		// creating or sending a card.
		redraw();
	}

	/** Called when a window is in or out of focus.*/
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Focus returns when a dialog or another window closes, for example after the delete
		// dialogs, so the list is checked again for changes.
		if( hasWindowFocus ) {
			// Some other window has been removed
			redraw();	
		}
	}
	
	/**
	 * Redraw card list
	 */
	private void redraw() {
		VaultClient vault_api = GlobalHelper.getVaultClient();
		// Both conditions must hold; otherwise the flags and the list keep their previous values.
		if( vault_api != null && isWdbChanged() ) {
			mHave_all_card_nofax = CardHelper.have_all_card_nofax(mUserUid, mCategoryUid, mPrototypeUid);
			mHave_all_card_nosms = CardHelper.have_all_card_nosms(mUserUid, mCategoryUid, mPrototypeUid);
			mHave_all_card_noemail = CardHelper.have_all_card_noemail(mUserUid, mCategoryUid, mPrototypeUid);
			
			// Runs after the flags are set, so a menu built afterwards reflects the same set of
			// cards.
			makeList();
		}		
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_CUR_POS, mCurrentPosition);
	}
	
	private void makeList() {
		
		boolean isJnJbuild = false;
		// A new list is created on each rebuild, and the new adapter set at the end replaces the
		// old one.
		mItemList = (List<CardItem>)new ArrayList<CardItem>();
		
		String msgCatUid = null;
		try {
			msgCatUid= GlobalHelper.getVaultClient().getMessageDatagroupUid(mUserUid);
		} catch(DvException dve) {}
		// There are three sources: one prototype's documents, all datasets of the category, or,
		// when both uids are null, the user's message documents.
		if (mPrototypeUid != null) {
			try {
				mCards = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCategoryUid, mPrototypeUid);
			} catch(DvException e) { mCards = new ArrayList<Card>(); }
		} else if (mCategoryUid != null) {
			mCards = new ArrayList<Card>();
			List<Dataset> lstProto;
			try
			{ lstProto = GlobalHelper.getVaultClient().getDatasets(mUserUid, mCategoryUid); }
			catch(DvException e)
			{ lstProto = new ArrayList<>(); }
			// A DvException for one dataset adds no cards for that dataset but keeps the cards
			// already collected.
			for (Dataset proto : lstProto) {
				List<Card> lstCard;
				try
				{ lstCard = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCategoryUid, proto.getUid()); }
				catch(DvException e)
				{ lstCard = new ArrayList<Card>(); }
				mCards.addAll(lstCard);
			}
			
			if (isJnJbuild && mCategoryUid.equals(msgCatUid)) { // if it is a message Group 
				Set<String> userList;
				try
				{ userList = GlobalHelper.getVaultClient().getAllUserMap().keySet(); }
				catch(DvException e)
				{ userList = new HashSet<String>(); }
				
				for(String user: userList) {
					if(!user.equals(mUserUid)){ 
						List<Card> msgCards;
						try
						{ msgCards = GlobalHelper.getVaultClient().getMessageDocuments(user); }
						catch(DvException e)
						{ msgCards = new ArrayList<Card>(); }
						mCards.addAll(msgCards);
					}
				}
			}
			
		} else { // it is a message list
			try {
				mCards = GlobalHelper.getVaultClient().getMessageDocuments(mUserUid);
			} catch(DvException e) { mCards = new ArrayList<Card>(); }
		}
		
		GlobalHelper.deepCopy(mCards);
		
		// Sorting must come before the items are built so that item indices match list positions.
		Collections.sort(mCards, new CardComparatorByLastUpdate());
		
		for(Card eachCard : mCards)
		{
			// Each item also receives the whole card list, not just its own card.
			CardItem carditem = new CardItem(this, eachCard, mCards);
			
			// set icon
			if(!eachCard.isRead()) {
				carditem.setIcon("icon_unread");
			} else {
				carditem.setIcon("icon_read");
			}
			
			mItemList.add(carditem);
		}
		
		// Replacing the adapter redraws the list and throws away any earlier removals made on the
		// old adapter's data.
		setListAdapter(new xListAdapter(this, mItemList));
	}	
	
	@Override
	public void createCustomMenu(Menu menu) {
		// make fax command menu
		if( !mHave_all_card_nofax )
		{
			// Item ids 1, 2 and 3 must match the cases in onMenuItemSelected, which turn them into
			// the delivery extra for SendCardActivity.
			menu.add(0, 1, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "FaxCmd")).setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_fax"));
		}
		
		// make sms command menu
		if( !mHave_all_card_nosms )
		{
			menu.add(0, 2, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "SmsCmd")).setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_sms"));
		}
		
		// make email command menu
		if( !mHave_all_card_noemail ) 
		{
			// The calendar item only appears when the current prototype's info type is 1; its id,
			// 22, starts onCalendarAction.
			menu.add(0, 3, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "EmailCmd")).setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_email"));
		}
		
		// make Calendar command menu
		if(mProto != null && mProto.getInfoType() == 1 )
			menu.add(0, 22, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "CalendarCmd")).setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_today"));
	}
	
	@Override
	public void createActionBar() {
		super.createActionBar();
		ImageButton ibr = (ImageButton)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon"));
		// When hasAddMenu is false the right icon gets no image and no listener here.
		if (hasAddMenu()) {
			if(mProto!=null && mProto.isMessage()) {
				ibr.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "icon_compose"));
				// The image id is remembered because onClick compares it to decide whether a tap
				// on the right icon means add.
				mRightActionImageId = GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "icon_compose");			
			} else {
				ibr.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_add"));
				mRightActionImageId = GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_add");
			}
			ibr.setOnClickListener(this);
		} 
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		// A tap means add only when the right icon shows one of the two images set in
		// createActionBar.
		if (v.getId() == GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon")
			&& (mRightActionImageId == GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_add") 
			|| mRightActionImageId == GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "icon_compose"))) {
			onAddAction();
		} 
	}	
	
	/**
	 * Has a side effect: when mProto is null it stores the category's first dataset, which
	 * onAddAction and createCustomMenu then use.
	 */
	private boolean hasAddMenu() {
		boolean result = false;
		
		// fall back to the first prototype of the category
		if(mProto == null) {
			List<Dataset> protos;
			try
			{ protos = GlobalHelper.getVaultClient().getDatasets(mUserUid, mCategoryUid); }
			catch(DvException e)
			{ protos = new ArrayList<Dataset>(); }
			
			if (protos.size() > 0 && mProto == null) {
				mProto = protos.get(0);
			}
		}
		
		try {
			// The user map must hold mUserUid; otherwise get returns null and isOwner throws. A
			// DvException leaves the result false.
			if (mProto != null && mProto.isMobileCreate() && GlobalHelper.getVaultClient().getAllUserMap().get(mUserUid).isOwner())
				result = true;
		} catch(DvException e) {}
		return result;  
	}
	
	private void onAddAction() {		
		// The create screens read the prototype from GlobalHelper.proto4Create, and a clone is
		// stored there. mProto must be non-null here, which holds when the add icon was offered.
		GlobalHelper.proto4Create = mProto.deepClone();
		
		Intent intent;
		// Info type 11 opens the web content screen; every other info type opens
		// CreateCardActivity.
		if(mProto.getInfoType()==11){
			intent = new Intent(this, WebContentActivity.class);
		}
		else {
			intent = new Intent(this, CreateCardActivity.class);
		}
		intent.putExtra("creating card", true);
		startActivity(intent);
	}
	
	private void onCalendarAction() {
		
	    CalendarEventDatabase database = new CalendarEventDatabase(this);
        // The events are cleared and rebuilt before the picker opens, and the database is closed
        // first, so the picker reads a fresh copy.
        database.clearData();
        long calendar_id = database.populateEvents();
        database.close();
		
        Uri u = EventContentProvider.constructUri(this, calendar_id);
        Intent i = new Intent("com.ralrador.android.nativeapp.calendarpicker.activity.MonthActivity.ACTION_PICK", u);
        // The chosen day comes back through onActivityResult.
        startActivityForResult(i, 1);
	
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		
		// When the base class handles the item, handled stays true and is returned.
		if(true == super.onMenuItemSelected(featureId, item))
		{
			// base class handling
			
		}
		else
		{
			// The intent is built for every item, but only fax, SMS and email start it, each with
			// a delivery value equal to its item id.
			Intent i = new Intent(this, SendCardActivity.class);
			i.putExtra("user id", mUserUid);
			i.putExtra("category", mCategoryUid);
			i.putExtra("prototype", mPrototypeUid);
			
			// handle item selection
			switch (item.getItemId()) {
			
				case 1: // fax
					i.putExtra("delivery", 1);
					myStartActivity(i, false);
					break;
				case 2: // sms
					i.putExtra("delivery", 2);
					myStartActivity(i, false);
					break;
				case 3: // email
					i.putExtra("delivery", 3);
					myStartActivity(i, false);
					break;
				case 15: // add
					onAddAction();
					break;
				case 22: // calendar
					onCalendarAction();
					break;
				
				// Returning false lets the framework pass unknown items on.
				default:
					return false;
			}
			return true;
		}
		
		return handled;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes mItemList directly, which holds because makeList builds the items
		// in the adapter's order.
		CardItem cardItem = mItemList.get(position);
		cardItem.onClick();		
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        CardItem cardItem = mItemList.get(info.position);
        Card card = cardItem.getCard();
		
        Map<String, User> allUserMap;
        
        try
        {  allUserMap = GlobalHelper.getVaultClient().getAllUserMap();  }
        catch(DvException e)
        {  allUserMap = new HashMap<String, User>(); }
        
        // When the card's user is not in the map, no base entries and no card entries are added,
        // so no context menu appears.
        User user = allUserMap.get(card.getUserUid());
        if (user != null) {
        	// MUST call base class
        	super.onCreateContextMenu(menu, v, menuInfo);
        	if (CardHelper.isLinkCard(card)) {
        		menu.add(0, 17, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "DetailsCmd"));        							
        	} if( (card.isBroadcast() || card.isMobileDelete() || card.isMobileRemove()) && card.isRead()) {
        		menu.add(0, 10, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "DelCmd"));
        		// mProto now points to this card's prototype, which dialog 4 uses to choose
        		// between sync and finish. A DvException leaves the previous prototype.
        		try {  mProto = GlobalHelper.getVaultClient().getDatasetByUid(card.getPrototypeUid());  }
        		catch(DvException e){ }
            }
        }
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	Intent intent;
    	boolean handled = true;
    	
    	AdapterView.AdapterContextMenuInfo info;
        // Obtain the selected list position
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        mCurrentPosition = info.position;   
        
        CardItem cardItem = mItemList.get(mCurrentPosition);

		// handle item selection
		switch (item.getItemId()) {
			case 10: // delete
				mDelcard = cardItem.getCard();
				// Android caches dialogs by id, so removing dialog 1 first makes onCreateDialog
				// build a new prompt for the current mDelcard.
				removeDialog(1); // Force auto create this dialog
				showDialog(1);
				break;
			case 17: // details
				intent = new Intent(this, CardActivity.class);
				// CardActivity reads the card from GlobalHelper.card, so it must be set before the
				// activity starts.
				GlobalHelper.card = cardItem.getCard();
				myStartActivity(intent, false);
				break;
			default:
				// Ids not handled here go to the base class.
				handled = super.onContextItemSelected(item);
		}
		return handled;
    }
    
    // create a dialog
  	@Override
	protected Dialog onCreateDialog(int id) {
  		AlertDialog alertDialog;
		switch (id) {
		case 0: // sync progress dialog
	    	// Case 0 stores the progress dialog in the inherited field as well.
	    	this.mProgressDialog = AlertDialogHelper.makeProgressDlg(this);
	    	alertDialog = this.mProgressDialog;
	    	return alertDialog;
		
		case 1:// delete card confirm dialog
			// This activity is passed as the listener, so the prompt's buttons call back into it.
			alertDialog = AlertDialogHelper.makeDelCardPromptDlg(this, mDelcard, this);
			return alertDialog;				
		
		case 4: {// delete card
			AlertDialog del_dlg = AlertDialogHelper.makeDelConfirmDlg(this, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {	            	
	                // Success is inferred when DelDocumentThread's alert title is not the
	                // ErrorTitle resource id.
	                if( GlobalHelper.getResourceIdByName(getPackageName(), "string", "ErrorTitle") != DelDocumentThread.getAlertTitle() ) {  // no error
	                	// delete item
	                	if( mItemList != null && mCurrentPosition < mItemList.size() )
	                	{
	                		// The bounds check skips removal when the list was rebuilt with fewer
	                		// rows since the position was recorded.
	                		mItemList.remove(mCurrentPosition);
	                	}
	                	BaseAdapter listAdapter = (BaseAdapter)getListAdapter();   
	                    if (listAdapter != null) {  
	                      	listAdapter.notifyDataSetChanged();  
	                    }     	                    		
	            	}                
	                
	                // The same success test is repeated, so neither the sync nor the finish
	                // happens after a failed delete.
	                if( GlobalHelper.getResourceIdByName(getPackageName(), "string", "ErrorTitle") != DelDocumentThread.getAlertTitle() )  // no error
	                {	                	
		                // Sync is needed after deleting cards of these info types
		                if(mProto.getInfoType()==5 || 
		                		mProto.getInfoType()==3 ||
		                		mProto.getInfoType()==7 ||
		                		mProto.getInfoType()==1 )
		                {
		                	// Cards whose uid starts with DRAFT skip the sync, and the activity
		                	// stays open without a progress dialog.
		                	if( !mDelcard.getUid().startsWith("DRAFT") )
			                {		                	
			    		        // show progress dialog
			                    UIHelper.showProgress(CardListActivity.this,
			                    						GlobalHelper.getResourceIdByName(getPackageName(), "string", "VaultLabel4"),
			                    						GlobalHelper.getResourceIdByName(getPackageName(), "string", "VaultLabel5"));

			                    // start a thread to do sync from cloud
			                    SyncThread syncThread = new SyncThread(CardListActivity.this, CardListActivity.this, GlobalHelper.getVaultClient(), GlobalHelper.getConfiguration());
			                    syncThread.start();    
			                }
		                }
		                else
		                {	
		                	// close this activity
		                	finish();
		                }
	                }
	            }
	        });
	        return del_dlg;
		}
		case 5: // sync prompt after a delete the vault refused as out of sync
			// Dialog 5 is built by the base class.
			return super.onCreateDialog(id);
		default:
			return null;
		}
	}	
  	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked; on RESULT_OK the epoch extra defaults to 0 when it is
        // absent.
        if (resultCode != RESULT_OK) {
            // A problem occurred passing the event from one activity to another,
            // log a message.
            Log.i("CardListActivity", "==> result " + resultCode+" from subactivity!  Ignoring...");
            return;
        }
        long epoch_date = data.getLongExtra(CalendarPickerConstants.CalendarDatePicker.IntentExtras.INTENT_EXTRA_EPOCH, 0);

        // The picker hands back the day picked (its midnight): that day's first appointment.
        Schedule alert = null;
        for (Schedule appointment : GlobalHelper.getVaultScheduleManager().getAllAppointments()) {
            // The window is the half-open range from epoch_date to epoch_date plus 86,400,000 ms.
            // For example, an appointment exactly 86,400,000 ms after epoch_date belongs to the
            // next day, and iteration order decides which match comes first.
            if (appointment.getTime() >= epoch_date && appointment.getTime() < epoch_date + 24 * 3600 * 1000L) {
                alert = appointment;
                break;
            }
        }
        
        if(alert != null)
        {                	
           	// AlertDetailActivity reads the appointment from GlobalHelper.alert, so a clone is
           	// stored there before starting it.
           	GlobalHelper.alert = alert.deepClone();
           	
           	// go to alert detail activity
        	Intent intent = new Intent(this, AlertDetailActivity.class);           	
        	intent.putExtra("appt detail", true);    			
    		startActivity(intent);
   		
        }
       
    }
    
    /**
     * CardComparator by last update, newest first
     */
	static class CardComparatorByLastUpdate implements Comparator<Card> {
		
	    @Override
	    public int compare(Card card1, Card card2) {
			// The arguments are swapped to get a descending order. For example, card1 at "20" and
			// card2 at "19" give "19".compareTo("20"), which is negative, so card1 sorts first.
			return compareLastUpdate(card2.getLastUpdate(), card1.getLastUpdate());
	    }
	    
	    private int compareLastUpdate(String lastUpdate1, String lastUpdate2)
	    {
	    	// This is a plain lexicographic comparison, so it matches time order only when every
	    	// timestamp string has the same fixed-width format. A null lastUpdate throws a
	    	// NullPointerException during the sort.
	    	return lastUpdate1.compareTo(lastUpdate2);
	    }
	}

}
