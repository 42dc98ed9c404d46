/*
 * Shows the events scheduled against vault cards as a list sorted by time, with a header row
 * before the first event of each calendar day. Each time the activity resumes or regains focus,
 * redraw rebuilds the list, but only when isWdbChanged reports a change. makeList collects the
 * cards for the current prototype, category or message folder. It pairs each card with the
 * schedule card whose "Reference" element holds its uid, then turns that schedule card's
 * "Schedule" meta info into dated rows, filtered by the SHOW_ALL or SHOW_DATE extras. Click and
 * context-menu handlers index mItemList directly by adapter position, so it must be the same list
 * the adapter shows.
 */
package com.ralrador.android.nativeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.UtilityHelper;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.client.model.User;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.nativeapp.presenter.item.CalendarItem;
import com.ralrador.android.nativeapp.ui.component.xListAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CardCalendarListActivity extends WalletListActivity
{
	/**
	 * Day header rows and event rows in display order; this is the list handed to the adapter.
	 */
	private List<CalendarItem> mItemList;
	private List<Card> mCardsList;

	private String mUserUid;
	private String mCategoryUid;
	private String mPrototypeUid;
	private Dataset mPrototype;

	/**
	 * The card picked for deletion, kept until dialog 1 builds its prompt; being static, it is
	 * shared by every instance of this activity.
	 */
	static private Card delcard = null;
	/**
	 * Position of the row whose context menu was last used; it is saved and restored with the
	 * instance state.
	 */
	private int mCurrentPosition;
	private final static String KEY_CUR_POS = "current pos";

	/**
	 * These start true, so the fax, SMS and email menu items stay hidden until redraw computes the
	 * real values.
	 */
	private boolean mHaveAllCardNoFax = true;
	private boolean mHaveAllCardNoSMS = true;
	private boolean mHaveAllCardNoEmail = true;

	private SimpleDateFormat mFormatHeader = new SimpleDateFormat("E MMM dd yyyy");
	private List<String> monthList = new LinkedList<String>();
	private Map<String, List<CalendarItem>> monthItemListMap = new HashMap<String, List<CalendarItem>>();

	public static final String SHOW_ALL = "SHOW_ALL";
	public static final String SHOW_DATE = "SHOW_DATE";
	/**
	 * SHOW_ALL takes precedence; otherwise a non-zero SHOW_DATE (epoch millis) limits rows to that
	 * day, and with neither set the list stays empty.
	 */
	private boolean mShowAllEvents = false;
	private long mShowDate = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		init_view(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "alert_list"));
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {
			mCurrentPosition = savedInstanceState.getInt(KEY_CUR_POS);
		}

		// Both extras are read once here, so the filter is fixed for the life of this activity.
		mShowAllEvents = getIntent().getBooleanExtra(SHOW_ALL, false);
		mShowDate = getIntent().getLongExtra(SHOW_DATE, 0);

		ListView list_view = getListView();
		list_view.setSelector(DrawableHelper.getListSelector(getResources()));
		registerForContextMenu(list_view);

		mUserUid = GlobalHelper.userUid;
		mCategoryUid = GlobalHelper.categoryUid;

		Map<String, Datagroup> allCatMap;
		try {
			allCatMap = GlobalHelper.getVaultClient().getAllDatagroupsMap();
		} catch(DvException e) {
			// On a vault error the category lookup finds nothing and the title stays empty.
			allCatMap = new HashMap<String, Datagroup>();
		}

		Datagroup category = allCatMap.get(mCategoryUid);
		String title = "";
		if(category != null) {
			// For list-prototype categories the title comes from the prototype. mPrototypeUid is
			// set only on this path; otherwise it stays null and makeList gathers cards from every
			// prototype in the category.
			if(category.isListProto()) {
				mPrototypeUid = GlobalHelper.prototypeUid;

				Map<String, Dataset> allProtoMap;
				try {
					allProtoMap = GlobalHelper.getVaultClient().getAllDatasetsMap();
				} catch(DvException e) {
					allProtoMap = new HashMap<String, Dataset>();
				}
				mPrototype = allProtoMap.get(mPrototypeUid);
				if(mPrototype != null) {
					// A non-empty display name wins over the plain name.
					if(mPrototype.getDisplayName().length() > 0) {
						title = mPrototype.getDisplayName();
					} else {
						title = mPrototype.getName();
					}
				}
			} else {
				if(category.getDisplayName().length() > 0) {
					title = category.getDisplayName();
				} else {
					title = category.getName();
				}
			}
		}

		// This runs after the prototype lookup, so hasAddMenu sees the resolved prototype instead
		// of falling back to the category's first one.
		createActionBar();

		// hide the title
		((LinearLayout) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id","alert_list_title"))).setVisibility(View.GONE);
		setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id","alert_list_layout"));
		setTitle(title);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		redraw();
	}

	public void createActionBar()
	{
		super.createActionBar();
		ImageButton ibr = (ImageButton) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon"));

		// The add icon is recorded in mRightActionImageId because onClick uses that id to tell
		// that the right button means "add".
		if(hasAddMenu())
		{
			ibr.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_add"));
			mRightActionImageId = GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_add");
			ibr.setOnClickListener(this);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		// Focus changes also trigger a redraw; the isWdbChanged check inside keeps this from
		// rebuilding the list each time.
		if(hasWindowFocus) {
			redraw();
		}
	}

	private void redraw()
	{
		VaultClient vault_api = GlobalHelper.getVaultClient();

		if(vault_api != null)
		{
			if(isWdbChanged()) {
				// The fax, SMS and email flags are refreshed on every rebuild, which decides which
				// send items createCustomMenu offers.
				mHaveAllCardNoFax = CardHelper.have_all_card_nofax(mUserUid, mCategoryUid, mPrototypeUid);
				mHaveAllCardNoSMS = CardHelper.have_all_card_nosms(mUserUid, mCategoryUid, mPrototypeUid);
				mHaveAllCardNoEmail = CardHelper.have_all_card_noemail(mUserUid, mCategoryUid, mPrototypeUid);

				makeList();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Need to call through to super to get all the state
		super.onSaveInstanceState(outState);

		outState.putInt(KEY_CUR_POS, mCurrentPosition);
	}

	private void makeList()
	{
		GlobalHelper.dateFormat = null;

		monthItemListMap.clear();
		monthList.clear();
		mItemList = new ArrayList<CalendarItem>();

		// Cards come from one prototype, or from every prototype of the category concatenated, or
		// from the user's message documents. Any DvException yields an empty list for that source.
		if(mPrototypeUid != null) {
			try {
				mCardsList = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCategoryUid, mPrototypeUid);
			} catch(DvException e) {
				mCardsList = new ArrayList<Card>();
			}
		}
		else if(mCategoryUid != null) {
			mCardsList = new ArrayList<Card>();

			List<Dataset> lstProto;
			try {
				lstProto = GlobalHelper.getVaultClient().getDatasets(mUserUid, mCategoryUid);
			} catch(DvException e) {
				lstProto = new ArrayList<Dataset>();
			}

			for(Dataset proto : lstProto) {
				List<Card> lstCard;
				try {
					lstCard = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCategoryUid, proto.getUid());
				} catch(DvException e) {
					lstCard = new ArrayList<Card>();
				}

				mCardsList.addAll(lstCard);
			}
		} else {
			try {
				mCardsList = GlobalHelper.getVaultClient().getMessageDocuments(mUserUid);
			} catch(DvException e) {
				mCardsList = new ArrayList<Card>();
			}
		}

		GlobalHelper.deepCopy(mCardsList);

		List<CalendarItem> alertList = new LinkedList<CalendarItem>();

		// A single Date reused to hold mShowDate for each comparison in the loop below.
		Date showDate = new Date();
		List<Schedule> localAlertList = GlobalHelper.getVaultScheduleManager().getAllAppointments();
		
		// load the cards behind the scheduled appointments
		ArrayList<Card> scheduleCards = new ArrayList<Card>();		
		// Schedules whose card cannot be loaded are dropped without notice.
		for(Schedule schedule : localAlertList) {
			Card card = null;
			try {
				card = GlobalHelper.getVaultClient().getDocument(schedule.getCardUID());
			} catch(DvException e) {
			}
			if(card != null) {
				scheduleCards.add(card);
			}
		}
		
		// For each card, the first schedule card whose first "Reference" element equals the card
		// uid (ignoring case) supplies its dates; any later matches are ignored.
		for(Card card : mCardsList) {
			// find the schedule card whose "Reference" element points to this card
			Card alertCard = null;
			for (Card scheduleCard : scheduleCards){
				String uid = null;
				for (CardElement ce : scheduleCard.getAllElements()) {
					if (ce.getName().equals("Reference")) {
						uid = ce.getValue();
						break;
					}
				}
				if (uid != null && card.getUid().equalsIgnoreCase(uid)) {
					alertCard = scheduleCard;
					break;
				}
			}
			if (alertCard != null) {
				for (CardElement elm : alertCard.getAllElements()) {
					if (elm.getName().equals("Schedule")) {
						// The meta info is split on ";" into trimmed "key=value" entries. Entries
						// that do not split into exactly two parts, or whose key starts with "RT",
						// are skipped. For "D1=<date>; RT1=<rule>", only the D1 value is parsed.
						String[] dateList={};
						if(elm.getMetaInfo().length() > 0) {
							dateList = elm.getMetaInfo().split(";");
							for(int i=0; i < dateList.length; i++) {
								dateList[i] = dateList[i].trim();
							}
						}
						for(int i=0; i < dateList.length; i++) {
							String dateTimeStr = dateList[i];
							String[] kvPair = dateTimeStr.split("=");
							if(kvPair.length == 2 && !kvPair[0].startsWith("RT")) {
								try {
									// Values that fail to parse with metaInfoDateFormat are logged
									// and skipped; the remaining entries are still processed.
									Date datetime = GlobalHelper.metaInfoDateFormat.parse(kvPair[1]);
									// Each parsed date gives its own row, so a card with three
									// scheduled dates appears three times.
									if( mShowAllEvents ) {
										// ADD ALL EVENTS OF THIS CARD
										alertList.add(new CalendarItem(card, UtilityHelper.getDateFormatByProtoUid(elm.getPrototypeElementUid()), datetime, elm));
									} else if( mShowDate > 0 ) {
										// ADD EVENT ONLY for SELECTED DATE
										showDate.setTime(mShowDate);
										// The deprecated Date getters compare local day of month,
										// month and year, so any time on the selected day matches.
										if( datetime.getDate() == showDate.getDate() && datetime.getMonth() == showDate.getMonth() && datetime.getYear() == showDate.getYear() ) {
											alertList.add(new CalendarItem(card, UtilityHelper.getDateFormatByProtoUid(elm.getPrototypeElementUid()), datetime, elm));
										}
									}
								} catch(ParseException e) {
									Log.v(getClass().getSimpleName(), "getDateString(): parsing error. " , e);
								}
							}
						}
					}
				}
			}
		}

		// Rows are sorted by ascending time; Collections.sort is stable, so rows with equal times
		// keep their collection order.
		Collections.sort(alertList, new CalendarComparatorByDate());

		// These zeros act as sentinels; day of month is never 0, so the first row always gets a
		// header. Rows at 09:00 and 14:00 on one day and 10:00 the next produce header, row, row,
		// header, row.
		int year = 0;
		int month = 0;
		int day = 0;
		for(CalendarItem item : alertList) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(item.getDatetime());
			int alertDay   = calendar.get(Calendar.DAY_OF_MONTH);
			int alertMonth = calendar.get(Calendar.MONTH);
			int alertYear  = calendar.get(Calendar.YEAR);
			if(day != alertDay || month != alertMonth || year != alertYear) {
				CalendarItem headerItem = new CalendarItem(mFormatHeader, item.getDatetime());
				mItemList.add(headerItem);
				day   = alertDay;
				month = alertMonth;
				year  = alertYear;
			}
			mItemList.add(item);
		}
		// A new adapter is built over mItemList each time, keeping adapter positions equal to
		// mItemList indexes.
		setListAdapter(new xListAdapter<CalendarItem>(this, mItemList));
	}

	@Override
	public void createCustomMenu(Menu menu)
	{
		// Ids 1, 2 and 3 become the "delivery" extra in onMenuItemSelected; id 15 starts card
		// creation.
		if(!mHaveAllCardNoFax) {
			menu.add(0, 1, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "FaxCmd")).setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_fax"));
		}

		if(!mHaveAllCardNoSMS) {
			menu.add(0, 2, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "SmsCmd")).setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_sms"));
		}

		if(!mHaveAllCardNoEmail) {
			menu.add(0, 3, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "EmailCmd")).setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_email"));
		}

		// With no prototype yet, the category's first dataset is used and stored in mPrototype, so
		// later add actions create that kind of card.
		if(mPrototype == null) {
			List<Dataset> protos;
			try {
				protos = GlobalHelper.getVaultClient().getDatasets(mUserUid, mCategoryUid);
			} catch(DvException e) {
				protos = new ArrayList<Dataset>();
			}
			if(protos.size() > 0) {
				mPrototype = protos.get(0);

				boolean is_owner = false;
				try {
					is_owner = GlobalHelper.getVaultClient().getAllUserMap().get(mUserUid).isOwner();
				} catch(DvException e) {
				}

				if(mPrototype.isMobileCreate() && is_owner) {
					menu.add(0, 15, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "AddCard")).setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_add_card"));
				}
			}
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		boolean consumed = true;

		// Items are handled here only when the base class did not consume them. Ids 1 to 3 open
		// SendCardActivity with the id as the delivery mode, and unknown ids return false.
		if(true != super.onMenuItemSelected(featureId, item)) {
			Intent i = new Intent(this, SendCardActivity.class);
			i.putExtra("user id", mUserUid);
			i.putExtra("category", mCategoryUid);
			i.putExtra("prototype", mPrototypeUid);
			
			switch(item.getItemId()) {
				case 1:
					i.putExtra("delivery", 1);
					break;
				case 2:
					i.putExtra("delivery", 2);
					break;
				case 3:
					i.putExtra("delivery", 3);
					break;
				case 15:
					// create Card
					GlobalHelper.proto4Create = mPrototype.deepClone();
					Intent intent3 = new Intent(this, CreateCardActivity.class);
					intent3.putExtra("creating card", true);
					startActivity(intent3);

					return consumed;
				default:
					return false;
			}
			myStartActivity(i, false);
		}

		return consumed;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Header rows ignore clicks; an event row marks its card read and opens the appointment
		// detail.
		CalendarItem calendarItem = mItemList.get(position);
		if( !calendarItem.isHeader() ) {
			Card card = calendarItem.getCard();
			
			if(!card.isRead()) {
				try {
					// The local read flag is set only after the vault call succeeds.
					GlobalHelper.getVaultClient().setDocumentRead(card.getUid(), true);
					card.setRead(true);
				} catch(DvException e) {
				}
			}

			long epoch_date = calendarItem.getDatetime().getTime();
	        
	        // The appointment is looked up by the row's exact epoch millis; if none matches, the
	        // click does nothing more.
	        Schedule alert = GlobalHelper.getVaultScheduleManager().getAppointment(epoch_date);
	        
	        if( alert != null ) {
	        	// show appointment detail at the time of selected
	        	GlobalHelper.alert = alert.deepClone();
	        	
	        	Intent intent = new Intent(this, AlertDetailActivity.class);
	    		intent.putExtra("appt detail", true);
	    		startActivity(intent);
	        }
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// No menu is shown for header rows, or for cards whose user is not in the vault's user
		// map.
		CalendarItem cardItem = mItemList.get(info.position);
		// Header rows get no menu.
		if(cardItem.isHeader()) {
			return;
		}
		Card card = cardItem.getCard();

		Map<String, User> allUserMap;
		try {
			allUserMap = GlobalHelper.getVaultClient().getAllUserMap();
		} catch(DvException e) {
			allUserMap = new HashMap<String, User>();
		}
		User user = allUserMap.get(card.getUserUid());
		if(user != null) {
			super.onCreateContextMenu(menu, v, menuInfo);

			if( CardHelper.isLinkCard(card) ) {
				menu.add(0, 17, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "DetailsCmd"));
			}

			// Delete is offered only for read cards that are broadcast or allowed mobile delete or
			// remove. Opening this menu also replaces mPrototype with the card's prototype, which
			// the add button then uses.
			if((card.isBroadcast() || card.isMobileDelete() || card.isMobileRemove()) && card.isRead()) {
				menu.add(0, 10, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "DelCmd"));
				try {
					mPrototype = GlobalHelper.getVaultClient().getDatasetByUid(card.getPrototypeUid());
				} catch(DvException e) {
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		if(v.getId() ==  GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon"))
		{
			// The stored image id shows whether the right button was set up as the add button in
			// createActionBar.
			if(mRightActionImageId == GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_add"))
			{
				// go to create card activity
				onAddAction();
			}
		}
	}

	/**
	 * Returns true only when a prototype can be resolved, it allows mobile creation and the
	 * current user is an owner; a vault error means false.
	 */
	private boolean hasAddMenu()
	{
		if(mPrototype == null) {
			List<Dataset> protos;
			try {
				protos = GlobalHelper.getVaultClient().getDatasets(mUserUid, mCategoryUid);
			} catch(DvException e) {
				protos = new ArrayList<Dataset>();
			}
			if(protos.size() > 0) {
				mPrototype = protos.get(0);
			}
		}
		try {
			if(mPrototype == null || !mPrototype.isMobileCreate() || !GlobalHelper.getVaultClient().getAllUserMap().get(mUserUid).isOwner()) {
				return false;
			}
		} catch(DvException e) {
			return false;
		}
		return true;
	}

	private void onAddAction()
	{
		// create Card
		GlobalHelper.proto4Create = mPrototype.deepClone();
		Intent intent = new Intent(this, CreateCardActivity.class);
		// When the list shows all events, mShowDate is 0, and that value is passed as the
		// appointment date.
		intent.putExtra("appointment date", mShowDate);
		intent.putExtra("creating card", true);
		startActivity(intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
    	boolean processed = true;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Kept so the position survives onSaveInstanceState.
		mCurrentPosition = info.position;
		CalendarItem cardItem = mItemList.get(mCurrentPosition);

		switch(item.getItemId()) {
			case 10:
				delcard = cardItem.getCard();
				// Removing the cached dialog first makes onCreateDialog build a new prompt for the
				// current delcard instead of reusing one made for an earlier card.
				removeDialog(1);
				showDialog(1);
				break;
			case 17:
				Intent i = new Intent(this, CardActivity.class);
				GlobalHelper.card = cardItem.getCard();
				myStartActivity(i, false);
				break;
			default:
				processed = super.onContextItemSelected(item);
				break;
		}
		return processed;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog = null;

		// Id 0 is the progress dialog, 1 the delete prompt and 5 is left to the base class; any
		// other id returns null.
		switch(id) {
			case 0:
				mProgressDialog = AlertDialogHelper.makeProgressDlg(this);
				dialog = mProgressDialog;
				break;
			case 1:
				dialog = AlertDialogHelper.makeDelCardPromptDlg(this, delcard, this);
				break;
			case 5:
				dialog = (AlertDialog) super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Orders items by ascending date and time.
	 */
	static class CalendarComparatorByDate implements Comparator<CalendarItem> {
		public int compare(CalendarItem first, CalendarItem second) {
			return first.getDatetime().compareTo(second.getDatetime());
		}
	}
}
