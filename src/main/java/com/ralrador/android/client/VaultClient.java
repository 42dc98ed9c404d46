/*
 * Wraps the token store API (MascClientApi) and the local card database (VaultDbHelper) in one
 * process-wide object, and most read and write methods refuse to run until a password check or
 * provisioning has succeeded. Reads take cards from the database, drop expired ones, often
 * validate their integrity, and decode them through CardContentEncoder. Writes build a new
 * VaultAgent for each call, authenticated by two HMAC blobs generated from the current token, and
 * then copy the server's result into the database. The sync and provisioning URLs are cached in
 * fields and persisted in SharedPreferences. verifyPassword or provisionToken must succeed first,
 * because setupForPasswordVerifiedState is what sets mTokenId and creates mHelper and
 * mServerStatus.
 */
package com.ralrador.android.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralrador.android.client.datastorage.StorageController;
import com.ralrador.android.client.interfaces.IServerStatus;
import com.ralrador.android.client.interfaces.IWalletStoreObserver;
import com.ralrador.android.client.model.AppUpdateInfo;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.client.model.GuestUser;
import com.ralrador.android.client.model.IconStruct;
import com.ralrador.android.client.model.PushInfo;
import com.ralrador.android.client.model.Recipient;
import com.ralrador.android.client.model.Resource;
import com.ralrador.android.client.model.TokenInfo;
import com.ralrador.android.client.model.TokenStoreStatus;
import com.ralrador.android.client.model.User;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.util.encoders.Hex;

/**
 * Passes itself to CardContentEncoder as its data source, so the encoder reads prototype datasets
 * through getAllDataSets.
 */
public class VaultClient implements CardContentEncoderDataSource {

	/**
	 * The shared preferences file that holds both persisted URLs, opened in mode 0 by the load and
	 * store methods.
	 */
	private static final String PREFS_NAME = "_APP_NUCLEUS_PREFS_";
	private static final String PREFS_SYNC_URL_KEY = "_PREFS_SYNC_URL_KEY_";
	private static final String PREFS_PROV_URL_KEY = "_PREFS_PROV_URL_KEY_";
	/**
	 * getSyncFileURL replaces the path part of the sync URL with this suffix to get the base URL
	 * that ResourceUpdater uses.
	 */
	private static final String SYNC_FILE_URL_SUFFIX = "/appnucleus/syncFile2/";

	MascClientApi mMascApi;
	VaultDbHelper mHelper;

	/**
	 * Null means the value has not yet been read from preferences; loadSyncURL fills it lazily and
	 * storeSyncURL overwrites it.
	 */
	String mSyncUrl; // Persistent in std preferences
	String mProvUrl; // Persistent in std preferences

	/**
	 * Taken from the first entry of the token list during setup, and used as the key for HMAC
	 * generation, OTP, customer data and local encryption.
	 */
	String mTokenId; // Transient
	Context mContext;
	Configuration mConfiguration;
	ResourceUpdater mResourceUpdater;
	IServerStatus mServerStatus;
	CardContentEncoder mCardContentEncoder;
	private final SHA256Crypto sha2Crypto;
	/**
	 * validatePasswordVerified reads this flag. Only setupForPasswordVerifiedState sets it, and
	 * only when the token list is non-null; disableAccessToWalletStore and a failed verifyPassword
	 * clear it.
	 */
	boolean accessToWalletStoreEnabled;

	/*
	 * Shared instance giving single access to MascClientApi and the wallet
	 * database.
	 */

	private static VaultClient singleton = null;

	/**
	 * Keeps the context of the first call only; later calls return the same instance whatever
	 * context they pass, so refreshContext is how a new context reaches it.
	 */
	public static VaultClient getSingleton(Context context) {
		if (singleton == null) {
			singleton = new VaultClient(context);
		}
		return (singleton);
	}

	/**
	 * Creates neither the database helper nor the server status. Both wait for a token secret and
	 * a sync URL, which setupForPasswordVerifiedState supplies.
	 */
	private VaultClient(Context context) {
		mMascApi = MascClientApi.getSingleton(context);
		mConfiguration = Configuration.getInstance(context);
		mContext = context;
		mResourceUpdater = new ResourceUpdater(mMascApi, context);
		mCardContentEncoder = new CardContentEncoder(this);
		sha2Crypto = new SHA256Crypto();
		accessToWalletStoreEnabled = false;
	}

	/**
	 * Rebuilds token state only when no context is held yet. In every other case it just swaps the
	 * context. Any exception during the rebuild is dropped, and the new context is still stored at
	 * the end.
	 */
	public void refreshContext(Context context) {
		try {
			if (mContext == null) {
				mContext = context;
				mMascApi.refreshContext(context);

				// Token and database setup is skipped unless a non-empty sync URL has been stored,
				// because VaultServerStatus is built from that URL.
				String syncURLString = loadSyncURL();
				if (syncURLString != null && syncURLString.length() > 0) {
					TokenInfo[] tinfs = mMascApi.getTokenInfoList();
					if (tinfs != null) {

						mTokenId = tinfs[0].getTokenId();
						Token tokenData = mMascApi.getToken(mTokenId);

						// The server status and database helper are created once; instances that
						// already exist are kept even if the token or URL has changed.
						if (mServerStatus == null)
							mServerStatus = new VaultServerStatus(mContext,
									syncURLString);

						if (mHelper == null)
							mHelper = new VaultDbHelper(mContext,
									tokenData.getSecret());
					}
				}
			}
		} catch (Exception e) {
		}
		// Assigned whether or not the rebuild succeeded, so later calls always take the plain swap
		// path.
		mContext = context;

	}

	/**
	 * Must run after a password check or provisioning. It picks the first token, opens the
	 * database with that token's secret, and enables the access flag that every guarded method
	 * checks.
	 */
	public void setupForPasswordVerifiedState() throws DvException {
		try {
			String syncURLString = loadSyncURL();

			// Fetches the API singleton again with the current context, which refreshContext may
			// have replaced.
			mMascApi = MascClientApi.getSingleton(mContext);

			TokenInfo[] tinfs = mMascApi.getTokenInfoList();
			if (tinfs != null) {
				// If getTokenInfoList returns null, the flag stays as it was and no helper is
				// created.
				accessToWalletStoreEnabled = true;
				mTokenId = tinfs[0].getTokenId();
				Token tokenData = mMascApi.getToken(mTokenId);

				if (mServerStatus == null)
					mServerStatus = new VaultServerStatus(mContext,
							syncURLString);

				// The database helper is keyed by the token secret, so it can only exist once a
				// token has been read.
				if (mHelper == null)
					mHelper = new VaultDbHelper(mContext, tokenData.getSecret());
			}

		} catch (DvException dve) {
			// A DvException is rethrown without going through make_exception, so it keeps its
			// original module; any other exception is wrapped.
			throw dve;
		} catch (Exception e) {
			throw make_exception(e);
		}
	}

	/**
	 * An incoming DvException is returned as the same object, with its module overwritten to
	 * 131072. Any other exception is replaced by a new DvException(65535, 131072), so its message
	 * and type are not carried along.
	 */
	private static DvException make_exception(Exception e) {
		DvException ex;
		if (e instanceof DvException) {
			ex = (DvException) e;
			ex.setModule(131072);
		} else
			ex = new DvException(65535, 131072);
		return (ex);
	}

	public void disableAccessToWalletStore() {
		this.accessToWalletStoreEnabled = false;
	}

	public TokenStoreStatus getTokenStoreStatus() {
		return (mMascApi.getTokenStoreStatus());
	}

	public TokenInfo[] getTokenList() throws DvException {
		validatePasswordVerified();
		return mMascApi.getTokenInfoList();
	}

	/**
	 * On success the password is cached in the API before setup runs, so the token reads in setup
	 * happen after the cache is set. On failure only the access flag is cleared, and existing
	 * helpers stay in place.
	 */
	public boolean verifyPassword(final String password) throws DvException {
		boolean checkPasswordRes = mMascApi.checkPassword(password);
		if (checkPasswordRes == true) {
			setPasswordCache(password);
			setupForPasswordVerifiedState();
		} else
			this.accessToWalletStoreEnabled = false;
		return checkPasswordRes;
	}

	/**
	 * Uses the stored provisioning URL, which is null if storeProvURL was never called. Success
	 * leads straight into the verified state without a separate password check.
	 */
	public boolean provisionToken(final String activationCode,
			final String password) throws DvException {
		String tempProvURL = loadProvURL();
		boolean provisionTokenRes = mMascApi.provisionToken(tempProvURL,
				activationCode, password);
		if (provisionTokenRes == true) {
			setupForPasswordVerifiedState();
		}
		return provisionTokenRes;
	}

	public void changePassword(final String oldPassword,
			final String newPassword) throws DvException {
		validatePasswordVerified();
		mMascApi.changePassword(oldPassword, newPassword);
	}

	public static boolean deleteTokenStore(final Context context) {
		return MascClientApi.deleteTokenStore(context);
	}

	public void closeTokenStore() {
		mMascApi.closeTokenStore();

	}

	public static boolean deleteDatabase(final Context context,
			final String databaseName) {
		return MascClientApi.deleteDatabase(context, databaseName);
	}

	public Token getToken(String tokenId) throws DvException {
		validatePasswordVerified();
		return mMascApi.getToken(tokenId);
	}

	/**
	 * Every guarded method calls this first, and it throws DvException(24843) whenever setup has
	 * not enabled access.
	 */
	private void validatePasswordVerified() throws DvException {
		if (!accessToWalletStoreEnabled) {
			throw new DvException(24843);
		}
	}

	public String generateOtp(String tokenId) throws DvException {
		validatePasswordVerified();
		return mMascApi.generateOtp(tokenId);
	}

	private void setPasswordCache(final String password) {
		mMascApi.setPasswordCache(password);
	}

	/**
	 * Syncs the token chosen during setup, not a token id passed in by the caller.
	 */
	public void syncToken() throws DvException {
		validatePasswordVerified();
		String tempProvURL = loadProvURL();
		String tokenId = mTokenId;
		mMascApi.syncToken(tempProvURL, tokenId);
	}

	public IServerStatus getServerStatus() {
		return mServerStatus;
	}

	public long getLastUpdate() throws DvException {
		validatePasswordVerified();
		return mHelper.getLastUpdate();
	}

	public java.util.List<User> getOtherUsers() throws DvException {
		validatePasswordVerified();
		return this.mHelper.getOtherUsers();
	}

	public Map<String, Datagroup> getAllDatagroupsMap() throws DvException {
		validatePasswordVerified();
		return mHelper.getAllDatagroupsMap();
	}

	public List<Datagroup> getDatagroups(String userUid) throws DvException {
		validatePasswordVerified();
		return mHelper.getDatagroups(userUid);
	}

	/**
	 * Loads the whole datagroup map for a single lookup, and returns null when the uid is absent.
	 */
	public Datagroup getDatagroupByUID(final String datagroupUid)
			throws DvException {
		validatePasswordVerified();
		Map<String, Datagroup> datagroups = getAllDatagroupsMap();
		return datagroups.get(datagroupUid);
	}

	/**
	 * Scans the named user's datagroups in order and returns the first one whose uid matches
	 * exactly, or null when none does.
	 */
	public Datagroup getDatagroupByUID(final String userName,
			final String datagroupUid) throws DvException {
		validatePasswordVerified();
		List<Datagroup> datagroups = getDatagroups(userName);

		Datagroup datagroup = null;
		for (Datagroup dg : datagroups) {
			if (dg.getUid().equals(datagroupUid)) {
				datagroup = dg;
				break;
			}
		}
		return datagroup;
	}

	public List<Dataset> getDatasets(String userUid, String datagroupUid)
			throws DvException {
		validatePasswordVerified();
		java.util.List<Dataset> datasets = mHelper.getDatasets(userUid,
				datagroupUid);
		return datasets;
	}

	public Map<String, Dataset> getAllDatasetsMap() throws DvException {
		validatePasswordVerified();
		return mHelper.getAllDatasetsMap();
	}

	public Dataset getDatasetByUid(String uid) throws DvException {
		validatePasswordVerified();
		return mHelper.getDatasetByUid(uid);
	}

	/**
	 * Same pipeline as getAllDocuments without the integrity step, so a tampered card is still
	 * decoded and returned.
	 */
	public java.util.List<Card> getAllDocumentsWithoutIntegrityCheck()
			throws DvException {
		validatePasswordVerified();
		java.util.List<Card> cards = this.mHelper.getAllDocuments();
		filterOutExpiredCards(cards);
		return mCardContentEncoder.createDecodedDocumentCards(cards);
	}

	/**
	 * Expired cards are removed before validation, so they can never fail the integrity check. The
	 * first card that fails aborts the whole call with that card's DvException.
	 */
	public java.util.List<Card> getAllDocuments() throws DvException {
		validatePasswordVerified();
		java.util.List<Card> cards = this.mHelper.getAllDocuments();
		filterOutExpiredCards(cards);
		validateCardsIntegrity(cards);
		return mCardContentEncoder.createDecodedDocumentCards(cards);
	}

	/**
	 * Stops at the first card that fails; cards after it are never checked.
	 */
	private void validateCardsIntegrity(List<Card> cards) throws DvException {
		for (Card card : cards) {
			validateCardIntegrity(card);
		}
	}

	/**
	 * Filters the list in place through the iterator, so the list returned by the helper must
	 * support remove, and the caller's list is changed.
	 */
	private void filterOutExpiredCards(java.util.List<Card> cards) {
		Iterator<Card> it = cards.iterator();
		Card card;

		while (it.hasNext()) {
			card = it.next();
			if (card.isExpired())
				it.remove();
		}
	}

	/**
	 * Trash cards come back as stored: not filtered for expiry, not validated and not decoded.
	 */
	public java.util.List<Card> getTrashDocuments() throws DvException {
		validatePasswordVerified();
		return this.mHelper.getTrashCards();
	}

	public Map<String, User> getAllUserMap() throws DvException {
		validatePasswordVerified();
		return mHelper.getAllUserMap();
	}

	public java.util.List<Card> getDocuments(String userUid, String groupUid,
			String documentName) throws DvException {
		validatePasswordVerified();
		java.util.List<Card> cards = this.mHelper.getDocuments(userUid,
				groupUid, documentName);
		filterOutExpiredCards(cards);
		validateCardsIntegrity(cards);
		return mCardContentEncoder.createDecodedDocumentCards(cards);
	}

	public java.util.List<Card> getDocuments(String userUid) throws DvException {
		validatePasswordVerified();
		java.util.List<Card> cards = this.mHelper.getDocuments(userUid);
		filterOutExpiredCards(cards);
		validateCardsIntegrity(cards);
		return mCardContentEncoder.createDecodedDocumentCards(cards);
	}

	/**
	 * Filters expired cards but neither validates nor decodes, so callers get cards in stored
	 * encoding.
	 */
	public java.util.List<Card> getMedicationDocuments(String userUid)
			throws DvException {
		validatePasswordVerified();
		java.util.List<Card> cards = this.mHelper
				.getMedicationDocuments(userUid);
		filterOutExpiredCards(cards);
		return cards;
	}

	public List<Card> getDocumentsByDataset(String userUid, String datasetUid)
			throws DvException {
		validatePasswordVerified();
		java.util.List<Card> cards = this.mHelper.getDocumentsByDataset(
				userUid, datasetUid);
		filterOutExpiredCards(cards);
		validateCardsIntegrity(cards);
		return mCardContentEncoder.createDecodedDocumentCards(cards);
	}

	/**
	 * Reads the helper's alert documents; like the medication list, the cards are returned without
	 * integrity validation or decoding.
	 */
	public java.util.List<Card> getScheduleDocuments(String userUid)
			throws DvException {
		validatePasswordVerified();
		java.util.List<Card> cards = this.mHelper.getAlertDocuments(userUid);
		filterOutExpiredCards(cards);
		return cards;
	}

	/**
	 * Returns null for a missing or expired card. A card that fails its integrity check throws
	 * instead of being skipped.
	 */
	public Card getDocument(String uid) throws DvException {
		validatePasswordVerified();
		Card rtnCard = null;
		Card card = this.mHelper.getDocument(uid);
		if (card != null && !card.isExpired()) {
			validateCardIntegrity(card);
			rtnCard = mCardContentEncoder.createDecodedDocumentCard(card);
		}
		return rtnCard;
	}

	/**
	 * A decoding failure is swallowed and gives null, the same result as a missing or expired
	 * card.
	 */
	public Card getDocumentWithoutIntegrityCheck(String uid) throws DvException {
		validatePasswordVerified();
		Card rtnCard = null;
		Card card = this.mHelper.getDocument(uid);
		if (card != null && !card.isExpired()) {
			try {
				rtnCard = mCardContentEncoder.createDecodedDocumentCard(card);
			} catch (DvException e) {
			}
		}
		return rtnCard;
	}
	
	
	/**
	 * A null card passes without error; only non-null cards run their own validateIntegrity.
	 */
	private void validateCardIntegrity(Card card) throws DvException {
		if(card != null) {
			card.validateIntegrity();
		}
	}
	
	public DatasetElement getDatasetElement(String uid) throws DvException {
		validatePasswordVerified();
		return this.mHelper.searchDatasetElement(uid);
	}

	public String getOwnerId() throws DvException {
		validatePasswordVerified();
		return this.mHelper.getOwnerId();
	}

	public String getUserNameById(final String userUid) throws DvException {
		validatePasswordVerified();
		return this.mHelper.getUserNameById(userUid);
	}

	public String getUserLoginNameById(final String userUid) throws DvException {
		validatePasswordVerified();
		return this.mHelper.getUserLoginNameById(userUid);
	}

	public void setDocumentRead(final String cuid, boolean b)
			throws DvException {
		validatePasswordVerified();
		this.mHelper.setDocumentRead(cuid, b);
	}

	/**
	 * A null registration id throws DvException(4352). Because the outer catch also receives
	 * DvExceptions, make_exception stamps every failure here with the module code before
	 * rethrowing it.
	 */
	private String registerPush(final String registration_id) throws DvException {
		String devHandle = null;
		try {
			if (registration_id == null) {
				throw new DvException(4352);
			}

			byte[] c1Blob = mMascApi.generateHmac(mTokenId);
			byte[] cSyncData = mMascApi.generateHmac(mTokenId);
			String syncURL = loadSyncURL();
			VaultAgent vaultAgent = new VaultAgent(this.mTokenId, syncURL,
					this, this.mMascApi);
			try {
				devHandle = vaultAgent.registerPush(c1Blob, cSyncData,
						registration_id);
			} catch (DvException de) {
				throw de;
			}

		} catch (Exception e) {
			throw make_exception(e);
		}
		return devHandle;
	}

	public java.util.List<Card> getMessageDocuments(String userName)
			throws DvException {
		validatePasswordVerified();
		java.util.List<Card> cards = this.mHelper.getMessageDocuments(userName);
		filterOutExpiredCards(cards);
		validateCardsIntegrity(cards);
		return mCardContentEncoder.createDecodedDocumentCards(cards);
	}

	public java.util.List<Card> getMessageDocuments(String userName,
			String documentName) throws DvException {
		validatePasswordVerified();
		java.util.List<Card> cards = this.mHelper.getMessageDocuments(userName,
				documentName);
		filterOutExpiredCards(cards);
		validateCardsIntegrity(cards);
		return mCardContentEncoder.createDecodedDocumentCards(cards);
	}

	public String getMessageDatagroupUid(final String userUid)
			throws DvException {
		validatePasswordVerified();
		return this.mHelper.getMessageDatagroupUid(userUid);
	}

	public boolean hasMessageDocuments(final String userUid)
			throws DvException {
		validatePasswordVerified();
		return this.mHelper.hasMessageDocuments(userUid);
	}

	public int getUnreadMessages(final String userUid) throws DvException {
		validatePasswordVerified();
		return this.mHelper.getUnreadMessages(userUid);
	}

	public int getUnreadMessages(String userUid, String messagedatasetuid)
			throws DvException {
		validatePasswordVerified();
		return this.mHelper.getUnreadMessages(userUid, messagedatasetuid);
	}

	public java.util.List<CardElement> getElementsByDocument(final String uid)
			throws DvException {
		validatePasswordVerified();
		java.util.List<CardElement> elements = this.mHelper
				.getElementsByCard(uid);
		return elements;
	}

	/**
	 * Pings the server and fails with DvException(28928) if it is not connected. It then syncs
	 * page by page until the response is no longer incomplete. Each page uploads local state,
	 * applies the response and collects icons. After the last page it downloads the icons, syncs
	 * resource files and reloads the encoder's prototype information.
	 */
	@SuppressLint("SimpleDateFormat")
	public void syncWithServer(AppUpdateInfo appUpdateInfo,
			String isoLangCode, PushInfo deviceNotificationType)
			throws DvException, OutOfMemoryError {

		validatePasswordVerified();
		mServerStatus.pingServer();
		if (mServerStatus.isServerConnected() == false) {
			throw new DvException(28928);
		}

		boolean isIconDownlodNeeded = false;
		SyncResponse syncResponse = null;
		// Shared by all pages. Every page rescans all stored datagroups and datasets, so an icon
		// name can be added once per page.
		List<IconStruct> iconList = new LinkedList<IconStruct>();
		List<Dataset> htmlProtoList = null; // HTML prototypes with resources
		
		String tempSyncURL;
		do {
			try {
				// Check language
				String storedLangCode = mHelper.getWdbLang();
				// A language change wipes the stored records and cache before the upload.
				// setWdbLang then records the new code, so later pages do not wipe again.
				// isoLangCode must be non-null because equals is called on it.
				if (!isoLangCode.equals(storedLangCode)) {
					this.mHelper.deleteRecords();
					this.mHelper.resetCache();
				}

				byte[] c1Blob = mMascApi.generateHmac(mTokenId);
				byte[] cSyncData = mMascApi.generateHmac(mTokenId);

				// Cards failing integrity are deleted first, so the validating getAllDocuments on
				// the next line cannot throw over a stored bad card.
				removeInvalidCards();

				java.util.List<Card> allcards = getAllDocuments();
				java.util.List<Card> trashcards = getTrashDocuments();
				java.util.List<Card> cardswithtrash = new ArrayList<Card>();
				List<Card> normalCards = new ArrayList<Card>();
				
				// Local drafts, whose uids start with DRAFT_CARD_PREFIX, are never uploaded; trash
				// cards are sent after the normal cards.
				for(Card eachCard: allcards){
					if(!eachCard.getUid().startsWith(DRAFT_CARD_PREFIX)){
						normalCards.add(eachCard);
					}
				}

				cardswithtrash.addAll(normalCards);
				cardswithtrash.addAll(trashcards);

				tempSyncURL = loadSyncURL();
				VaultAgent vaultAgent = new VaultAgent(this.mTokenId,
						tempSyncURL, this, this.mMascApi);

				// Guests, imports and exports go to the server as one list, which relies on
				// get_guests returning a list that accepts additions.
				java.util.List<GuestUser> all_guests = this.mHelper
						.get_guests();
				all_guests.addAll(this.mHelper.get_imports());
				all_guests.addAll(this.mHelper.get_exports());

				List<Resource> alResources = this.mHelper.getAllResources();
				
				// App update info is only sent with the first page
				syncResponse = vaultAgent.sync(c1Blob,
						cSyncData, cardswithtrash, this.mHelper.getAllUsers(),
						this.mHelper.getAllCats(), this.mHelper.getAllProtos(),
						all_guests, alResources, syncResponse == null ? appUpdateInfo:null, isoLangCode,
						mHelper, deviceNotificationType);
				// remember iso lang code for the card store
				mHelper.setWdbLang(isoLangCode);

				// Response data is applied in a fixed order: users, categories, prototypes, cards,
				// removed guests, then resources. The user cleanup below needs categories already
				// stored.
				mHelper.updateLastUpdate();
				mHelper.updateUsers(syncResponse.getUsers());

				mHelper.updateCategories(syncResponse.getCats());
				mHelper.updatePrototypes(syncResponse.getProtos());
				mHelper.updateCards(syncResponse.getCards());

				mHelper.update_guests(syncResponse.getDel_guests());
				mHelper.updateResources(syncResponse.getResources().values());

				// When categories changed, each user's datagroup references that no longer resolve
				// are removed. Only the users that changed are written back.
				if (!syncResponse.getCats().isEmpty()) {
					Map<String, User> dirtyUserList = new TreeMap<String, User>();
					Map<String, Datagroup> cats = this.mHelper
							.getAllDatagroupsMap();
					Map<String, User> usersMap = this.mHelper
							.getAllUserMap();
					java.util.Collection<User> users = usersMap.values();
					for (User user : users) {
						boolean isDirty = false;
						for (String groupUid : user.getDatagroups()) {
							Datagroup dg = cats.get(groupUid);
							if (dg == null) {
								user.deleteDatagroup(groupUid);
								isDirty = true;
							}
						}
						if (isDirty) {
							dirtyUserList.put(user.getUid(), user);
						}
					}
					this.mHelper.updateUsers(dirtyUserList);
				}

				// Check if new App Update shall be stored
				if (syncResponse.getUpdateInfo() != null) {

					AppUpdateInfo existingUpdateInfo = this.getAppUpdateInfo();
					boolean doUpdate = false;
					if (existingUpdateInfo == null) {
						doUpdate = true;
					} else if (!existingUpdateInfo.getName().equals(
							syncResponse.getUpdateInfo().getName())) {
						doUpdate = true;
					} else if (syncResponse.getUpdateInfo().getMajor() > existingUpdateInfo
							.getMajor()) {
						doUpdate = true;
					} else if (syncResponse.getUpdateInfo().getMajor() == existingUpdateInfo
							.getMajor()) {
						if (syncResponse.getUpdateInfo().getMinor() > existingUpdateInfo
								.getMinor()) {
							doUpdate = true;
						} else if (syncResponse.getUpdateInfo().getMinor() == existingUpdateInfo
								.getMinor()) {
							if (syncResponse.getUpdateInfo().getRevision() > existingUpdateInfo
									.getRevision()) {
								doUpdate = true;
							} else if (syncResponse.getUpdateInfo()
									.getRevision() == existingUpdateInfo
									.getRevision()) {
								if (syncResponse.getUpdateInfo().getBuild() > existingUpdateInfo
										.getBuild()) {
									doUpdate = true;
								}
							}
						}
					}
					if (doUpdate) {
						this.saveAppUpdateInfo(syncResponse.getUpdateInfo());
					}
				}

				// Store Push Info
				if (syncResponse.getPushInfo() != null) {
					StorageController.savePushInfoConfiguration(
							syncResponse.getPushInfo(), this.mContext);
				}

				// Store token OTA provisioning configuration if present
				if (syncResponse.getConfigInfo() != null) {
					mMascApi.saveOtaConfig(syncResponse.getConfigInfo());
				}

				// Collect category icons
				Map<String, Datagroup> datagroupList = getAllDatagroupsMap();
				// Icons are requested at a fixed 72 by 72. Only an empty name is skipped, so a
				// null icon name would still be added.
				if (datagroupList != null) {
					java.util.Collection<Datagroup> catColl = datagroupList
							.values();
					for (Datagroup cat : catColl) {
						if (!"".equals(cat.getIconName())) {
							IconStruct iconRef = new IconStruct(
									cat.getIconName());
							iconRef.height = 72;
							iconRef.width = 72;
							iconList.add(iconRef);
						}
					}
				}

				// Collect prototype icons
				Map<String, Dataset> protoSet = getAllDatasetsMap();
				if (protoSet != null) {
					java.util.Collection<Dataset> protoColl = protoSet
							.values();
					for (Dataset proto : protoColl) {

						if (!"".equals(proto.getIcon())) {
							IconStruct iconRef = new IconStruct(
									proto.getIcon());
							iconRef.height = 72;
							iconRef.width = 72;
							iconList.add(iconRef);

						}

						// Collect element icons
						java.util.List<DatasetElement> children = proto
								.getElements();
						fillIconListWithProtoelementIcons(iconList, children);
					}
				}

				if (!iconList.isEmpty())
					isIconDownlodNeeded = true;

				// Add all HTML proto to protolist
				if (htmlProtoList == null && protoSet != null) {
					htmlProtoList = new ArrayList<Dataset>();
					for (Dataset proto : protoSet.values()) {
						// Collects prototypes whose info type is 11 into htmlProtoList. The list
						// is filled once, on the first page that has datasets.
						if (proto.getInfoType() == 11)
							htmlProtoList.add(proto);
					}
				}
				
				
			} catch (Exception e) {
				throw make_exception(e);
			}
			// Requests a garbage collection after each page, before checking whether the server
			// has more pages.
			System.gc();

		} while (syncResponse.isIncomplete());
		
		

		// Download collected icons
		try {
			// Icons are downloaded only once, after all pages, from the sync URL.
			if (isIconDownlodNeeded && !iconList.isEmpty()) {
				
				tempSyncURL = this.loadSyncURL();
				Configuration.getInstance(mContext).downloadIcon(iconList, tempSyncURL);
			}
		} catch (Exception e) {
			throw make_exception(e);
		}

		// ResourceUpdater
		java.util.List<Resource> alResources = mHelper.getAllResources();
		// Resource files are synced against the base URL from getSyncFileURL, which is an empty
		// string when the sync URL is malformed.
		mResourceUpdater.syncResources(alResources, getSyncFileURL());

		// Reloads encoding info from the freshly stored prototypes, so encoding and decoding after
		// a sync use the new datasets.
		mCardContentEncoder.loadEncodingInfo(this.getAllDatasetsMap().values());
	}
	
	
	/**
	 * Reads all raw cards, without expiry filtering, and deletes each one whose integrity check
	 * fails. It never throws a DvException to its caller.
	 */
	private void removeInvalidCards() {
		java.util.List<Card> allCards = this.mHelper.getAllDocuments();
		for(Card card: allCards) {
			try {
				card.validateIntegrity();
			} catch (DvException e) {
				this.mHelper.delCard(card);
			}
		}
	}

	/**
	 * A null uid is ignored silently instead of being rejected.
	 */
	public void recoverDocumentById(String cuid) throws DvException {
		validatePasswordVerified();

		if (cuid != null) {
			this.mHelper.recoverCardById(cuid);
		}
	}

	/**
	 * Works only on the local database: no access check and no server call.
	 */
	public void moveDocumentToTrashLocally(Card card) {
		this.mHelper.mv2Trash(card);
	}

	/**
	 * An empty recipient list returns null without contacting the server. Otherwise the cards are
	 * encoded and sent, and the guest id from the server is returned. A null list fails inside the
	 * try and surfaces as make_exception's generic error.
	 */
	public String requestSend(List<Card> cards, List<Recipient> recipients)
			throws DvException {

		validatePasswordVerified();
		mServerStatus.pingServer();

		String guestId = null;
		try {

			if (recipients.isEmpty()) {
				guestId = null;
			}
			else {

			byte[] c1Blob = mMascApi.generateHmac(mTokenId);
			byte[] cSyncData = mMascApi.generateHmac(mTokenId);
			String syncURL = loadSyncURL();
			VaultAgent vaultAgent = new VaultAgent(this.mTokenId, syncURL,
					this, this.mMascApi);

			List<Card> encodedCards = mCardContentEncoder
					.createEncodedDocumentCards(cards);
			guestId = vaultAgent.send(c1Blob, cSyncData, encodedCards,
					recipients);
			}
		} catch (Exception e) {
			throw make_exception(e);
		}

		return guestId;
	}

	/**
	 * Returns silently when the server is unreachable, and throws DvException(4352) for a null or
	 * empty list.
	 */
	public void requestAnswerQuestions(List<Card> cards) throws DvException {
		validatePasswordVerified();
		mServerStatus.pingServer();
		if (!mServerStatus.isServerConnected())
			return;

		try {
			if (cards == null || cards.isEmpty()) {
				throw new DvException(4352);
			}

			List<Card> encodedCards = this.mCardContentEncoder
					.createEncodedDocumentCards(cards);

			byte[] c1Blob = mMascApi.generateHmac(mTokenId);
			byte[] cSyncData = mMascApi.generateHmac(mTokenId);
			String syncURL = loadSyncURL();
			VaultAgent vaultAgent = new VaultAgent(this.mTokenId, syncURL,
					this, this.mMascApi);
			VaultAgent.AnswerResponse answerRsp = null;
			try {
				// If the server rejects the answers, every submitted card is recovered from trash
				// before the error is rethrown.
				answerRsp = vaultAgent.answer(c1Blob, cSyncData, encodedCards);
			} catch (DvException dv) {
				for (Card card : cards) {
					recoverDocumentById(card.getUid());
				}
				throw dv;
			}

			// Response cards are indexed by uid. A card the server marks as deleted is removed
			// locally; any other card takes the server's lastUpdate when present and is stored.
			// Each card is flagged as answered after its local store call.
			if (answerRsp != null) {
				TreeMap<String, Card> rspCards = new TreeMap<String, Card>();
				for (Card card : answerRsp.cards) {
					rspCards.put(card.getUid(), card);
				}

				for (Card card : cards) {
					String cuid = card.getUid();
					Card rspCard = rspCards.get(cuid);

					if ((rspCard != null) && rspCard.isDelete()) {
						deleteCardLocallyById(cuid);
					} else {
						if (rspCard != null) {
							card.setLastUpdate(rspCard.getLastUpdate());
						}
						updateCardLocal(card);
					}
					card.setAnswered(true);
				}
			}

		} catch (Exception e) {
			throw make_exception(e);
		}
	}

	/**
	 * Returns silently when offline, leaving local cards untouched. Whether the server is
	 * contacted depends only on the first card: a list starting with a draft skips the server.
	 * Every card is then deleted locally and from trash, and an empty list deletes nothing.
	 */
	public void requestDeleteDocuments(List<Card> cards,
			boolean del_from_dataproxy) throws DvException {
		validatePasswordVerified();
		mServerStatus.pingServer();
		if (!mServerStatus.isServerConnected())
			return;
		try {
			if (cards == null) {
				throw new DvException(4352);
			}

			if (cards.size() > 0
					&& !cards.get(0).getUid().startsWith(DRAFT_CARD_PREFIX)) {
				byte[] c1Blob = mMascApi.generateHmac(mTokenId);
				byte[] cSyncData = mMascApi.generateHmac(mTokenId);
				String syncURL = loadSyncURL();
				VaultAgent vaultAgent = new VaultAgent(this.mTokenId, syncURL,
						this, this.mMascApi);
				try {
					vaultAgent.remove(c1Blob, cSyncData, cards,
							del_from_dataproxy);
				} catch (DvException dv) {
					throw dv;
				}
			}

			for (Card card : cards) {
				deleteCardLocally(card);
				deleteCardFromTrash(card);
			}

		} catch (Exception e) {
			throw make_exception(e);
		}
	}

	/**
	 * The server is updated first, and the card is stored locally only after the server accepts
	 * the element. A null element value throws DvException(4352).
	 */
	public void requestUpdateDocumentElement(Card card, CardElement element)
			throws DvException {
		validatePasswordVerified();
		try {
			if (card == null || element == null || element.getValue() == null) {
				throw new DvException(4352);
			}

			byte[] c1Blob = mMascApi.generateHmac(mTokenId);
			byte[] cSyncData = mMascApi.generateHmac(mTokenId);
			String syncURL = loadSyncURL();
			VaultAgent vaultAgent = new VaultAgent(this.mTokenId, syncURL,
					this, this.mMascApi);
			try {
				vaultAgent.updateElementValue(c1Blob, cSyncData, element);
			} catch (DvException dv) {
				throw dv;
			}

			updateCardLocal(card);

		} catch (Exception e) {
			throw make_exception(e);
		}
	}

	/**
	 * The local store is updated before the server call, so a server failure leaves the local
	 * changes in place.
	 */
	public void requestUpdateDocumentElements(List<Card> cards,
			List<CardElement> elements) throws DvException {
		validatePasswordVerified();
		try {
			if (cards == null || elements == null) {
				throw new DvException(4352);
			}

			for (Card card : cards) {
				updateCardLocal(card);
			}

			byte[] c1Blob = mMascApi.generateHmac(mTokenId);
			byte[] cSyncData = mMascApi.generateHmac(mTokenId);
			String syncURL = loadSyncURL();
			VaultAgent vaultAgent = new VaultAgent(this.mTokenId, syncURL,
					this, this.mMascApi);
			try {
				vaultAgent.updateElementList(c1Blob, cSyncData, elements);
			} catch (DvException dv) {
				throw dv;
			}

		} catch (Exception e) {
			throw make_exception(e);
		}
	}

	/**
	 * After the server accepts the batch, each element's new value is copied into its card element
	 * before the card is stored locally.
	 */
	private void requestUpdateDocumentElement(Card card,
			List<DocumentElementPlus> elements) throws DvException {
		validatePasswordVerified();
		try {
			if (card == null || elements == null || elements.isEmpty()) {
				throw new DvException(4352);
			}

			byte[] c1Blob = mMascApi.generateHmac(mTokenId);
			byte[] cSyncData = mMascApi.generateHmac(mTokenId);
			String syncURL = loadSyncURL();
			VaultAgent vaultAgent = new VaultAgent(this.mTokenId, syncURL,
					this, this.mMascApi);
			try {
				vaultAgent.updateElement(c1Blob, cSyncData, elements);
			} catch (DvException dv) {
				throw dv;
			}

			for (DocumentElementPlus documentElement : elements) {
				CardElement ce = documentElement.body;
				ce.setValue(documentElement.newValue);
			}

			updateCardLocal(card);
		} catch (Exception e) {
			throw make_exception(e);
		}
	}

	/**
	 * Returns silently when offline, and does nothing when the user's legal version is empty. The
	 * user is stored locally under the login name before the server call, so a server failure
	 * leaves the local change.
	 */
	public void requestUpdateUser(User user) throws DvException {
		validatePasswordVerified();
		try {
			mServerStatus.pingServer();
			if (!mServerStatus.isServerConnected())
				return;

			if (user == null) {
				throw new DvException(4352);
			}

			if (user.getLegalVersion().equals(""))
				return;

			HashMap<String, User> userMap = new HashMap<String, User>();
			userMap.put(user.getLoginName(), user);
			mHelper.updateUsers(userMap);

			byte[] c1Blob = mMascApi.generateHmac(mTokenId);
			byte[] cSyncData = mMascApi.generateHmac(mTokenId);
			String syncURL = loadSyncURL();
			VaultAgent vaultAgent = new VaultAgent(this.mTokenId, syncURL,
					this, this.mMascApi);
			try {
				vaultAgent.updateUser(c1Blob, cSyncData, user);
			} catch (DvException dv) {
				throw dv;
			}
		} catch (Exception e) {
			throw make_exception(e);
		}
	}

	/**
	 * Reports to the server only when the card's last-display value is empty; other cards are
	 * neither reported nor stored. A null last-display value fails inside the try and is wrapped.
	 */
	public void requestReportStatus(Card card) throws DvException {
		validatePasswordVerified();
		mServerStatus.pingServer();
		if (!mServerStatus.isServerConnected())
			return;

		try {
			if (card == null) {
				throw new DvException(4352);
			}

			String lastDisplay = card.getLastDisplay();

			if (lastDisplay.equals("")) {

			byte[] c1Blob = mMascApi.generateHmac(mTokenId);
			byte[] cSyncData = mMascApi.generateHmac(mTokenId);
			String syncURL = loadSyncURL();
			VaultAgent vaultAgent = new VaultAgent(this.mTokenId, syncURL,
					this, this.mMascApi);
			try {
				vaultAgent.reportStatus(c1Blob, cSyncData, card);
			} catch (DvException dv) {
				// An out-of-sync reason from the server is tolerated, and the card is still stored locally.
				if(dv.getReason() != DvException.DVZ_REASON_VAULT_SYNC_CARD_OUT_OF_SYNC) {
					throw dv;
				}
			}
			mHelper.updateCardLocal(card);
		}
		} catch (Exception e) {
			throw make_exception(e);
		}
	}

	/**
	 * Returns null when offline. The card inherits its prototype's encoding, the encoded copy is
	 * hashed, and that hash is copied to the caller's card. The server's card is marked read,
	 * stored, and returned in decoded form.
	 */
	public Card requestCreateDocument(Card card) throws DvException {

		validatePasswordVerified();
		mServerStatus.pingServer();
		if (!mServerStatus.isServerConnected())
			return null;

		Card vaultCard = null;
		try {

			if (card == null) {
				throw new DvException(4352);
			}

			byte[] c1Blob = mMascApi.generateHmac(mTokenId);
			byte[] cSyncData = mMascApi.generateHmac(mTokenId);
			String syncURL = loadSyncURL();
			VaultAgent vaultAgent = new VaultAgent(this.mTokenId, syncURL,
					this, this.mMascApi);
			try {
				mCardContentEncoder.inheritEncodingFromPrototype(card);
				Card encodedCard = mCardContentEncoder.createEncodedDocumentCard(card);
				setupSHA2(encodedCard);
				card.setSHA2(encodedCard.getSHA2());
				vaultCard = vaultAgent.createCard(c1Blob, cSyncData, encodedCard);
			} catch (DvException dv) {
				throw dv;
			}
			vaultCard.setRead(true);
			this.mHelper.insertCard(vaultCard);

			vaultCard = mCardContentEncoder.createDecodedDocumentCard(vaultCard);
		} catch (Exception e) {
			throw make_exception(e);
		}

		return vaultCard;
	}

	/**
	 * Draft uids are this prefix followed by a hex timestamp. Sync and delete use the prefix to
	 * keep drafts off the server.
	 */
	public static final String DRAFT_CARD_PREFIX = "DRAFT";

	/**
	 * Builds an encoded draft for the owner, holding one element copied from the dataset's first
	 * element named data, case-insensitively. It stores the draft and returns a decoded copy. A
	 * dataset without such an element throws DvException(38919), naming the dataset.
	 */
	public Card createDraftDocument(Datagroup datagroup, Dataset dataset,
			Map<String, String> metaInfo, String cardContent) throws DvException {
		validatePasswordVerified();

		Card draftCard = new Card();
		draftCard.setCategoryUid(datagroup.getUid());
		draftCard.setPrototypeUid(dataset.getUid());

		// Card sequence in seconds relative to a fixed offset
		int sequence = (int) (System.currentTimeMillis() / 1000L - 1261440000L);
		// Whole seconds since the epoch minus 1261440000, cast to int. If the clock reads
		// 1261440060 seconds, the sequence is 60.
		draftCard.setSequence(sequence);

		draftCard.setUserUid(getOwnerId());

		draftCard.setDraft(true);
		draftCard.setValidated(true);
		draftCard.setMetaInfo(metaInfo);
		draftCard.setInfotype(12);
		java.util.List<DatasetElement> dsElements = dataset.getElements();

		for (DatasetElement dsElement : dsElements) {
			if (dsElement.getName().equalsIgnoreCase("data")) {
				CardElement cardElement = new CardElement();
				cardElement.setPrototypeElementUid(dsElement.getUid());
				cardElement.setDisplayName(dsElement.getDisplayName());

				// Maps the dataset element type to the card element type string; an unmapped type
				// leaves the type null.
				String elementType = GlobalHelper.elementTypeMap.get(dsElement
						.getType());
				cardElement.setType(elementType);
				cardElement.setName(dsElement.getName());
				cardElement.setValue(cardContent);
				draftCard.getAllElements().add(cardElement);
				break;
			}
		}

		if (draftCard.getAllElements().size() == 0) {
			throw new DvException(38919, "Dataset "
					+ dataset.getName() + "|" + dataset.getUid()
					+ " is missing data element.");
		}

		// Store SHA2 identifier with card
		mCardContentEncoder.inheritEncodingFromPrototype(draftCard);
		// The encoded copy is what gets stored. storeDraftDocument assigns it a uid, and the
		// decoded result is built from that stored copy, so it carries the new uid.
		Card tempCard = mCardContentEncoder.createEncodedDocumentCard(draftCard);
		setupSHA2(tempCard);
		storeDraftDocument(tempCard);
		
		return mCardContentEncoder.createDecodedDocumentCard(tempCard);
	}
	
	/**
	 * Hashes the element value's bytes in the platform default charset and stores the hex encoding
	 * as SHA2. A null value leaves any existing SHA2 unchanged.
	 */
	private void setupSHA2(Card encodedCard) {
		String cardValue = encodedCard.getElementValue();
		if (cardValue != null){
			byte[] inputBytes = cardValue.getBytes();
			String tempCardSha2Hash = new String(Hex.encode(sha2Crypto.getHash(inputBytes)));
			encodedCard.setSHA2(tempCardSha2Hash);
		}

	}

	/**
	 * Unlike the other draft overloads, this one does not inherit encoding from the prototype.
	 * After storing, it copies the generated uid, read state, draft state and hash back to the
	 * caller's card.
	 */
	public void createDraftDocument(Card tempDraftCard) throws DvException {
		validatePasswordVerified();

		Card encodedCard = mCardContentEncoder.createEncodedDocumentCard(tempDraftCard);
		setupSHA2(encodedCard);
		storeDraftDocument(encodedCard);
		
		tempDraftCard.setUid(encodedCard.getUid());
		tempDraftCard.setRead(encodedCard.isRead());
		tempDraftCard.setDraft(encodedCard.isDraft());
		tempDraftCard.setSHA2(encodedCard.getSHA2());
		
	}

	/**
	 * Overwrites any existing uid with the prefix plus the current milliseconds in hex; for
	 * example, 255 ms gives DRAFTff. It also marks the card read and draft before inserting.
	 */
	private void storeDraftDocument(Card draftCard) throws DvException {
		try {

			if (draftCard == null) {
				throw new DvException(4352);
			}

			draftCard.setUid(DRAFT_CARD_PREFIX
					+ Long.toHexString(System.currentTimeMillis()));
			draftCard.setRead(true);
			draftCard.setDraft(true);

			this.mHelper.insertCard(draftCard);

		} catch (Exception e) {
			throw make_exception(e);
		}
	}

	/**
	 * Changes only the in-memory card. Only the first element named data is set, and nothing is
	 * persisted or access-checked.
	 */
	public void updateCardContent(Card card, String newContent) {
		java.util.List<CardElement> elements = card.getAllElements();
		for (CardElement element : elements) {
			if (element.getName().equalsIgnoreCase("data")) {
				element.setValue(newContent);
				break;
			}
		}

		card.setValidated(true);
		card.setDraft(true);
	}

	/**
	 * Sends the encoded card, then replaces the local copy: the old uid is deleted, the server's
	 * card is marked read, integrity-checked and inserted. The caller's card gets the hash of its
	 * encoded form.
	 */
	public void requestUpdateDocument(Card card) throws DvException {
		validatePasswordVerified();
		try {

			if (card == null) {
				throw new DvException(4352);
			}

			byte[] c1Blob = mMascApi.generateHmac(mTokenId);
			byte[] cSyncData = mMascApi.generateHmac(mTokenId);

			String syncURL = loadSyncURL();
			VaultAgent vaultAgent = new VaultAgent(this.mTokenId, syncURL,
					this, this.mMascApi);

			Card vaultCard = null;

			try {
				mCardContentEncoder.inheritEncodingFromPrototype(card);
				Card encodedCard = mCardContentEncoder.createEncodedDocumentCard(card);
				setupSHA2(encodedCard);
				card.setSHA2(encodedCard.getSHA2());
				
				vaultCard = vaultAgent.updateCard(c1Blob, cSyncData, encodedCard);

			} catch (DvException dv) {
				throw dv;
			}

			this.mHelper.delCard(card.getUid());
			vaultCard.setRead(true);
			this.validateCardIntegrity(vaultCard);
			this.mHelper.insertCard(vaultCard);
			
		} catch (Exception e) {
			throw make_exception(e);
		}
	}

	/**
	 * Does not check the connection state after pinging. The server creates the guest, the
	 * caller's selected items are set on it, and it is stored locally with the export flag value.
	 */
	public GuestUser requestGuestUser(String guestId, List<Card> cards,
			List<String> userSelected, int exportVaItems) throws DvException {

		validatePasswordVerified();
		mServerStatus.pingServer();

		try {

			byte[] c1Blob = this.mMascApi.generateHmac(this.mTokenId);
			byte[] cSyncData = this.mMascApi.generateHmac(this.mTokenId);
			String syncURL = loadSyncURL();
			VaultAgent vaultAgent = new VaultAgent(this.mTokenId, syncURL,
					this, this.mMascApi);
			GuestUser guest = vaultAgent.guest(c1Blob, cSyncData, guestId,
					cards, exportVaItems);
			guest.setAccessItems(userSelected);
			this.mHelper.insert_guest(guest, exportVaItems);
			return guest;
		} catch (Exception e) {
			throw make_exception(e);
		}
	}

	/**
	 * Replaces the stored draft: it deletes by uid and inserts the re-encoded card. The uid is
	 * kept, unlike storeDraftDocument, which would assign a new one.
	 */
	public void updateDraftDocument(Card draftCard) throws DvException {
		validatePasswordVerified();

		try {
			if (draftCard == null) {
				throw new DvException(4352);
			}

			mHelper.delCard(draftCard.getUid());
			draftCard.setRead(true);
			draftCard.setDraft(true);
			
			mCardContentEncoder.inheritEncodingFromPrototype(draftCard);
			
			Card encodedCard = mCardContentEncoder.createEncodedDocumentCard(draftCard);
			setupSHA2(encodedCard);
			draftCard.setSHA2(encodedCard.getSHA2());
			
			this.mHelper.insertCard(encodedCard);

		} catch (Exception e) {
			throw make_exception(e);
		}
	}

	public java.util.List<GuestUser> getGuestUsers() throws DvException {
		validatePasswordVerified();
		return this.mHelper.get_guests();
	}

	public java.util.List<GuestUser> getImports() throws DvException {
		validatePasswordVerified();
		return this.mHelper.get_imports();
	}

	public java.util.List<GuestUser> getExports() throws DvException {
		validatePasswordVerified();
		return this.mHelper.get_exports();
	}

	public static boolean deleteWalletStore(Context context) {
		return VaultDbHelper.deleteDatabase(context);
	}

	public void deleteWalletStoreCache() {
		this.mHelper.resetCache();
	}

	public void saveAppUpdateInfo(AppUpdateInfo updateInfo) {
		this.mHelper.saveAppUpdateInfo(updateInfo);
	}

	public void deleteAppUpdateInfo() {
		this.mHelper.deleteAppUpdateInfo();
	}

	public void addWalletStoreObserver(IWalletStoreObserver observer) {
		this.mHelper.addWdbObserver(observer);
	}

	public void removeWalletStoreObserver(IWalletStoreObserver observer) {
		this.mHelper.rmWdbObserver(observer);
	}

	public String getTokenId() throws DvException {
		validatePasswordVerified();
		return (this.mTokenId);
	}

	/**
	 * Resolves the path under the user resources folder. Returns null when the file is missing or
	 * cannot be read or decrypted; those errors are printed, not thrown.
	 */
	public byte[] getResourceById(String filePath) throws DvException {
		validatePasswordVerified();
		byte[] data = null;
		filePath = FileHelper.getUserResourcesFolder(mContext)
				+ File.separator + filePath;
		File resource = new File(filePath);
		if (resource.exists())
			try {
				byte[] encodedResource = FileHelper.readFile(resource);
				data = decryptLocalData(getTokenId(), encodedResource);
			} catch (DvException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		return data;
	}

	/**
	 * Same as getResourceById, but the path is resolved under the system resources folder.
	 */
	public byte[] getResourceByName(String filePath) throws DvException {
		validatePasswordVerified();
		byte[] data = null;
		filePath = FileHelper.getSystemResourcesFolder(mContext)
				+ File.separator + filePath;
		File resource = new File(filePath);
		if (resource.exists())
			try {
				byte[] encodedResource = FileHelper.readFile(resource);
				data = decryptLocalData(getTokenId(), encodedResource);
			} catch (DvException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		return data;
	}

	public AppUpdateInfo getAppUpdateInfo() {
		return mHelper.getAppUpdateInfo();
	}

	public Resource uploadResourceAndSaveToFile(String fileName,
			String mimeType, byte[] data) throws DvException {
		validatePasswordVerified();
		return NetHelper.uploadResourceAndSaveToFile(fileName, mimeType, data,
				mContext, this.mConfiguration, this);
	}

	/**
	 * Uses one random 16-character value as id, uid and file name. The hash is taken over the
	 * plaintext, but the file is written encrypted. A write failure throws DvException(16645).
	 */
	public Resource createResourceAndSaveToFile(String fileName,
			String mimeType, byte[] data) throws DvException {

		validatePasswordVerified();

		String rid = UtilityHelper.getRandomString(16);
		String ruid = rid;
		String lastUpdate = DateUtil.GetUTCdatetimeAsString();
		String SHA2= new String(Hex.encode(sha2Crypto.getHash(data)));

		String localDirectoryPath = FileHelper
				.getUserResourcesFolder(mContext)
				+ File.separator + rid;
		// Create local directories if needed
		String tempLocalDirPath = localDirectoryPath.substring(0,
				localDirectoryPath.lastIndexOf('/'));
		File fLocalDir = new File(tempLocalDirPath);
		fLocalDir.mkdirs();
		File localResourceFile = new File(localDirectoryPath);
		byte[] encodedData = encryptLocalData(data);
		try {
			FileHelper.saveToFile(encodedData, localResourceFile);
		} catch (IOException e) {
			throw new DvException(16645);
		}

		Resource resource = new Resource();
		resource.setId(rid);
		resource.setUid(ruid);
		resource.setName(fileName);
		resource.setFilePath(rid);
		resource.setType(Resource.Type.USER);
		resource.setMimeType(mimeType);
		resource.setSHA2(SHA2);
		resource.setLastUpdate(lastUpdate);

		// Sets the file's modification time to the resource's lastUpdate, so the file's timestamp
		// matches the record.
		localResourceFile.setLastModified(resource.getLastUpdateAsDate()
				.getTime());

		List<Resource> resources = new ArrayList<Resource>();
		resources.add(resource);
		// Registers the new resource through the global client accessor instead of this instance.
		GlobalHelper.getVaultClient().addAllResources(resources);
		return resource;
	}

	@SuppressWarnings("unused")
	private long lastModifiedOfStore() throws DvException {
		validatePasswordVerified();
		return mHelper.getLastModified();
	}

	private void deleteCardLocally(Card card) {
		if (card != null)
			this.mHelper.delCard(card);
	}

	private void deleteCardFromTrash(Card card) {
		if (card != null)
			this.mHelper.delFromTrash(card);
	}

	private void deleteCardLocallyById(String cuid) {
		if (cuid != null)
			this.mHelper.delCard(cuid);
	}

	/**
	 * Collects the decoded cards for each prototype name, re-encodes them, and sends them only
	 * when there is at least one recipient.
	 */
	@SuppressWarnings("unused")
	private void sendCards(String user, String group,
			List<Dataset> protolist, List<Recipient> guestSel) throws DvException {
		try {
			List<Card> cards = new ArrayList<Card>();
			for (Dataset proto : protolist) {
				java.util.List<Card> cardList = getDocuments(user, group,
						proto.getName());

				java.util.List<Card> encodedCards = this.mCardContentEncoder
						.createEncodedDocumentCards(cardList);

				cards.addAll(encodedCards);
			}

			if (!guestSel.isEmpty()) {
				byte[] c1Blob = mMascApi.generateHmac(mTokenId);
				byte[] cSyncData = mMascApi.generateHmac(mTokenId);
				String syncURL = loadSyncURL();
				VaultAgent vaultAgent = new VaultAgent(this.mTokenId, syncURL,
						this, this.mMascApi);
				vaultAgent.send(c1Blob, cSyncData, cards, guestSel);
			}

		} catch (Exception e) {
			throw make_exception(e);
		}
	}

	/**
	 * Walks the element tree depth-first, adding both the main and alternate icon of each element
	 * at 72 by 72. A null child list ends that branch.
	 */
	private void fillIconListWithProtoelementIcons(List<IconStruct> iconList,
			java.util.List<DatasetElement> children) {
		if (children != null)
			for (DatasetElement el : children) {
				if (!"".equals(el.getIcon())) {
					IconStruct iconRef = new IconStruct(el.getIcon());
					iconRef.height = 72;
					iconRef.width = 72;
					iconList.add(iconRef);
				}
				if (!"".equals(el.getIconAlt())) {
					IconStruct iconRef = new IconStruct(el.getIconAlt());
					iconRef.height = 72;
					iconRef.width = 72;
					iconList.add(iconRef);
				}
				fillIconListWithProtoelementIcons(iconList, el.getElements());
			}
	}

	private void updateCardLocal(Card card) {
		if (card != null)
			this.mHelper.updateCardLocal(card);
	}

	public byte[] getCustomerData(String customerDataId) throws DvException {
		validatePasswordVerified();
		return mMascApi.getCustomerData(customerDataId, mTokenId);
	}

	public void setCustomerData(String customerDataId, byte[] customerData)
			throws DvException {
		validatePasswordVerified();
		mMascApi.setCustomerData(customerDataId, customerData, mTokenId);
	}

	public void removeCustomerData(String customerDataId) throws DvException {
		validatePasswordVerified();
		mMascApi.removeCustomerData(customerDataId);
	}

	/**
	 * Encrypts with the token chosen at setup; decryptLocalData(String, byte[]) lets the caller
	 * pick the token instead.
	 */
	public byte[] encryptLocalData(byte[] inputData) throws DvException {
		validatePasswordVerified();
		return mMascApi.encryptLocalData(mTokenId, inputData);
	}

	public byte[] decryptLocalData(String tokenId, byte[] encryptedData)
			throws DvException {
		validatePasswordVerified();
		return mMascApi.decryptLocalData(tokenId, encryptedData);
	}
	
	/**
	 * Skips the access check that the two-argument overload performs.
	 */
	public byte[] decryptLocalData(byte[] encryptedData)
			throws DvException {
		return mMascApi.decryptLocalData(mTokenId, encryptedData);
	}

	public List<Resource> getResources() throws DvException {
		validatePasswordVerified();
		return mHelper.getAllResources();
	}

	public Map<String, Resource> getResourcesMap() throws DvException {
		validatePasswordVerified();
		return mHelper.getAllResourceMap();
	}

	public void addAllResources(List<Resource> resources) throws DvException {
		validatePasswordVerified();
		mHelper.updateResources(resources);
	}

	/**
	 * Reads preferences only while the field is null. A missing key leaves it null, so preferences
	 * are read again on each call until a URL is stored. This needs a non-null context.
	 */
	public String loadSyncURL() {
		if (mSyncUrl == null) {
			SharedPreferences settings = mContext.getSharedPreferences(
					PREFS_NAME, 0);
			mSyncUrl = settings.getString(PREFS_SYNC_URL_KEY, null);
		}
		return (mSyncUrl);
	}

	/**
	 * commit writes synchronously before the cached field is updated, so a later loadSyncURL sees
	 * the new value.
	 */
	public void storeSyncURL(final String SyncURL) {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME,
				0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_SYNC_URL_KEY, SyncURL);
		editor.commit();
		mSyncUrl = SyncURL;
	}

	public String loadProvURL() {
		if (mProvUrl == null) {
			SharedPreferences settings = mContext.getSharedPreferences(
					PREFS_NAME, 0);
			mProvUrl = settings.getString(PREFS_PROV_URL_KEY, null);
		}
		return (mProvUrl);
	}

	public void storeProvURL(final String ProvURL) {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME,
				0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_PROV_URL_KEY, ProvURL);
		editor.commit();
		mProvUrl = ProvURL;
	}

	/**
	 * Replaces the URL's file part, path plus query, and its reference with the sync-file suffix.
	 * For a path of /vault/sync, the result keeps scheme, host and port and ends in
	 * /appnucleus/syncFile2/. A null or malformed URL gives an empty string.
	 */
	public String getSyncFileURL() {
		String syncFileURLString = "";
		try {
			String syncURLString = loadSyncURL();
			URL syncURL = new URL(syncURLString);
			String syncFile;
			if (syncURL.getFile() == null) {
				syncFile = "";
			} else {
				syncFile = syncURL.getFile();
			}
			String syncRef;
			if (syncURL.getRef() == null) {
				syncRef = "";
			} else {
				syncRef = syncURL.getRef();
			}

			syncFileURLString = syncURLString.replace(syncFile + syncRef,
					SYNC_FILE_URL_SUFFIX);
		} catch (MalformedURLException e) {
		}
		return syncFileURLString;
	}

	public boolean isAccessToWalletStoreEnabled() {
		return accessToWalletStoreEnabled;
	}

	/**
	 * Returns null when the database helper does not exist yet or access is not enabled, since the
	 * access error is swallowed.
	 */
	@Override
	public Collection<Dataset> getAllDataSets() {
		Collection<Dataset> collection = null;
		try {
			if (mHelper != null) {
				collection = this.getAllDatasetsMap().values();
			}
		} catch (DvException e) {
		}
		return collection;
	}
}
