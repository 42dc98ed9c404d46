/*
 * Shows the detail page for the schedule held in GlobalHelper.alert. onCreate reads the alert's
 * comma-separated card and card-element UIDs, loads the status choices for its type and fills the
 * header. redraw runs on resume and on gaining focus, and calls makeList when isWdbChanged reports
 * a change. makeList builds a field page or an appointment page for each card/element pair, and
 * through GlobalHelper.futureAlert decides whether createActionBar shows the save button. Saving
 * cancels the alert's notification and starts an UpdateStatusThread; Back writes back the status
 * captured in onCreate.
 */
package com.ralrador.android.nativeapp;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.OTAHelper;
import com.ralrador.android.client.UtilityHelper;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.client.model.ScheduleStatus;
import com.ralrador.android.client.model.User;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.thread.UpdateStatusThread;
import com.ralrador.android.common.ui.interfaces.IListItem;
import com.ralrador.android.nativeapp.presenter.item.AlertStatusListItem;
import com.ralrador.android.nativeapp.presenter.item.ElementListItem;
import com.ralrador.android.nativeapp.ui.component.xListAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AlertDetailActivity extends WalletListActivity implements View.OnClickListener {

    private User mUser;
    private Schedule mAlert;
    private Card mCard;
    /**
     * mProtoUid is the prototype of the first card only, and it selects the dataset that gives the
     * header icon and mAlertType.
     */
    private String mUserUid, mProtoUid, mAlertType;
    /**
     * Parallel arrays built from the alert's comma-separated UID strings: entry i of each names
     * one card and the element to show from it, so makeList reads both with the same index.
     */
    private String[] mCardUidList, mCardElementUidList;
    private List<IListItem> mItemList;
    /**
     * Status choices for the alert's type, filled once in onCreate and passed to every
     * AlertStatusListItem on the page.
     */
    private Vector<ScheduleStatus> mOptions = new Vector<ScheduleStatus>();
    /**
     * Both formats are created together, on the first processDateFormat call, and then kept for
     * the life of the activity.
     */
    private SimpleDateFormat mDateTimeFormat = null;    // used for alert time
    private SimpleDateFormat mDateFormat = null;    // used for event time
    /**
     * Status and status list as they were when the page opened; onKeyDown writes them back to
     * GlobalHelper.alert on Back.
     */
    private int mOrigStatus;
    private String mOrigStatusList;

    /**
     * Set from the "appt detail" extra, or by makeList once isAppointment matches; nothing sets it
     * back to false, so every later pair also takes the appointment layout.
     */
    private boolean mIsApptDetail;

    /*
     * Activity onCreate
     */

    @Override
    protected void onCreate(Bundle icicle) {
        init_view(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "alert_content"));
        // Starts true so createActionBar leaves out the save button until makeList has checked
        // whether the alert time lies in the future.
        GlobalHelper.futureAlert = true;
        super.onCreate(icicle);

        // set context menu for listview and then register it
        ListView list_view = getListView();
        list_view.setSelector(DrawableHelper.getListSelector(getResources()));

        registerForContextMenu(list_view);

        mUserUid = GlobalHelper.userUid;

        Map<String,User> userMap;
        try {
            userMap = GlobalHelper.getVaultClient().getAllUserMap();
        } catch (DvException e) {
            userMap = new HashMap<String,User>();
        }

        // If the user map could not be loaded, the map is empty, mUser is null and all setup below
        // is skipped; mAlert and mCard stay null, so redraw builds nothing and Back restores
        // nothing.
        mUser = userMap.get(mUserUid);

        if(mUser != null) {

            // get the setting and only display the details page
            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
                mIsApptDetail = bundle.getBoolean("appt detail");

            Dataset dataSet = null;
            String protoIcon = "";

            // mAlert is a copy used only for reading the alert's cards, type and time; the status
            // restore in onKeyDown and the notification cancel in onClick act on
            // GlobalHelper.alert itself.
            mAlert = GlobalHelper.alert.deepClone();

            if (mAlert != null) {
                // For example "c1,c2" gives two entries and a value without commas gives one.
                mCardUidList = mAlert.getCardUID().split(",");
                mCardElementUidList = mAlert.getCardElementUID().split(",");

                try {
                    // If this throws, mCard stays null, and redraw never calls makeList for this
                    // page.
                    mCard = GlobalHelper.getVaultClient().getDocumentWithoutIntegrityCheck(mCardUidList[0]);
                    mProtoUid = mCard.getPrototypeUid();
                    Map<String, Dataset> datasets = GlobalHelper.getVaultClient().getAllDatasetsMap();
                    dataSet = datasets.get(mProtoUid);
                } catch (com.ralrador.android.client.DvException e1) {
                    e1.printStackTrace();
                }

                mAlertType = "";
                if (dataSet != null) {
                    protoIcon = UIHelper.get_proto_icon(dataSet,getResources());
                    mAlertType = dataSet.getDisplayName();
                }

                // The status choices depend on the alert type: 2 uses medication, 1 and 3
                // appointment, 4 reminder and 0 refill statuses.
                if (mAlert.getType() == 2) {
                    String medOptions = GlobalHelper.getVaultScheduleManager().getMedicationStatusList(
                            GlobalHelper.getVaultClient());
                    GlobalHelper.getVaultScheduleManager().splitOptions(medOptions, mOptions);
                } else if (mAlert.getType() == 1 || mAlert.getType() == 3) {
                    String appointmentOptions = GlobalHelper.getVaultScheduleManager()
                            .getAppointmentStatusList(GlobalHelper.getVaultClient());
                    GlobalHelper.getVaultScheduleManager().splitOptions(appointmentOptions, mOptions);
                } else if (mAlert.getType() == 4) {
                    String reminderOptions = GlobalHelper.getVaultScheduleManager().getReminderStatusList(
                            GlobalHelper.getVaultClient());
                    GlobalHelper.getVaultScheduleManager().splitOptions(reminderOptions, mOptions);
                } else if (mAlert.getType() == 0) {
                    String refillOptions = GlobalHelper.getVaultScheduleManager().getRefillStatusList(
                            GlobalHelper.getVaultClient());
                    GlobalHelper.getVaultScheduleManager().splitOptions(refillOptions, mOptions);
                }

                ImageView img = (ImageView) findViewById(
                        GlobalHelper.getResourceIdByName(getPackageName(), "id", "image"));
                UIHelper.setWalletImage(img, protoIcon, getResources());

                TextView tv = (TextView) findViewById(
                        GlobalHelper.getResourceIdByName(getPackageName(), "id", "alert_name"));

                String refNameList = "";

                for (String cUid : mCardUidList) {
                    // The comma is added before the load, so a card that fails to load leaves an
                    // empty slot, for example "A,,C".
                    if (refNameList.length() > 0)
                        refNameList += ",";

                    try {
                        refNameList += CardHelper.getRefCardName(GlobalHelper.getVaultClient().getDocument(cUid));
                    } catch (DvException e) {
                        // if it fails to load file then just show blank
                    }
                }

                tv.setText(refNameList);

                TextView tv1 = (TextView) findViewById(
                        GlobalHelper.getResourceIdByName(getPackageName(), "id", "type_name"));

                tv1.setText(mAlertType);

                // Captured before makeList creates any status item, so these are the values from
                // before any change on this page.
                mOrigStatus = mAlert.getStatus();
                mOrigStatusList = mAlert.getStatusList();

            }

            setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "alert_content_layout"));
            TextView tvAlertName = (TextView) findViewById(
                    GlobalHelper.getResourceIdByName(getPackageName(), "id", "alert_name"));
            tvAlertName.setTextColor(ColorHelper.getTextColor());
            TextView tvAlertType = (TextView) findViewById(
                    GlobalHelper.getResourceIdByName(getPackageName(), "id", "type_name"));
            tvAlertType.setTextColor(ColorHelper.getTextHighColor());

            if (mIsApptDetail)
                setTitle(getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "LabelApptEvent")));
            else
                setTitle(getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "LabelAlert")));

            GlobalHelper.dashboadShown = true;

        }

    }

    @Override
    public void createActionBar() {
        super.createActionBar();

        // The save button is added only when makeList found that the first alert time it checked
        // is not in the future.
        if( !GlobalHelper.futureAlert) {
            ImageButton ibr = (ImageButton) findViewById(
                    GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon"));
            ibr.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_save"));
            ibr.setOnClickListener(this);
        }
    }

    public void onClick(View v) {
        super.onClick(v);
        if ((GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon")) == v.getId()) {
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is cancelled and the update thread started before finish, so both
            // run even though the activity closes.
            nMgr.cancel(GlobalHelper.alert.getNotificationId());
            new UpdateStatusThread().start();
            finish();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back restores the saved status even if nothing was changed; every key event, Back
        // included, still goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && mAlert != null) {
            // change status back
            GlobalHelper.alert.setStatus(mOrigStatus);
            GlobalHelper.alert.setStatusList(mOrigStatusList);
            GlobalHelper.getVaultScheduleManager().updateScheduleStatus(GlobalHelper.alert);

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called when the activity is resumed
     */
    @Override
    protected void onResume() {
        super.onResume();

        redraw();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            redraw();
        }
    }

    /**
     * Redraw the main content if necessary
     */
    private void redraw() {

        VaultClient vault_api = GlobalHelper.getVaultClient();

        // mCard is null when the first card failed to load in onCreate, and then no list is built.
        if (vault_api != null && isWdbChanged() && mCard != null) {

            try {
                // On DvException GlobalHelper.card and mCard keep their previous values.
                GlobalHelper.card = GlobalHelper.getVaultClient().getDocument(mCard.getUid());
                mCard = GlobalHelper.card;
            } catch (DvException e) {
            }

            makeList();
        }
    }

    /**
     * Builds the list items for every card element referenced by the alert
     */
    void makeList() {
        // Both flags are reset so that the first alert time checked in this build decides
        // futureAlert.
        GlobalHelper.futureAlert = false;
        GlobalHelper.futureTimeUpdated = false;
        mItemList = new ArrayList<>();

        Card card;

        if (mCardUidList != null && mCardElementUidList != null) {
            String cUid;
            for (int i = 0; i < mCardUidList.length; i++) {
                cUid = mCardUidList[i];
                card = null;

                try {
                    card = GlobalHelper.getVaultClient().getDocument(cUid);
                } catch (DvException e) {}

                if (card != null) {
                    // The element UID at the same index i picks the element out of card i; a
                    // missing card or element adds nothing for that pair.
                    CardElement cardElm = card.getCardElement(mCardElementUidList[i]);

                    if (cardElm != null) {

                        // check on appt
                        if (!mIsApptDetail)
                            mIsApptDetail = isAppointment(card, cardElm, i);

                        // add field element
                        if (!mIsApptDetail) {
                            ElementListItem eliMed = ElementListItem.createListItem(cardElm, card);
                            mItemList.add(eliMed);

                            // add event time right after the field that was selected
                            CardElement newCardElement = new CardElement();
                            newCardElement.setDisplayName(getString(
                                    GlobalHelper.getResourceIdByName(getPackageName(), "string", "EventTime")));

                            // Takes the first meta-info entry whose key starts with "ET". For
                            // example "ET1=value" splits into two parts and is used, while entries
                            // with no "=" or more than one are skipped.
                            String[] dateList = getDateListByCardElement(cardElm);
                            for (int j = 0; j < dateList.length; j++) {
                                try {
                                    String[] kvPair = dateList[j].split("=");
                                    if (kvPair.length != 2)
                                        continue;

                                    if (kvPair[0].startsWith("ET")) {
                                    	// this is the key we need, but need to format it
                                    	processDateFormat(newCardElement);
                                    	// A parse or format failure is caught silently, so no
                                    	// event time item is added for that entry.
                                    	newCardElement.setValue(mDateFormat.format(GlobalHelper.metaInfoDateFormat.parse(kvPair[1])));

                                        ElementListItem eliEventTime = ElementListItem.createListItem(newCardElement, card);
                                        mItemList.add(eliEventTime);
                                        // Stops after the first "ET" entry, so at most one event
                                        // time row is added per element.
                                        break;
                                    }
                                } catch (Exception e) {}
                            }

                            // add status
                            mItemList.add(new AlertStatusListItem(mOptions, i, true));

                            // add alert time
                            addAlertTimeToList(cardElm);
                        } else // processing for appt
                            processApptDetail(card, cardElm, i);
                    }
                }
            }
        }
        // setup BaseAdapter

        setListAdapter(new xListAdapter<IListItem>(this, mItemList));

        // Called after the list is built so that futureAlert has been settled before the save
        // button is decided.
        createActionBar();

    }

    /**
     * Gets the time list array for the card element
     *
     * @param cardElm - the card element
     */
    private String[] getDateListByCardElement(CardElement cardElm) {
        String[] dateList = new String[0];
        if (cardElm.getMetaInfo().length() > 0) {
            // For example the meta info "ET1=a ; AL=b" becomes ["ET1=a", "AL=b"] after the trim;
            // empty meta info returns an empty array.
            dateList = cardElm.getMetaInfo().split(";");
            for (int i = 0; i < dateList.length; i++)
                dateList[i] = dateList[i].trim();
        }
        return dateList;
    }

    /**
     * Gets whether the given data is an appointment type or not
     *
     * @param card - the card
     */
    private boolean isAppointment(Card card, CardElement cardElm, int index) {
        boolean result = false;

        Card apptCard = null;
        // Only the first element named "Reference" is used; the loop stops there even if loading
        // its document fails.
        for (CardElement ce : card.getAllElements()) {
            if (!ce.getName().equals("Reference"))
                continue;

            try {
                apptCard = GlobalHelper.getVaultClient().getDocument(ce.getValue());
            } catch (com.ralrador.android.client.DvException e) {}
            break;
        }

        // The pair counts as an appointment only when the referenced document has infotype 1 or 5;
        // a failed load gives false.
        if (apptCard != null
                && (apptCard.getInfotype() == 1
                        || apptCard.getInfotype() == 5)) {

            result = true;
        }

        return result;
    }

    /**
     * Process the appointment detail page
     *
     * @param card - the card
     */
    private void processApptDetail(Card card, CardElement cardElm, int index) {
        Card apptCard = null;
        // Finds the referenced appointment document the same way isAppointment does.
        for (CardElement ce : card.getAllElements()) {
            if (!ce.getName().equals("Reference"))
                continue;

            try {
                apptCard = GlobalHelper.getVaultClient().getDocument(ce.getValue());
            } catch (com.ralrador.android.client.DvException e) {}
            break;
        }
        CardElement ceDate = null;
        if (apptCard != null) {
            for (CardElement ce : apptCard.getAllElements()) {
                // ceDate is relabeled "Date" and later gets the event time; if there are several
                // StartDate elements, the last one stays in ceDate.
                if (ce.getName().equals("StartDate")) {
                    ceDate = ce.deepClone();
                    ceDate.setDisplayName(getString(
                            GlobalHelper.getResourceIdByName(getPackageName(), "string", "Date")));
                    mItemList.add(ElementListItem.createListItem(ceDate, card));
                }
                // These four fields are added in the order they appear in the appointment
                // document.
                if (ce.getName().equals("Name")
                        || ce.getName().equals("Location")
                        || ce.getName().equals("StartTime")
                        || ce.getName().equals("EndTime"))
                    mItemList.add(ElementListItem.createListItem(ce, card));
            }
        }

        // add status
        mItemList.add(new AlertStatusListItem(mOptions, index, true));

        String[] dateList = getDateListByCardElement(cardElm);

        // Alert times on this page use the default date format, while the event time uses
        // mDateFormat.
        SimpleDateFormat formatter = new SimpleDateFormat(OTAHelper.getDefaultDateFormatText(getResources()));

        for (int i = 0; i < dateList.length; i++) {
            try {
                String[] kvPair = dateList[i].split("=");
                if (kvPair.length != 2)
                    continue;

                // The event time goes into ceDate, so it is skipped when the appointment had no
                // StartDate.
                if (kvPair[0].startsWith("ET")) {
                	// this is the key we need, but need to format it
                    if (ceDate == null)
                        continue;
                    processDateFormat(ceDate);
                    ceDate.setValue(mDateFormat.format(GlobalHelper.metaInfoDateFormat.parse(kvPair[1])));
                } else {
                	// this is an alert. if it's in the future, set it to be the alert date
                    String strDate = kvPair[1];
                    Date schDateTime = null;

                    schDateTime = GlobalHelper.metaInfoDateFormat.parse(strDate);

                    if (!GlobalHelper.futureTimeUpdated) {
                        if (schDateTime.after(new Date())) {
                            GlobalHelper.futureAlert = true;
                        }
                        GlobalHelper.futureTimeUpdated = true;
                    }

                    // add another field item for the next occurrence time
                    CardElement cardElement = new CardElement();
                    cardElement.setDisplayName(getString(
                            GlobalHelper.getResourceIdByName(getPackageName(), "string", "LabelAlertTime")));
                    cardElement.setValue(formatter.format(schDateTime));
                    mItemList.add(ElementListItem.createListItem(cardElement, card));
                }
            } catch (ParseException e) {
                // An unparsable entry is logged and skipped; the remaining entries are still
                // processed.
                Log.e("AlertDetailActivity", "processApptDetail", e);
            }
        }
    }

    /**
     * Adds the alert time into the list by the passed in date element
     */
    private void addAlertTimeToList(CardElement elm) {
    	// The alert time comes from mAlert's time in milliseconds, not from the element's meta
    	// info, and its row is bound to mCard, the first card, whatever element is passed.
    	processDateFormat(elm);
        Date date = new Date(mAlert.getTime());

        if (!GlobalHelper.futureTimeUpdated) {
            if (date.after(new Date())) {
                GlobalHelper.futureAlert = true;
            }
            GlobalHelper.futureTimeUpdated = true;
        }

        CardElement ceTime = new CardElement();
        ceTime.setDisplayName(getString(GlobalHelper.getResourceIdByName(getPackageName(), "string",
                "LabelAlertTime")));

        ceTime.setValue(mDateTimeFormat.format(date));
        ElementListItem eliTime = ElementListItem.createListItem(ceTime, mCard);
        mItemList.add(eliTime);
    }
    
    private void processDateFormat(CardElement elm) {
    	// Runs only on the first call, so the formats come from the first element processed.
    	// mDateFormat is built from mDateTimeFormat's pattern, so both format with the same
    	// pattern.
    	if (mDateTimeFormat == null || mDateFormat == null) {
        	mDateTimeFormat = UtilityHelper.getDateFormatByProtoUid(elm.getPrototypeElementUid());
        	String pattern = mDateTimeFormat.toPattern();
        	mDateFormat = new SimpleDateFormat(pattern);
        }
    }
}
