/*
 * Shows the fields of a stored card, or of every card of one prototype, as a tappable list, and
 * offers send, delete, edit and help actions for them. onCreate reads the user, category,
 * prototype and card from GlobalHelper and the intent extras, fills the header, then calls
 * setActivityView, which builds the list through makeList and sets up the action bar. makeList
 * loads either all cards of the user, category and prototype ("show proto" mode) or the single
 * card in GlobalHelper.card, marks them read, reports them and turns their elements into
 * ElementListItem rows. The options menu, the action bar's right icon and the managed dialogs all
 * work out the same delete and update rights from that card set. onResume and window focus rebuild
 * the list when the vault reports a change, and onDestroy can put a linked card back into
 * GlobalHelper.card.
 */
package com.ralrador.android.nativeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.FileHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.UtilityHelper;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.client.model.User;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.common.business.helper.CardElementHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.model.CardElementPlus;
import com.ralrador.android.common.business.thread.DelDocumentThread;
import com.ralrador.android.common.business.thread.ReportDocumentThread;
import com.ralrador.android.common.business.thread.SyncThread;
import com.ralrador.android.nativeapp.presenter.CreateCardPresenter;
import com.ralrador.android.nativeapp.presenter.item.ElementListItem;
import com.ralrador.android.nativeapp.ui.component.xListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CardActivity extends WalletListActivity 
{	
	/**
	 * Taken from the vault's user map under GlobalHelper.userUid; onCreate returns early when it
	 * is missing, and the menu and action bar code reads isOwner() from it.
	 */
	private User mUser;
	/**
	 * Dataset of the shown card's prototype; only set in card mode, so in proto mode it stays null
	 * and the delete-confirm handler just finishes.
	 */
	private Dataset mProto;
	/**
	 * Rebuilt from scratch by every makeList call; the adapter wraps this same list, so a click
	 * position indexes it directly.
	 */
	private List<ElementListItem> mItemList;
	/**
	 * Card shown in card mode, first taken from GlobalHelper.card and replaced by redraw after a
	 * reload.
	 */
	private Card mCard;
	/**
	 * Element found by mElementUid inside mCard's tree; when both are set, only its child elements
	 * are listed and delete and edit are not offered.
	 */
	private CardElement mElement;
	private String mUserUid;
	private String mCatUid;
	private String mProtoUid;
	private String mElementUid;

	/**
	 * Read from the "show proto" extra; true lists all cards of the current user, category and
	 * prototype, false lists the single card in GlobalHelper.card.
	 */
	private boolean mIsShowProto = false;
	
	// uid of a card that is restored as the global card when this activity is destroyed
	private String mLinkCardUID = "";
	
	/**
	 * Pairs a per-card send filter with the delivery code passed to SendCardActivity; each
	 * implementation's code matches the menu item id that picks it: 1 fax, 2 SMS, 3 email.
	 */
	public static interface PropertyChecker
	{
		boolean isEnabled(Card entry);
		int getDelivery();
	}

	public static class FaxChecker implements PropertyChecker
	{
		public boolean isEnabled(Card entry){ return !entry.isNoFax(); }
		public int getDelivery(){ return 1; }
	}

	public static class SmsChecker implements PropertyChecker
	{
		public boolean isEnabled(Card entry){ return !entry.isNoSms(); }
		public int getDelivery(){ return 2; }
	}

	public static class EmailChecker implements PropertyChecker
	{
		public boolean isEnabled(Card entry){ return !entry.isNoEmail(); }
		public int getDelivery(){ return 3; }
	}
	
    @Override
    protected void onCreate(Bundle icicle) 
    {
        // Resource ids here and below are resolved by name at run time through GlobalHelper
        // instead of generated constants; the layout is handed to the base class before
        // super.onCreate.
        init_view(GlobalHelper.getResourceIdByName(getPackageName(), 
                           "layout", "card_content"));

        super.onCreate(icicle);
        final ListView list_view = getListView();
        list_view.setSelector(DrawableHelper.getListSelector(getResources()));
        registerForContextMenu(list_view);

        Bundle extras = this.getIntent().getExtras();

        // Without extras the activity runs in card mode for the whole card; getString returns null
        // for a missing key, so mLinkCardUID may be null, which onDestroy checks.
        if(extras != null)
        {
            mIsShowProto = extras.getBoolean ("show proto");
            mElementUid = extras.getString ("element uid");
            mLinkCardUID = extras.getString ("link card uid");
        }

        mUserUid = GlobalHelper.userUid;
        
        Map<String, User> allUserMap;
        try 
        {
            allUserMap = GlobalHelper.getVaultClient().getAllUserMap();
        } catch (DvException e1) 
        {
            // On a vault error, or an unknown user below, onCreate returns before the header is
            // filled and before setActivityView, so no list or action bar is built.
            return;
        }

        mUser = allUserMap.get(mUserUid);
        
        if (mUser == null)
            return;
        
        mCatUid = GlobalHelper.categoryUid;
        
        String protoIcon = ""; 
        String protoName = "";
        String userName = "";

        // Proto mode takes the icon and names straight from GlobalHelper; card mode derives them
        // from the card's prototype dataset.
        if (mIsShowProto)
        {
            mProtoUid = GlobalHelper.prototypeUid;
            protoIcon = GlobalHelper.protoIcon;
            protoName = GlobalHelper.protoName;
            userName = GlobalHelper.userName;
        }
        else 
        {
            // Card mode needs GlobalHelper.card set by the caller, since it is dereferenced on the
            // next line.
            mCard = GlobalHelper.card;
            mProtoUid = mCard.getPrototypeUid();

            Map<String, Dataset> allProtos;
            try 
            {
                allProtos = GlobalHelper.getVaultClient().getAllDatasetsMap();
            } 
            catch (DvException e) 
            {
                // A failed lookup falls back to an empty map, so mProto stays null and the icon
                // and prototype name keep their empty defaults.
                allProtos = new HashMap<String, Dataset>();
            }

            mProto = allProtos.get(mProtoUid);
            if (mProto != null) 
            {
                protoIcon = UIHelper.get_proto_icon(mProto, getResources());
    
                // The display name is preferred; an empty one falls back to the internal name.
                if (mProto.getDisplayName().length() > 0)
                    protoName = mProto.getDisplayName();
                else
                    protoName = mProto.getName();
            }
    
            userName = GlobalHelper.userName;
    
            //---- find element if any
            if (mElementUid != null)				
            {
                // Searches each top-level element's subtree depth-first and keeps the first match;
                // with no match mElement stays null and the whole card is shown as if no element
                // was chosen.
                List<CardElement> cardElements = mCard.getAllElements();
                for (CardElement element : cardElements)
                {
                    CardElement tmp = findElement(element, mElementUid);
                    if (tmp != null)
                    {
                        mElement = tmp;
                        break;
                    }
                }
            }
        }
    
        ImageButton menuButton = (ImageButton) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "options_menu_icon"));     								       		 
        menuButton.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_more_info"));
            
        // The on-screen button opens the same options menu that createCustomMenu fills.
        menuButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) {
                openOptionsMenu();
            }
        });
        
        ImageView img = (ImageView) findViewById (GlobalHelper.getResourceIdByName(getPackageName(), "id", "image"));
        UIHelper.setWalletImage (img, protoIcon, getResources());
        
        TextView tv = (TextView) findViewById (GlobalHelper.getResourceIdByName(getPackageName(), "id", "proto_name"));
        tv.setText (protoName);
    
        tv = (TextView) findViewById (GlobalHelper.getResourceIdByName(getPackageName(), "id", "user_name"));
        tv.setText (userName);
    
        setActivityView();
            
        // The header views are looked up again after setActivityView so their text colours come
        // from ColorHelper.
        tv = (TextView) findViewById (GlobalHelper.getResourceIdByName(getPackageName(), "id", "proto_name"));
        tv.setTextColor (ColorHelper.getTextColor ());
        
        tv = (TextView) findViewById (GlobalHelper.getResourceIdByName(getPackageName(), "id", "user_name"));
        tv.setTextColor (ColorHelper.getTextHighColor ());
        
        setTitle(protoName);
    }
    
    /**
     * The list is built before the layout and action bar are set up, so makeList has already
     * filled mItemList and the adapter.
     */
    @Override
    protected void setActivityView()
    {
        makeList();
        setLayout(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "card_content_layout"));
        createActionBar();
    }

    @Override
    protected void setAnimation() 
    {
    }

    @Override
    protected void onDestroy ()
    {    	
    	// Only when the activity was started with a link card uid: that card is fetched again and
    	// made GlobalHelper.card, and its category becomes GlobalHelper.categoryUid.
    	if(mLinkCardUID != null && mLinkCardUID.length() > 0)
    	{
    		Card card = null;
    		try
    		{
    			card = GlobalHelper.getVaultClient().getDocumentWithoutIntegrityCheck(mLinkCardUID);
    		}
    		catch(DvException dvex)
    		{
    			// On a fetch error GlobalHelper.card becomes null while the category uid is left
    			// unchanged.
    			card = null;
    		}
    		
    		GlobalHelper.card = card;
    		if (card != null)
    			GlobalHelper.categoryUid = card.getCategoryUid();
    	}
    	
    	super.onDestroy ();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        // Each row handles its own click through fire, given this activity as context.
        ElementListItem item = mItemList.get(position);			
        item.fire(this);
    }
    
    /**
     * Menu ids 1, 2 and 3 send by fax, SMS or email, 10 deletes, 11 edits and 18 shows help;
     * onMenuItemSelected dispatches on the same ids.
     */
    @Override
    public void createCustomMenu(Menu menu)
    {
    	
    	//-- generate the menu based on whether the card can be deleted or updated
    	boolean isDeleable = true;
    	boolean isUpdatable = false;
    	boolean noFax = true;
    	boolean noSms = true;
    	boolean noEmail = true;

        // In proto mode a send option appears when at least one card allows it, and edit when at
        // least one card is updatable, not read-only and not broadcast; e.g. two cards, one with
        // noFax set and one without, still show the fax item.
        if (mIsShowProto)
        {
            List<Card> cards;

            try 
            {
                cards = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCatUid, mProtoUid);
            }
            catch (DvException e)
            {
                cards = new ArrayList<Card>();
            }

            for (Card card : cards)
            {
                if (!card.isNoFax())
                    noFax = false;

                if (!card.isNoSms())
                    noSms = false;

                if (!card.isNoEmail())
                    noEmail = false;

                if (!card.isReadOnly() && card.isUpdatable() && !card.isBroadcast()) 
                {
                    isUpdatable = true;
                }
            }

            // Deletability for the whole set is decided by CardHelper over the full list.
            isDeleable = CardHelper.isDeletable(cards);
        }
        else
        {
            noFax = mCard.isNoFax ();
            noSms = mCard.isNoSms ();
            noEmail = mCard.isNoEmail();

            isDeleable = CardHelper.isDeletable(mCard);

            if (!mCard.isReadOnly() && mCard.isUpdatable() && !mCard.isBroadcast()) 
            {
                isUpdatable = true;
            }
        }

        if (!noFax) 
        {
            menu.add (0, 1, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "FaxCmd")).setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_fax"));
        }

        if (!noSms) 
        {
            menu.add (0, 2, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "SmsCmd")).setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_sms"));
        }

        if (!noEmail) 
        {
            menu.add (0, 3, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "EmailCmd")).setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_email"));
        }
    	
        // Delete is only put in the menu when no sub-element is shown and the action bar's right
        // icon is not already the delete button, so the same action does not appear twice.
        if (isDeleable && (mElementUid == null ||mElement == null) && mRightActionImageId != GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_delete"))
            menu.add (0, 10, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "DelCmd")).setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_delete"));
    	
        // Edit additionally needs the user to be the owner and, like delete, is left out when the
        // right icon already shows edit.
        if (mUser.isOwner() && isUpdatable && (mElementUid == null || mElement == null) && mRightActionImageId != GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_edit")) 
        {
            menu.add (0, 11, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "EditCmd")).setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_edit"));
        }

        if (hasHelpInfo())
        {
            // Order 513 puts help after the other items, which use order 0.
            menu.add (0, 18, 513, GlobalHelper.getResourceIdByName(getPackageName(), "string", "HelpCmd")).setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_help"));
        }
    }
    
    /**
     * Sets the right action icon from the same delete and update rules as the menu; it only runs
     * when mCard is set.
     */
    @Override
    public void createActionBar() 
    {
    	super.createActionBar();
    	
    	if (mCard != null)
    	{
    		boolean isDeleable = false;
    		boolean isUpdatable = false;

            if (mIsShowProto)
            {
                List<Card> cards;

                try 
                {
                    cards = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCatUid, mProtoUid);
                }
                catch (DvException e)
                {
                    cards = new ArrayList<Card>();
                }

                for (Card card : cards)
                {
                    if (!card.isReadOnly() && card.isUpdatable() && !card.isBroadcast()) 
                    {
                        isUpdatable = true;
                    }
                }

                isDeleable = CardHelper.isDeletable(cards);
            }
            else
            {
                isDeleable = CardHelper.isDeletable(mCard);

                if (!mCard.isReadOnly() && mCard.isUpdatable() && !mCard.isBroadcast()) 
                {
                    isUpdatable = true;
                }
            }

            ImageButton ibr = (ImageButton)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon"));

            // Edit is checked first; once mRightActionImageId holds the edit drawable, the delete
            // condition below fails, so an editable card that is also deletable shows edit.
            if (mUser.isOwner() && isUpdatable && (mElementUid == null || mElement == null)) 
            {
                ibr.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_edit"));
                mRightActionImageId = GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_edit");
                ibr.setOnClickListener (this);
            }

            if (isDeleable && (mElementUid == null || mElement == null) && mRightActionImageId != GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_edit"))
            {
                ibr.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_delete"));
                mRightActionImageId = GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_delete");
                ibr.setOnClickListener (this);
            }
    	}
    }    
    
    /**
     * Dispatches on the drawable id stored in mRightActionImageId, not on the view, to tell edit
     * from delete.
     */
    @Override
    public void onClick (View v) 
    {
    	super.onClick (v);
    	
        if (v.getId() == GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon")) 
        {
            if (mRightActionImageId == GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_edit"))
            {
                Intent intent = new Intent (this, CreateCardActivity.class);
                // Proto mode is passed on so CreateCardActivity opens in the same mode.
                if (mIsShowProto)
                    intent.putExtra("show proto", true);
                myStartActivity(intent, false);
            }
            else if (mRightActionImageId == GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_delete")) 
            {
                // Removing the dialog first makes onCreateDialog rebuild the delete prompt with
                // the current card list instead of reusing the cached one.
                this.removeDialog (1);
                this.showDialog (1);
            }
        }
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        boolean retFlag = true;

        // The switch only runs when the base class returned false for the item; ids not listed
        // reset retFlag to false.
        if (retFlag != super.onMenuItemSelected(featureId, item))
        {
            switch (item.getItemId()) 
            {			
            case 1:
            case 2:
            case 3:
            {
                PropertyChecker checker = null;

                if (item.getItemId() == 1)
                {
                    checker = new FaxChecker();
                }
                else if (item.getItemId() == 2)
                {
                    checker = new SmsChecker();
                }
                else
                {
                    checker = new EmailChecker();
                }

                Intent intent = new Intent(this, SendCardActivity.class);
                List<Card> sendCards = new ArrayList<Card>();

                // Proto mode sends every card that passes the checker; on a vault error the list
                // stays empty, "single item" is not set, and SendCardActivity still starts.
                if (mIsShowProto)
                {
                    try 
                    {
                        List<Card> cards = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCatUid, mProtoUid);

                        for (Card card : cards)
                        {
                            if (checker.isEnabled(card))
                                sendCards.add(card);
                        }

                        intent.putExtra("single item", false);
                    }
                    catch (DvException e)
                    {
                        // no card is added to sendCards
                    }
                }
                else
                {
                    // Card mode sends mCard without the checker, since the menu only offered the
                    // item when the card allowed it.
                    sendCards.add(mCard);
                    intent.putExtra("single item", true);
                }

                intent.putExtra("user id", mUserUid);
                intent.putExtra("category", mCatUid);
                intent.putExtra("prototype", mProtoUid);
                intent.putExtra("prototype name", GlobalHelper.protoName);
                // Delivery code 1, 2 or 3 from the chosen checker.
                intent.putExtra("delivery", checker.getDelivery());
                // The cards themselves are not put in the intent; the list is handed to
                // GlobalHelper.deepCopy before the activity starts.
                GlobalHelper.deepCopy(sendCards);

                myStartActivity(intent, false);
            }
            break;

            case 10:
                removeDialog (1);
                showDialog (1);
                break;

            case 11:
            {
                Intent intent = new Intent (this, CreateCardActivity.class);
                if (mIsShowProto)
                    intent.putExtra("show proto", true);
                myStartActivity(intent, false);
            }
            break;

            case 18:
                // Without a removeDialog call, the help dialog built on first use is reused by the
                // managed-dialog cache for later taps.
                showDialog (9);
                break;

            default:
                retFlag = false;
            break;
            }
        }

        return retFlag;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) 
    {
         aItem.getItemId();
    
         return super.onContextItemSelected(aItem);
    }

    /**
     * Dialog ids: 9 help, 0 progress, 2 error, 1 delete prompt, 4 delete confirmation, 5 sync
     * prompt; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog = null;
        
        switch (id) 
        {
        case 9:
            dialog = makeHelpDialog();
            break;
            
        case 0:
            // The progress dialog is also kept in mProgressDialog, a field not declared in this
            // class.
            mProgressDialog = AlertDialogHelper.makeProgressDlg (this);
            dialog = mProgressDialog;
            break;

        case 2:
            // Title and message come from the GlobalHelper error fields; the icon is left out when
            // ConfigHelper.disable_icon() is true, and Continue refreshes the list adapter.
            dialog = new AlertDialog.Builder(this
                    ).setIcon(ConfigHelper.disable_icon () ? null : GlobalHelper.err_icon)
                    .setTitle(GlobalHelper.err_title)
                    .setMessage(GlobalHelper.err_msg)
                    .setPositiveButton(GlobalHelper.getResourceIdByName(getPackageName(), "string", "ContinueCmd"), 
                                       new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {
                            ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
                         }
                    }).create();
             break;

        case 1:
        {
             // The same card set as the menu: all prototype cards in proto mode, else only mCard;
             // a vault error gives an empty list.
             List<Card> cards = null;
             if (mIsShowProto) 
             {
                 try 
                 {
                     cards = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCatUid, mProtoUid);
                 }  catch (DvException e) {
                     cards = new ArrayList<Card>();
                 }
             }
             else 
             {
                 cards = new ArrayList<Card>();
                 cards.add(mCard);
             }

             // The activity is passed both as context and as a third argument to
             // AlertDialogHelper.
             dialog = AlertDialogHelper.makeDelCardPromptDlg(this, cards, this);
             break;
        }
        case 4:
        {
             dialog = AlertDialogHelper.makeDelConfirmDlg (this, new DialogInterface.OnClickListener() 
             {					
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    // The confirmation only continues when DelDocumentThread's alert title is not
                    // the ErrorTitle string; otherwise the dialog closes and the activity stays
                    // open.
                    if (GlobalHelper.getResourceIdByName(getPackageName(), "string", "ErrorTitle")!= DelDocumentThread.getAlertTitle())
                    {
                        if (mProto != null) 
                        {
                            // For prototype info types 5, 3, 7 and 1 a progress dialog and a
                            // SyncThread start instead of closing; other types, or no known
                            // prototype, finish at once.
                            if (mProto.getInfoType() == 5 || mProto.getInfoType() == 3 || mProto.getInfoType() == 7 || mProto.getInfoType() == 1)
                            {
                                UIHelper.showProgress(CardActivity.this, GlobalHelper.getResourceIdByName(getPackageName(), "string", "VaultLabel4"), GlobalHelper.getResourceIdByName(getPackageName(), "string", "VaultLabel5"));
                                (new SyncThread(CardActivity.this, CardActivity.this, GlobalHelper.getVaultClient(), GlobalHelper.getConfiguration())).start();
                            }
                            else
                                finish();
                        }
                        else
                            finish();
                    }		
                }
             });
             break;
        }
        case 5:
        {					
            dialog = AlertDialogHelper.makeSyncPromptDlg(this,
            new DialogInterface.OnClickListener() 
            {					
                public void onClick(DialogInterface dialog, int whichButton) 
                {		
                    // Removing the dialog lets the next showDialog(5) build a new prompt.
                    removeDialog(5);
                }
            });
            break;
        }
        default:
            break;
        }
        
        return dialog;
    }
    
    @Override
    protected void onResume () 
    {
        super.onResume();
        
        // The list is checked for changes every time the activity returns to the foreground.
        redraw();
    }
    
    @Override
    public void onWindowFocusChanged (boolean hasWindowFocus)
    {	
        // Regaining focus also redraws, which covers dialogs and other windows closing over this
        // activity.
        if (hasWindowFocus)
            redraw ();
    }

    /**
     * Rebuilds only when isWdbChanged() returns true; in card mode the card is fetched again by
     * uid first, so the list shows the stored version.
     */
    private void redraw() 
    {
        VaultClient vault_api = GlobalHelper.getVaultClient();

        if (vault_api != null) 
        {
            if (isWdbChanged()) 
            {
                if (!mIsShowProto && mCard != null) 
                {
                    try 
                    {
                        GlobalHelper.card = GlobalHelper.getVaultClient().getDocument(mCard.getUid());
                    } 
                    catch (DvException e) 
                    { 
                        // do nothing
                    }

                    // If the reload threw, mCard takes whatever GlobalHelper.card already held.
                    mCard = GlobalHelper.card;
                }

                makeList();
            }
        }
    }

    void makeList() 
    {
        // A new list is made on each call; in card mode with no card it returns before replacing
        // the adapter.
        mItemList = new ArrayList<ElementListItem>();

        if (mIsShowProto) 
        	loadDataByProto();
        else 
        {
            if (mCard == null)
                return;

        	loadDataByCard();
    	}
    	
        setListAdapter (new xListAdapter<ElementListItem>(this, mItemList));
    }
    
    /**
     * Each card of the user, category and prototype is reported and marked read before the
     * combined rows are fetched from CardElementHelper.
     */
    void loadDataByProto() 
    {
        List<Card> cards;
        
        try 
        {
            cards = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCatUid, mProtoUid);
        } catch (DvException e) {
            cards = new ArrayList<Card>();
        }

        for (Card card : cards)
        {
            reportCardStatus (card);
            setCardReadFlag (card);
        }
    	
    	List<CardElementPlus> rows = CardElementHelper.getxElementsByPrototype(mUserUid, mCatUid, mProtoUid);
    	createListItem(mItemList, rows);
    }
    
    void loadDataByCard() 
    {
        reportCardStatus (mCard);
        setCardReadFlag (mCard);

        // when a single element is selected, list only its sub elements
        if(mElementUid != null && mElement != null)
        {
            List<CardElement> elements = mElement.getElements ();

            for (CardElement e : elements)
                createListItem(mItemList, e, mCard);
        }
        else
        {
        	List<CardElementPlus> rows = getElementsByCardWithHdrFtr(mUserUid, mCatUid, mCard.getUid());
        	createListItem(mItemList, rows);
        }

        // Refill rows are filtered in both branches, after the items are built.
        processRefillsNumber(mItemList, mCard);

    }
    
    /**
     * Returns header elements from the category's other cards sorted by header value, then every
     * element of the given card, then footer elements sorted by footer value; e.g. card B header 0
     * and card A header 2 give B's, A's, the card's own rows, then footers. The result is empty
     * when the vault fails or the card is not in the category.
     */
    public static List<CardElementPlus> getElementsByCardWithHdrFtr(
            String userUid, String catUid, String cardUid)
    {
        List<CardElementPlus> card_elements = new LinkedList<CardElementPlus> ();

        List<Card> cat_cards;

        try 
        {
            cat_cards = GlobalHelper.getVaultClient().getDocuments(userUid, catUid, null);
        } 
        catch (DvException e) 
        {
            cat_cards = new ArrayList<Card>();
        }

        if (cat_cards.isEmpty())
            return card_elements;

        Card card = null;
        
        for (Card c : cat_cards)
        {
            if (c.getUid().equals(cardUid))
            {
                card = c;
                break;
            }
        }

        if (card == null)
            return card_elements;

        // The target card is removed so its own elements show only once, in body position, even if
        // they carry header or footer values.
        cat_cards.remove(card);

        List<CardElementPlus> headers = new ArrayList<CardElementPlus>();
        List<CardElementPlus> footers = new ArrayList<CardElementPlus>();

        for (Card cat_card : cat_cards)
        {
            for (CardElement element : cat_card.getAllElements())
            {
                // A value below zero means the element is neither header nor footer; one with both
                // values at zero or above goes into both lists.
                if (element.getHeader() < 0 && element.getFooter() < 0)
                    continue;

                if (element.getHeader() >= 0)
                    headers.add(new CardElementPlus(element, cat_card));

                if (element.getFooter() >= 0)
                    footers.add(new CardElementPlus(element, cat_card));
            }
        }

        // Collections.sort is stable, so elements with equal header values keep the category's
        // card order.
        Collections.sort(headers, new Comparator<CardElementPlus>() {
            public int compare(CardElementPlus e1, CardElementPlus e2) {
                return e1.getBody().getHeader() - e2.getBody().getHeader();
            }
        });
        
        Collections.sort(footers, new Comparator<CardElementPlus>() {
            public int compare(CardElementPlus e1, CardElementPlus e2) {
                return e1.getBody().getFooter() - e2.getBody().getFooter();
            }
        });

        card_elements.addAll(headers);

        for (CardElement element : card.getAllElements())
        {
            card_elements.add(new CardElementPlus(element, card));
        }

        card_elements.addAll(footers);

        return card_elements;
    }
    
    /**
     * Depth-first pre-order search: the element itself is checked before its children, and the
     * first match in child order is returned; null input gives null.
     */
    public static CardElement findElement(CardElement element, String elementUid)
    {
        if (element == null)
            return null;
        if (element.getUid().equals(elementUid))
            return element;

        List<CardElement> subElements = element.getElements();
        for (CardElement subElement : subElements)
        {
            CardElement found = findElement(subElement, elementUid);
            if (found != null)
                return found;
        }
        return null;
    }
    
    /**
     * Builds the help text from prototype element descriptions; returns null when the prototype is
     * not found.
     */
    private Dialog makeHelpDialog() 
    {
        AlertDialog alert = null;

        // mProtoUid is filled lazily here from the same sources onCreate uses, GlobalHelper in
        // proto mode or the card otherwise.
        if (mProtoUid == null)
        {
            if (mIsShowProto)
            {
            	mProtoUid = GlobalHelper.prototypeUid;
            }
            else
            	mProtoUid = mCard.getPrototypeUid();
        }
        
        Map<String, Dataset> allProtos;
        try {
			allProtos = GlobalHelper.getVaultClient().getAllDatasetsMap();
		} catch (DvException e) {
			allProtos = new HashMap<String, Dataset>();
		}
		
		Dataset proto = allProtos.get(mProtoUid); 

        if (proto == null)
            return null;

        String title = proto.getDisplayName().equals("") ? proto.getName() : proto.getDisplayName();
        title += " " + getResources().getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "LabelHelp"));
        String msg = "";

        // Without a selected element, every prototype element with a description is listed as
        // name, colon, newline and description, separated by blank lines; e.g. A "x" and B "y"
        // give "A:\nx\n\nB:\ny".
        if (mElement == null)
        {
            for (DatasetElement elmt : proto.getElements()) 
            {
                if (!elmt.getDescription().equals("")) 
                {
                    if (!msg.equals(""))
                        msg += "\n\n";
                    
                    msg += elmt.getDisplayName().equals("") ? elmt.getName() : elmt.getDisplayName();
                    msg += ":\n";
                    msg += elmt.getDescription();
                }
            }
        } 
        else 
        {
            if (mElement == null)
                return null;

            // With a selected element, its prototype element gives the title, and its child
            // elements give the message as "name: description" lines joined by single newlines.
            DatasetElement protoElmt = CreateCardPresenter.findProtoElement(proto.getElements(), mElement.getPrototypeElementUid());

            if (protoElmt == null)
                return null;

            title = protoElmt.getDisplayName().equals("") ? protoElmt.getName() : protoElmt.getDisplayName();
            title += " " + getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "LabelHelp"));
            msg = "";
            for (DatasetElement elmt : protoElmt.getElements())
            {
                if (!elmt.getDescription().equals("")) 
                {
                    if (!msg.equals(""))
                        msg += "\n";

                    msg += elmt.getDisplayName().equals("") ? elmt.getName() : elmt.getDisplayName();
                    msg += ": ";
                    msg += elmt.getDescription();
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(msg);
        alert = builder.create();

        return alert;
    }
    
	/**
	 * Tells whether any help text exists, with the same description checks as makeHelpDialog; with
	 * an element uid but no found element it returns false.
	 */
	private boolean hasHelpInfo()
	{
		Map<String, Dataset> allProtos;
		try {
			allProtos = GlobalHelper.getVaultClient().getAllDatasetsMap();
		} catch (DvException e) {
			allProtos = new HashMap<String, Dataset>();
		}
		
		Dataset proto = allProtos.get(mProtoUid); 

        if (proto != null)
        {
            if (mElementUid == null)
            {
                for (DatasetElement elmt : proto.getElements()) 
                {
                    if (!elmt.getDescription().equals(""))
                    	return true;
                }
            } 
            else if (mElement != null)
            {
	            DatasetElement protoElmt = CreateCardPresenter.findProtoElement(proto.getElements(), mElement.getPrototypeElementUid());
	
	            if (protoElmt != null)
	            {
		            for (DatasetElement elmt : protoElmt.getElements())
		            {
		                if (!elmt.getDescription().equals("")) 
		                {
		                	return true;
		                }
		            }
	            }
            }
        }
        
        return false;
	}
	
    /**
     * Starts a ReportDocumentThread for each card not flagged not-mobile; since makeList calls
     * this, every list rebuild reports again.
     */
    private void reportCardStatus (Card card)
    {        
        if (!card.isNotMobile())
        {
            ReportDocumentThread thread = new ReportDocumentThread (this, card, null);
            thread.start ();
        }
    }
    
    /**
     * The read flag is stored in the vault first and set on the local card only when that
     * succeeds, so a failure leaves it unread and the next rebuild tries again.
     */
    private void setCardReadFlag (Card card)
    {
        // mark as read if it is not yet read
        if (!card.isNotMobile()) 
        {
            if (!card.isRead())
            {        	
                try
                {
                    GlobalHelper.getVaultClient().setDocumentRead(card.getUid(), true);
                    card.setRead(true);
                } 
                catch(DvException dvex)
                {
                    //do nothing
                }
            }
        }   	
    }

    private void createListItem(List<ElementListItem> list, CardElement element, Card card)
    {    	
        // && binds tighter than ||: not-mobile elements are always skipped, and elements named
        // "Alert" are skipped only on cards with info type 5, 1 or 3.
        if (element.isNotMobile() || (card.getInfotype() == 5 
                || card.getInfotype() == 1 
                || card.getInfotype() == 3) 
                && element.getName().equals("Alert"))    		
            return;    			
        
        if(element != null)
        {
    		DatasetElement protoElement = null;
    		try
    		{
    			// If the prototype element lookup fails, the link check below is skipped and the
    			// row is still added.
    			protoElement = GlobalHelper.getVaultClient().getDatasetElement(element.getPrototypeElementUid());
    		}
    		catch(DvException dvex)
    		{
    			protoElement = null;//do nothing
    		}	
    		
            // if the proto element is link type, make sure a document exists for it
            if(protoElement != null)
            {
                // For type 5 elements the value is compared, ignoring case, with the uid of every
                // stored document; with no match, or an empty list after a vault error, the row is
                // left out.
                boolean isLink = (protoElement.getType() == 5);

                if(isLink)
                {
            		boolean isLinkExist = false;
                    List<Card> cards;
                    
                    try 
                    {
                        cards = GlobalHelper.getVaultClient().getAllDocuments();
                    } 
                    catch (DvException e) 
                    {
                        cards = new ArrayList<Card>();
                    }

                    for (Card eachCard : cards) 
                    {	    				    					
                        if(eachCard.getUid().equalsIgnoreCase(element.getValue()))
                        {
                            //-- If the link points to a document, add the listitem, otherwise do not 
                            isLinkExist = true;
                            break;
                        }
                    }

                    if(!isLinkExist)
                    {
                        return;
                    }
                }
            }
        
        }
        
        ElementListItem item = ElementListItem.createListItem(element, card);
        
        list.add(item);
    }
    
    /**
     * Removes the refill related items when no refills are left.
     */
    private void processRefillsNumber(List<ElementListItem> list, Card pCard)
    {
        // Only cards with info type 3 or 7 are checked; the first RefillsNumber row decides, so a
        // null or "0" value hides the DaysBetweenRefills and RefillNotification rows, "2" keeps
        // them, and no RefillsNumber row keeps everything.
        if (pCard.getInfotype() == 3 
                || pCard.getInfotype() == 7)
        {
            List<ElementListItem> deleteList = new ArrayList<ElementListItem>();
            boolean delete  = false;
            for (ElementListItem eachItem : list)
            {
                if (!"RefillsNumber".equals(eachItem.getCardElement().getName()))
                    continue;

                if ((eachItem.getCardElement().getValue() != null) &&
                    (!eachItem.getCardElement().getValue().equals("0")))
                {
                    delete = false;
                }
                else
                {
                    delete = true;
                }
                break;
            }

            if (delete)
            {
                for (ElementListItem eachItem : list)
                {
                    if (!"DaysBetweenRefills".equals(eachItem.getCardElement().getName()) && !"RefillNotification".equals(eachItem.getCardElement().getName()))
                        continue;

                    // Matches are collected and removed after the loop, since removing during the
                    // for-each over list would throw ConcurrentModificationException.
                    deleteList.add(eachItem);
                    eachItem.setVisible(false);
                }
                for (ElementListItem eachItem : deleteList)
                {
                    list.remove(eachItem);
                }
            }
        }
    }

    private void createListItem(List<ElementListItem> list, List<CardElementPlus> elements)
    {
        // A null row list adds nothing; each row is checked with its own card, so header and
        // footer rows use their source card's info type.
        if (elements == null)
            return;

        for (CardElementPlus element : elements) 
        	createListItem(list, element.getBody(), element.getCard());
    }
    
    /**
     * Results for the CLEAN_ALL_PDF request clear the plain PDF folder before the base class
     * handles the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        //---- clean up the plain pdf files
        if (requestCode == UtilityHelper.CLEAN_ALL_PDF)
            FileHelper.cleanPlainFolder (getApplicationContext());

        super.onActivityResult(requestCode, resultCode, data);
    }
}
