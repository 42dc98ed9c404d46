/*
 * Drives a screen that sends wallet cards by fax, SMS or email. create() reads the user, category,
 * prototype and delivery from the view's bundle, and must run before initList(). initList() then
 * fills mList with prototype items when no prototype was given, or else with that prototype's
 * cards, and keeps only cards the delivery's checker accepts. updateSecureEmailCheck() and
 * sendMesage() gather the cards of checked items into GlobalHelper.deepCopy unless single item
 * mode is on. sendMesage() then checks the address for the delivery type and starts a SendThread.
 */
package com.ralrador.android.nativeapp.presenter;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.ErrorHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.Recipient;
import com.ralrador.android.common.business.model.CardDelivery;
import com.ralrador.android.common.business.model.CardEmailChecker;
import com.ralrador.android.common.business.model.CardFaxChecker;
import com.ralrador.android.common.business.model.CardSmsChecker;
import com.ralrador.android.common.business.thread.SendThread;
import com.ralrador.android.common.ui.interfaces.ISendCardCallback;
import com.ralrador.android.common.ui.interfaces.IWalletCallback;
import com.ralrador.android.common.ui.view.interfaces.ISendCardView;
import com.ralrador.android.nativeapp.presenter.item.ProtoItem;
import com.ralrador.android.nativeapp.presenter.item.SendCardItem;
import com.ralrador.android.nativeapp.presenter.item.SendItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SendCardPresenter extends WalletListPresenter {

	/**
	 * Seven to twenty digits; only SMS and fax addresses are checked against it, after
	 * filterPhoneNumber has removed every non-digit.
	 */
	private static final String PATTERN_PHONE_NUMBER = "\\d{7,20}";

	private ISendCardView mView;
	/**
	 * Orders datasets by name with String.compareTo, which is case sensitive, so "Zeta" sorts
	 * before "alpha".
	 */
	class ProtoComparator implements Comparator<Dataset> {
		public int compare(Dataset proto0, Dataset proto1) {
			return proto0.getName().compareTo(proto1.getName());
		}
	}

	/** A user uid*/
	private String mUserUid;
	/** A category uid*/
	private String mCatUid;
	/** A prototype uid if exists otherwise NULL*/
	private String mPrototype;
	/** A prototype name*/
	private String mProtoName;
	/** Whether it is necessary to pick up a prototype */
	private boolean mIsPickProto = false;
	/** Delivery of a card*/
	private int mDelivery;
	/** Single link open */
	private boolean mIsSingleItem = false;
	/** State selectAll checkbox*/
	private boolean mIsSelAllChecked = false;
	/** Items shown in the list */
	private List<SendItem> mList;

	/** An array with Card deliveries and delivery checkers (1 fax, 3 email, 2 sms)*/
	private CardDelivery[] mCardDeliveries = new CardDelivery[] {
	    new CardDelivery(1, new CardFaxChecker()),
	    new CardDelivery(3, new CardEmailChecker()),
	    new CardDelivery(2, new CardSmsChecker())
	};;

	/**
	 * Constructor
	 * @param view ISendCardView
	 */
	public SendCardPresenter(ISendCardView view) {
		mView = view;
	}
	/**
	 * Lifecycle callback
	 */
	public void create() {
		mUserUid = mView.getStringFromBundle("user id");
		mCatUid = mView.getStringFromBundle("category");
		mPrototype = mView.getStringFromBundle("prototype");
		mProtoName = mView.getStringFromBundle("prototype name");
		// With no prototype uid in the bundle, the user has to pick a prototype first, and
		// initList shows prototypes instead of cards.
		mIsPickProto = (mPrototype == null);
		mDelivery = mView.getIntFromBundle("delivery");
		mIsSingleItem = mView.getBooleanFromBundle("single item");
	}
	/**
	 * Check and set setSendEnc property
	 */
	public void updateSecureEmailCheck() {
		// In single item mode the existing card selection is used as is; otherwise it is rebuilt
		// from the checked items, and an unset mList gives an empty selection.
		if(!mIsSingleItem) {
			List<Card> cards = new ArrayList<Card>();
			if(mList != null) {
				for(SendItem si : mList) {
					if(si.isChecked()) {
						cards.addAll(si.getCards());
					}
				}
			}
			/* Then we have selected the cards */
			GlobalHelper.deepCopy(cards);
		}

		// Any card marked for encrypted sending forces the email checkbox on and locks it; if none
		// is, the box is left as it was but can be clicked.
		boolean found = isEncCard(GlobalHelper.cards);
		if(found) {
			/* Check send encrypted checkbox */
			mView.setEmailCheckboxChecked(true);
		}
		mView.setEmailCkeckboxClickable(!found);
	}

	/**
	 * Returns the distinct prototypes of the user's cards in the category that pass the checker
	 * for the current delivery, in HashMap order rather than by name; a null category returns
	 * null.
	 */
	List<Dataset> getPermPrototypes(final String userUid, final String category) {
		if(category == null) {
			return null;
		}
		Map<String, Dataset> allProtos;
		try {
			allProtos = GlobalHelper.getVaultClient().getAllDatasetsMap();
		} catch (DvException e) {
			allProtos = new HashMap<String, Dataset>();
		}

		Map<String, Dataset> protoMap = new HashMap<String, Dataset>();
		List<Card> cards;
		try {
			cards = GlobalHelper.getVaultClient().getDocuments(userUid, category, null);
		} catch (DvException e) {
			cards = new ArrayList<Card>();
		}
		for (Card card : cards) {
			for (CardDelivery cardDelivery: mCardDeliveries) {
				// Only the entry whose code equals mDelivery can match, so with mDelivery 3 only
				// the email checker is tried; containsKey skips prototypes already collected.
				if (cardDelivery.getDelivery() == mDelivery &&
						cardDelivery.getChecker().check(card) &&
						!protoMap.containsKey(card.getPrototypeUid())) {
					Dataset proto = allProtos.get(card.getPrototypeUid());
					// A prototype uid missing from the full dataset map is dropped, but the break
					// still ends the search for that card.
					if(proto != null) {
						protoMap.put(card.getPrototypeUid(), proto);
					}
					break;
				}
			}
		}
		List<Dataset> protoList = new ArrayList<Dataset>(protoMap.values());
		return protoList;
	}

	/**
	 *
	 * @param listname List<String>
	 * @param item String
	 */
	protected void addItem(final List<String> listname, final String item) {
		listname.add(item);
	}

	/**
	 * Keeps ASCII digits only, so "+1 (555) 123-4567" becomes "15551234567"; null or a string with
	 * no digits gives "".
	 */
	private String filterPhoneNumber(String phone) {
		StringBuffer phoneFiltred = new StringBuffer();;
		if (phone != null) {
			int len = phone.length();
			for (int i = 0;i < len; i++) {
				char c = phone.charAt(i);
				if (c >= '0' && c <= '9') {
					phoneFiltred.append(c);
				}
			}
		}
		return phoneFiltred.toString();
	}

	/**
	 * Check if any of the cards should be encrypted
	 * @param cards List<Card>
	 * @return boolean
	 */
	private boolean isEncCard(final List<Card> cards) {
		for(Card card : cards) {
			if(card.isSendEnc()) {
				return true;
			}
		}
		return false;
	}

	/**
	 *  check is email valid
	 *  @param email String
	 *  @return boolean
	 */
	private boolean isValidEmail(final String email){
	    // Pattern.matches needs the whole string to match: "a.b@c-d" passes, while "a@b@c" and "a
	    // b@c" fail.
	    return Pattern.matches("[a-zA-Z_0-9\\.\\-]+"
		        + "@"
		        + "[a-zA-Z_0-9\\.\\-]+",
	                   email);
	}

	/*
	 * Getters, setters
	 */

	/**
	 * @return mUserUid
	 */
	public String getUserUid() {
		return mUserUid;
	}
	/**
	 * @return mCatUid
	 */
	public String getCatUid() {
		return mCatUid;
	}
	/**
	 * @return mPrototype
	 */
	public String getPrototype() {
		return mPrototype;
	}
	/**
	 * Get prototype name
	 */
	public String getProtoName() {
		return mProtoName;
	}
	/**
	 * @return mDelivery
	 */
	public int getDelivery() {
		return mDelivery;
	}
	/**
	 * @return mIsPickProto
	 */
	public boolean isPickProto() {
		return mIsPickProto;
	}
	/**
	 * @return mIsSingleItem
	 */
	public boolean isSingleItem() {
		return mIsSingleItem;
	}
	/**
	 * @return mList
	 */
	public List<SendItem> getList() {
		return mList;
	}
	/**
	 * Is checked the check all checkbox
	 * @return boolean
	 */
	public boolean isSelAllChecked() {
		return mIsSelAllChecked;
	}

	/**
	 * Initialize a list of protos and cards
	 */
	public void initList() {
		// No prototype means the list shows prototypes to pick from; otherwise it shows the cards
		// of the chosen prototype.
		if(mPrototype == null) {
			List<Dataset> protoList = getPermPrototypes(mUserUid, mCatUid);
			mList = new ArrayList<SendItem>(protoList.size());
			for(Dataset proto : protoList) {
				// In this branch the view passed to the constructor must also implement
				// ISendCardCallback, or the cast throws ClassCastException.
				ProtoItem protoItem = new ProtoItem(proto, (ISendCardCallback)mView);
				// New items copy the current select-all state, so rebuilding the list keeps that
				// choice.
				protoItem.setChecked(mView.isAllCheckboxChecked());
				mList.add(protoItem);
			}
		} else {
			List<Card> cards;
			try {
				cards = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCatUid, mPrototype);
			} catch (DvException e) {
				cards = new ArrayList<Card>();
			}
			mList = new ArrayList<SendItem>(cards.size());
			for(Card card : cards) {
		        // Same delivery filter as getPermPrototypes; the break adds each card at most
		        // once.
		        for (CardDelivery cardDelivery: mCardDeliveries) {
		          if (cardDelivery.getDelivery() == mDelivery &&
		              cardDelivery.getChecker().check(card)) {
		            SendCardItem sendCardItem =  new SendCardItem(card);
		            sendCardItem.setChecked(mView.isAllCheckboxChecked());
		            mList.add(sendCardItem);
		            break;
		          }
		        }
			}
		}
	}

	/**
	 * Check all items in list
	 * @param pCheckValue	whether to check or uncheck all items
	 */
	public void checkAllInList(boolean pCheckValue) {
	    // Needs initList to have run first, because mList stays null until then.
	    for(SendItem sendItem : mList) {
	    	sendItem.setChecked(pCheckValue);
	    }
		return;
	}

	/**
	 * Sending message
	 */
	public void sendMesage(IWalletCallback pWalletCallBack) {

		// In list mode no address is checked until at least one item is checked; an empty
		// selection shows an error and sends nothing.
		if (!isSingleItem()) {
			List<Card> cards = new ArrayList<Card>();
			for(SendItem si : getList()) {
				if (si.isChecked()) {
					cards.addAll(si.getCards());
				}
			}
			if (cards.isEmpty()) {
				// Cards are not checked yet.
				int errcode = DvException.makeErrCode(
						40966,
						196608);
				String strErr = ErrorHelper.strerror(errcode,
						GlobalHelper.getApplicationContext(),
						GlobalHelper.getConfiguration());
				mView.showErrorMessage(strErr);
				return;
			}
			// The selection is handed over before the address checks, so it is already stored even
			// if validation fails below.
			GlobalHelper.deepCopy(cards);
		}

		// get name and address
		boolean is_send_enc = false;
		String user_addr = mView.getAddressText();
		String user_name = mView.getNameText();

		// Codes follow mCardDeliveries: 3 email, 2 SMS, 1 fax. Any other code skips validation and
		// sends with the address as typed.
		switch (mDelivery) {
			case 3: {
				if (user_addr.equals("") || (!isValidEmail(user_addr))) {
					int errcode = DvException.makeErrCode(
							40970,
							196608);
					String strErr = ErrorHelper.strerror(errcode,
							GlobalHelper.getApplicationContext(),
							GlobalHelper.getConfiguration());
					mView.showErrorMessage(strErr);
					return;
				}
				// Only email delivery reads the encryption checkbox; SMS and fax always send with
				// sendEnc false.
				is_send_enc = mView.isEmailCheckboxChecked();
			}
			break;
		case 2: {
			// The digits-only address is written back to the view so the user sees what is sent;
			// "555-1234" becomes "5551234", seven digits, which is enough.
			user_addr = filterPhoneNumber(user_addr);
			mView.setAddressText(user_addr);
			if (user_addr.equals("") || (!CardHelper.is_valid_value(user_addr, PATTERN_PHONE_NUMBER, 0))) {
				int errcode = DvException.makeErrCode(
						40971,
						196608);
				String strErr = ErrorHelper.strerror(errcode,
						GlobalHelper.getApplicationContext(),
						GlobalHelper.getConfiguration());
				mView.showErrorMessage(strErr);
				return;
			}
		}
			break;
		// Same checks as SMS, with its own error code.
		case 1: {
			user_addr = filterPhoneNumber(user_addr);
			mView.setAddressText(user_addr);
			if (user_addr.equals("") || (!CardHelper.is_valid_value(user_addr, PATTERN_PHONE_NUMBER, 0))) {
				int errcode = DvException.makeErrCode(
						40972,
						196608);
				String strErr = ErrorHelper.strerror(errcode,
						GlobalHelper.getApplicationContext(),
						GlobalHelper.getConfiguration());
				mView.showErrorMessage(strErr);
				return;
			}
		}
			break;
		}

		// The dialog opens only after every check has passed.
		mView.showViewDialog(0);

		Recipient recipient = new Recipient();
		recipient.setDelivery(mDelivery);
		recipient.setAddress(user_addr);
		recipient.setName(user_name);
		recipient.setSendEnc(is_send_enc);
		recipient.setSubject(mView.getEmailTitle());
		// start() runs the send on a new thread, so this method returns at once and
		// pWalletCallBack gets the recipient's send through SendThread.
		SendThread send = new SendThread(pWalletCallBack, recipient);
		// The notification text comes from the "faxNotification" string resource and is set for
		// every delivery type, not only fax.
		send.set_notify(mView.getResourceString(GlobalHelper.getResourceIdByName("string", "faxNotification")));
		send.start();
	}


}
