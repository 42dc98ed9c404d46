/*
 * Wraps the shared VaultClient in a facade for documents, resources, local notifications, token
 * operations, key-value storage and synchronization. Callers pass datagroup and dataset names,
 * which are resolved against the client's maps, and the resulting uids select Card records. A
 * VaultClientBridge built in the constructor turns Cards and client models into the Document,
 * Resource and User models returned here. Document changes are saved through updateDraftDocument,
 * and a card id is resolved either by direct fetch or by scanning each card's "data" JSON.
 * Rejected calls throw DvException with small numeric codes, while many read paths swallow
 * DvException and return null, empty or a default.
 */
package com.ralrador.android.anapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.ralrador.android.anapi.model.Document;
import com.ralrador.android.anapi.model.LocalNotification;
import com.ralrador.android.anapi.model.Resource;
import com.ralrador.android.anapi.model.User;
import com.ralrador.android.client.AppInfoHelper;
import com.ralrador.android.client.Configuration;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.SecurityHelper;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.VaultScheduleManager;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.client.model.Schedule;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds its own bridge, Gson and configuration, but the VaultClient comes from
 * getSingleton, so every wrapper on the same context uses one client.
 */
public class VaultClientWrapper {

	/**
	 * Joins a callback function name and its parameter into one Schedule options string;
	 * getLocalNotifications restores the callback only when splitting on this text yields exactly
	 * two parts.
	 */
	public static final String SCHEDULE_OPTIONS_JS_DELIMITER = "SCHEDULE_OPTIONS_JS_DELIMITER";
	private static final String TAG = "AppNucleusNative";
	/**
	 * Codes carried by the DvException thrown for rejected calls; getMessageForError supplies the
	 * matching message text.
	 */
	private static final int HTML_BRIDGE_WRONG_DOCUMENT_SPECIFIED = 1;
	private static final int HTML_BRIDGE_INVALID_OPERATION = 2;
	private static final int HTML_BRIDGE_ERR_WRONG_CONTEXT = 8;
	private static final int HTML_BRIDGE_ERR_WRONG_DATASET = 7;
	private VaultClient mVaultClient;
	private VaultClientBridge mVaultBridge;
	private Gson mGson;
	/**
	 * Read once at construction and used only by getUser; it stays null if getOwnerId throws.
	 */
	private String mUserUid;
	private Context mContext;
	private final Configuration mConfiguration;

	public VaultClientWrapper(Context pContext) {
		mVaultClient = VaultClient.getSingleton(pContext);
		// A DvException is swallowed here, so construction does not fail when the owner id cannot
		// be read.
		try {
			mUserUid = mVaultClient.getOwnerId();
		} catch (DvException e) {
		}
		mContext = pContext;

		mGson = new Gson();
		// The bridge wraps the same client instance, so conversions see the same stored data as
		// the wrapper.
		mVaultBridge = new VaultClientBridge(mVaultClient);
		mConfiguration = Configuration.getInstance(pContext);
	}

	// DOCUMENT FUNCTIONALITY

	public Document createDocument(String datagroupName, String datasetName,
			Map<String, String> metaInfo, String content) throws DvException {
		// Checks run in order: the group name must be non-null and match a datagroup, and both
		// failures give code 8; then the dataset name must match a dataset whose category uid is
		// that group's uid, else code 7.
		if (datagroupName == null) {
			throw new DvException(
					HTML_BRIDGE_ERR_WRONG_CONTEXT, getMessageForError(HTML_BRIDGE_ERR_WRONG_CONTEXT));
		}
		Datagroup datagroup = getDatagroupByName(datagroupName);
		if (datagroup == null) {
			throw new DvException(
					HTML_BRIDGE_ERR_WRONG_CONTEXT, getMessageForError(HTML_BRIDGE_ERR_WRONG_CONTEXT));
		}
		Dataset dataset = getDatasetByName(datagroup, datasetName);
		if (dataset == null) {
			throw new DvException(
					HTML_BRIDGE_ERR_WRONG_DATASET, getMessageForError(HTML_BRIDGE_ERR_WRONG_DATASET));
		}

		// Only entry count and content length are logged, never the values.
		Log.d(TAG, "create meta entries: " + (metaInfo == null ? 0 : metaInfo.size()));
		Log.d(TAG, "create content length: " + (content == null ? 0 : content.length()));

		// The client creates a draft card, and the bridge converts it into the returned model.
		Card card = mVaultClient.createDraftDocument(datagroup, dataset, metaInfo,
				content);

		Document model = mVaultBridge.convertToDocument(card);

		return model;
	}

	public void deleteDocument(Document document, boolean fromServer)
			throws DvException {
		// Delegates by the document's id; a null document throws NullPointerException before any
		// lookup.
		this.deleteDocument(document.getId(), fromServer);
	}

	public void deleteDocument(String id, boolean fromServer)
			throws DvException {
		// Uses the lookup that skips integrity validation; an id that resolves to no card makes
		// the whole call a silent no-op.
		Card cardToDelete = getCardByUidOrIdWithoutIntegrityValidation(id);
		if (cardToDelete != null) {
			// fromServer chooses both the permission check and the flag: server deletion checks
			// canBeDeletedFromServer and sets the account flag, local deletion checks
			// canBeDeletedFromWallet and sets the wallet flag.
			if (fromServer) {
				if (!cardToDelete.canBeDeletedFromServer()) {
					throw new DvException(
							HTML_BRIDGE_INVALID_OPERATION, getMessageForError(HTML_BRIDGE_INVALID_OPERATION));
				}
				cardToDelete.setReqDeleteFromAccount(true);
			} else {
				if (!cardToDelete.canBeDeletedFromWallet()) {
					throw new DvException(
							HTML_BRIDGE_INVALID_OPERATION, getMessageForError(HTML_BRIDGE_INVALID_OPERATION));
				}
				cardToDelete.setReqDeleteFromWallet(true);
			}

			// The flag is first saved into the draft, and the card is then moved to the local
			// trash.
			mVaultClient.updateDraftDocument(cardToDelete);
			mVaultClient.moveDocumentToTrashLocally(cardToDelete);
		}
	}

	public List<Document> getDocuments(String datagroupName, String datasetName, String criteriaString)
			throws DvException {
		if (datagroupName == null) {
			throw new DvException(
					HTML_BRIDGE_ERR_WRONG_CONTEXT, getMessageForError(HTML_BRIDGE_ERR_WRONG_CONTEXT));
		}
		Datagroup datagroup = getDatagroupByName(datagroupName);
		if (datagroup == null) {
			throw new DvException(
					HTML_BRIDGE_ERR_WRONG_CONTEXT, getMessageForError(HTML_BRIDGE_ERR_WRONG_CONTEXT));
		}
		Dataset dataset = null;
		// A null dataset name is allowed and means every dataset in the group; a non-null unknown
		// name raises code 7.
		if (datasetName != null) {
			dataset = getDatasetByName(datagroup, datasetName);
			if (dataset == null) {
				throw new DvException(
						HTML_BRIDGE_ERR_WRONG_DATASET, getMessageForError(HTML_BRIDGE_ERR_WRONG_DATASET));
			}
		}


		List<Card> cards = new ArrayList<>();
		List<Card> allCards = mVaultClient.getAllDocuments();
		// Keeps cards whose category uid is the group's uid and, when a dataset was given, whose
		// prototype uid is the dataset's uid.
		for (Card c : allCards) {
			if (datagroup.getUid().equals(c.getCategoryUid())) {
				if (dataset == null) {
					cards.add(c);
				} else if (dataset.getUid().equals(c.getPrototypeUid())) {
					cards.add(c);
				}
			}
		}

		JSONObject json_criteria = null;
		// A null, empty or malformed criteria string throws and leaves json_criteria null, which
		// disables filtering.
		try {
			json_criteria = new JSONObject(criteriaString);
		} catch (Exception ignored) {
		}

		List<Document> list = new ArrayList<>();
		for (Card c : cards) {
			Document cardModel = mVaultBridge.convertToDocument(c);
			list.add(cardModel);
		}
		// Each criteria key narrows the previous result in turn, so keys combine as AND, and an
		// empty list skips filtering.
		if (!list.isEmpty() && json_criteria != null) {
			Iterator<?> iter = json_criteria.keys();
			while (iter.hasNext()) {
				try {
					String key = (String) iter.next();
					Object value = json_criteria.get(key);
					List<Document> filtered = new ArrayList<>();
					// Criteria keys are dot-separated paths into the serialized document
					String[] keyPath = key.split("\\.");
					for (Document cardModel : list) {
						String c_str = mGson.toJson(cardModel);
						JSONObject json_card = new JSONObject(c_str);
						try {
							for (int j = 0; j < keyPath.length; ++j) {
								String keyElement = keyPath[j];
								// A missing path element ends the walk, and the document is left
								// out of the filtered list.
								if (!json_card.has(keyElement)) {
									break;
								}
								Object cardValue = json_card.get(keyElement);
								if (j != (keyPath.length - 1)) {
									if (cardValue instanceof JSONObject) {
										json_card = (JSONObject) cardValue;
									} else if (cardValue instanceof String) {
										json_card = new JSONObject((String) cardValue);
									}
								} else {
									// Tries plain equals first, then compares String and Integer
									// values both ways by parsing the string; a string that does
									// not parse gives no match, and org.json Long or Double values
									// match only through equals.
									if (value.equals(cardValue)) {
										filtered.add(cardModel);
									} else {
										if (cardValue instanceof String && value instanceof String) {
											if (value.equals((String)cardValue)) {
												filtered.add(cardModel);
											}
										} else if (cardValue instanceof Integer && value instanceof Integer) {
											if (((Integer)value).compareTo((Integer)cardValue) == 0) {
												filtered.add(cardModel);
											}
										} else if (cardValue instanceof String && value instanceof Integer) {
											try {
												if (((Integer)value).compareTo(Integer.valueOf((String)cardValue)) == 0) {
													filtered.add(cardModel);
												}
											} catch (NumberFormatException nfe) { }
										} else if (cardValue instanceof Integer && value instanceof String) {
											try {
												if (((Integer)cardValue).compareTo(Integer.valueOf((String)value)) == 0) {
													filtered.add(cardModel);
												}
											} catch (NumberFormatException nfe) { }
										}
									}
								}
							}
						} catch (Exception ignored) {
						}
					}
					// Reached only if the key was handled without an exception; otherwise the
					// previous list stays in force for that key.
					list = filtered;
				} catch (Exception ignored) {
				}
			}
		}
		return list;
	}

	public Document updateDocument(Document document) throws DvException {
		Map<String, String> metaInfo = document.getMetainfo();
		String content = document.getContent();

		// Uses the integrity-validated lookup, then replaces the card's metainfo and content with
		// the model's values.
		Card card = getCardByUidOrId(document.getId());
		if (card != null) {
			if (!card.canBeUpdated()) {
				throw new DvException(
						HTML_BRIDGE_INVALID_OPERATION, getMessageForError(HTML_BRIDGE_INVALID_OPERATION));
			}
			card.setMetaInfo(metaInfo);
			mVaultClient.updateCardContent(card, content);
		}

		mVaultClient.updateDraftDocument(card);

		// Returns the caller's model unchanged rather than converting the saved card again.
		return document;
	}

	@Deprecated
	public Document updateDocumentsMetaInfo(String id, Map<String, String> metaInfo)
			throws DvException {
		// Returns null when no card matches the id; otherwise only the metainfo is replaced and
		// saved.
		Document documentModel = null;
		Card card = getCardByUidOrId(id);
		if (card != null) {
			if (!card.canBeUpdated()) {
				throw new DvException(
						HTML_BRIDGE_INVALID_OPERATION, getMessageForError(HTML_BRIDGE_INVALID_OPERATION));
			}
			card.setMetaInfo(metaInfo);
			
			mVaultClient.updateDraftDocument(card);

			documentModel = mVaultBridge.convertToDocument(card);
		}
		return documentModel;
	}

	public Document updateDocumentsContent(String id, String content)
			throws DvException {
		// Returns null when no card matches; otherwise the content is replaced, the draft is saved
		// and the card is converted again.
		Document documentModel = null;
		Card card = getCardByUidOrId(id);

		if (card != null) {
			if (!card.canBeUpdated()) {
				throw new DvException(HTML_BRIDGE_INVALID_OPERATION,
						getMessageForError(HTML_BRIDGE_INVALID_OPERATION));
			}
			mVaultClient.updateCardContent(card, content);

			mVaultClient.updateDraftDocument(card);

			documentModel = mVaultBridge.convertToDocument(card);
		}
		return documentModel;
	}

	public String getDocumentDataset(Document document) {
		return document.getDataset();
	}

	// RESOURCE FUNCTIONALITY

	public Resource createResource(String name, String dataURL) throws DvException {
		Resource resourceModel = null;
		// Returns null without uploading when either argument is null or the data URL has no
		// comma.
		if ((name == null) || (dataURL == null)) {
			return resourceModel;
		}

		// Splits at the first comma, so "data:text/plain;base64,<payload>" gives the prefix
		// "data:text/plain;base64" and the payload after the comma.
		int commaPos = dataURL.indexOf(',');
		if (commaPos < 0) {
			return resourceModel;
		}
		String prefix =  dataURL.substring(0, commaPos);
		String data = dataURL.substring(commaPos + 1);
		byte[] decodedData = null;
		// A prefix ending in "base64" selects Base64 decoding; any other payload is
		// percent-decoded and then encoded with the platform default charset.
		if (prefix.endsWith("base64")) {
			decodedData = Base64.decode(data, Base64.DEFAULT);
		} else {
			decodedData = Uri.decode(data).getBytes();
		}
		String mimeType = null;
		// The MIME type is taken between ':' and ';' with '/' turned into '-', so the example
		// above gives "text-plain"; "data:text/plain,abc" has no ';' and falls back to the
		// octet-stream default in the same hyphenated form.
		if (prefix.indexOf(';') > 0) {
			mimeType = prefix.substring(prefix.indexOf(':') + 1, prefix.indexOf(';')).replace('/', '-');
		}
		if ((mimeType == null) || ("".equals(mimeType))) {
			mimeType = "application/octet-stream".replace('/', '-');
		}
		// A DvException from the upload propagates to the caller, and no model is built.
		com.ralrador.android.client.model.Resource r =
				mVaultClient.uploadResourceAndSaveToFile(name, mimeType, decodedData);

		resourceModel = new Resource();
		resourceModel.setId(r.getId());
		resourceModel.setMimeType(r.getMimeType());
		resourceModel.setName(r.getName());

		return resourceModel;
	}

	public Resource addResource(String name, byte[] data, String type, String cardUid) {
		Resource resourceModel = null;
		if ((name == null) || (data == null)) {
			return resourceModel;
		}
		// A missing type defaults to the octet-stream type in the hyphenated form used by
		// createResource.
		if (type == null) {
			type = "application/octet-stream".replace('/', '-');
		}
		try {
			com.ralrador.android.client.model.Resource r =
					mVaultClient.createResourceAndSaveToFile(name, type, data);

			resourceModel = new Resource();
			resourceModel.setId(r.getId());
			resourceModel.setMimeType(r.getMimeType());
			resourceModel.setName(r.getName());
			resourceModel.setSHA2(r.getSHA2());

			// The resource is attached only when cardUid resolves to a card; a null or unknown uid
			// leaves the resource stored but unattached.
			Card card = getCardByUidOrId(cardUid);
			if (card != null) {
				Document documentModel = mVaultBridge.convertToDocument(card);
				addResourceToDocument(resourceModel, documentModel);
			}
		} catch (DvException e) {
			e.printStackTrace();
		}

		return resourceModel;
	}

	private void addResourceToDocument(Resource resource, Document document) 
			throws DvException {
		// Resource ids are kept in the "_rsc" metainfo entry as a comma-separated list: "r1"
		// followed by "r2" becomes "r1,r2".
		final String RSC_META_KEY = "_rsc";
		// The document's metainfo map and resource list must be non-null, otherwise this throws
		// NullPointerException.
		Map<String, String> metainfo = document.getMetainfo();
		String rscString = metainfo.get(RSC_META_KEY);
		if (rscString != null) {
			rscString = rscString + "," + resource.getId();
		} else {
			rscString = resource.getId();
		}
		metainfo.put(RSC_META_KEY, rscString);
		document.setMetainfo(metainfo);

		List<Resource> resources = document.getResources();
		resources.add(resource);
		document.setResources(resources);

		// Saves through updateDocument, which finds the card again by the document's id and writes
		// both metainfo and content.
		updateDocument(document);
	}

	public Resource getResourceById(String id) {
		Map<String, com.ralrador.android.client.model.Resource> map = null;
		try {
			// A failure to read the map is treated as an empty map, so the result is null.
			map = mVaultClient.getResourcesMap();
		} catch (DvException e) {
			map = new HashMap<>();
		}
		com.ralrador.android.client.model.Resource r = map.get(id);
		if (r == null) {
			return null;
		}
		return mVaultBridge.convertToResource(r);
	}

	public byte[] getResourceDataById(String id) {
		Map<String, com.ralrador.android.client.model.Resource> map = null;
		try {
			map = mVaultClient.getResourcesMap();
		} catch (DvException e) {
			map = new HashMap<>();
		}
		com.ralrador.android.client.model.Resource r = map.get(id);
		byte[] data = null;
		// Returns null for an unknown id, and also when reading the bytes throws IOException.
		if (r == null) {
			return data;
		}
		try {
			data = r.getBytes();
		} catch (IOException e) {
		}
		return data;
	}

	public Resource getResourceByName(String name) {
		Resource resourceModel = null;
		List<com.ralrador.android.client.model.Resource> list = null;
		try {
			list = mVaultClient.getResources();
		} catch (DvException e) {
			list = new ArrayList<>();
		}
		// A linear scan returns the first resource with exactly this name, or null when none
		// matches or the list cannot be read.
		for (com.ralrador.android.client.model.Resource r : list) {
			if (r.getName().equals(name)) {
				resourceModel = mVaultBridge.convertToResource(r);
				break;
			}
		}

		return resourceModel;
	}

	// LOCAL NOTIFICATIONS FUNCTIONALITY

	@SuppressLint("SimpleDateFormat") 
	public List<LocalNotification> getLocalNotifications() {
		VaultScheduleManager schedulesManager = new VaultScheduleManager(mContext);
		List<LocalNotification> list = new ArrayList<>();

		long current_time = System.currentTimeMillis();
		for (Schedule s : schedulesManager.getAllSchedules()) {
			// schedule type 5 marks local notifications
			if (s.getType() == 5) {
				// Only schedules of the notification type whose time is still in the future are
				// returned.
				if (s.getTime() > current_time) {
					LocalNotification lnModel = new LocalNotification();
					// Dates use the same pattern as scheduleLocalNotification and
					// cancelLocalNotification in the default time zone, so a returned date can be
					// passed back to cancel.
					SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					String stringDate = dt.format(new Date(s.getTime()));
					lnModel.setDate(stringDate);
					lnModel.setText(s.getDescription());
					// The action is always empty, because the action name passed to
					// scheduleLocalNotification is not stored.
					lnModel.setAction("");
					if (!s.getOptions().equals("")) {
						String[] options = s.getOptions().split(SCHEDULE_OPTIONS_JS_DELIMITER);
						if (options.length == 2) {
							lnModel.setCallbackFunctionName(options[0]);
							lnModel.setCallbackParameter(options[1]);
						}
					}

					list.add(lnModel);
				}
			}
		}

		return list;
	}

	@SuppressLint("SimpleDateFormat") 
	public void scheduleLocalNotification(
			String stringDate, String text, String actionName, 
			String callbackFunctionName, String callbackParameter) throws ParseException {
		Schedule s = new Schedule();
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// A date that does not parse throws ParseException before anything is stored.
		s.setTime(dt.parse(stringDate).getTime());
		s.setType(5);
		s.setDescription(text);
		// Options are set only for a non-empty callback name; a null parameter is joined as the
		// text "null".
		if ((callbackFunctionName != null) && (!callbackFunctionName.equals(""))) {
			s.setOptions(callbackFunctionName + SCHEDULE_OPTIONS_JS_DELIMITER + callbackParameter);
		}
		VaultScheduleManager schedulesManager = new VaultScheduleManager(mContext);
		schedulesManager.addSchedule(s);
	}

	@SuppressLint("SimpleDateFormat") 
	public void cancelLocalNotification(String stringDate, String text) throws ParseException {
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// The string is parsed with second precision, so only a schedule whose millisecond time
		// equals that value can match.
		long time = dt.parse(stringDate).getTime();
		VaultScheduleManager schedulesManager = new VaultScheduleManager(mContext);
		for (Schedule s : schedulesManager.getAllSchedules()) {
			if (s.getType() == 5) {
				// Removes only the first schedule of the notification type with exactly this text
				// and time.
				if (s.getDescription().equals(text)) {
					if (s.getTime() == time) {
						schedulesManager.removeSchedule(s);
						break;
					}
				}
			}
		}
	}

	// APPLICATION CONFIGURATION

	public void setProvisionURL(String provisionUrl, String syncUrl) {
		GlobalHelper.setUrls(null, provisionUrl, syncUrl);
	}

	public boolean activateWithActivationCode(String activationCode, String password) throws DvException {
		return mVaultClient.provisionToken(activationCode, password);
	}

	// TOKEN FUNCTIONALITY

	public void changePIN(String currentPIN, String newPIN) throws DvException {
		mVaultClient.changePassword(currentPIN, newPIN);
	}

	public String generateOTP() throws DvException {
		// The OTP is generated for the client's current token id, and failures from either call
		// propagate.
		return mVaultClient.generateOtp(mVaultClient.getTokenId());
	}


	public List<String> getApplicationConfigurations() {
		List<String> appList = new ArrayList<>();
		try {
			Map<String, Dataset> allDatasetsMap = mVaultClient.getAllDatasetsMap();

			// Collects the names of the parent groups of application datasets and skips datasets
			// whose group is not found.
			for (Dataset dataset : allDatasetsMap.values()) {
				// info type 11 marks application datasets
				if (dataset.getInfoType() == 11) {
					Datagroup datagroup = mVaultClient.getDatagroupByUID(dataset.getCategoryUid());
					if (datagroup != null) appList.add(datagroup.getName());
				}
			}
		} catch (DvException e) {
		}

		return appList;
	}

	public String getApplicationVersion() {
		PackageInfo pInfo;
		String version;
		try {
			pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Falls back to "Unknown" when the package lookup fails.
			version = "Unknown";
		}

		return version;
	}

	public String getTokenId() {
		String id = "";
		try {
			id = mVaultClient.getTokenId();
		} catch (DvException e) {
		}
		return id;
	}

	public User getUser() {
		com.ralrador.android.client.model.User userData = null;
		try {
			// If the lookup fails, null user data is passed to the bridge.
			userData = mVaultClient.getAllUserMap().get(mUserUid);
		} catch (DvException e) {
		}

		User uModel = mVaultBridge.convertToUser(userData);


		return uModel;
	}

	public void setStorage(String key, String value) throws DvException {
		// The value is stored as bytes in the platform default charset (UTF-8 on Android), which
		// getStorage decodes as UTF-8; a null value throws NullPointerException.
		mVaultClient.setCustomerData(key, value.getBytes());
	}

	public String getStorage(String key) {
		String result = null;
		// Any failure, including a null result for a missing key, is printed and gives null.
		try {
			byte[] data = mVaultClient.getCustomerData(key);
			result = new String(data, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DvException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public void removeStorage(String key) throws DvException {
		mVaultClient.removeCustomerData(key);
	}

	public void synchronize() throws OutOfMemoryError, DvException {
		Log.d(TAG, "synchronize");
		// Draft cards are handled before the server sync runs, with app info and locale passed to
		// the sync.
		CardHelper.handleDraftCards(mVaultClient, mContext, mConfiguration);
		mVaultClient.syncWithServer(AppInfoHelper.getAppInfo(mContext), GlobalHelper.getLocale(), null);
	}

	public void synchronizeToken() throws DvException {
		SecurityHelper.syncToken(mVaultClient, mConfiguration);
	}

	@SuppressLint("SimpleDateFormat") 
	public String getLastSyncDate() {
		long date = 0;
		try {
			// When the read fails the value stays 0, which formats as the epoch in the local time
			// zone.
			date = mVaultClient.getLastUpdate();
		} catch (DvException e) {
		}
		String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		String last_update = sdf.format(date);


		return last_update;
	}

	public String getFileContents(String fileName) {
		String result = null;
		Map<String, Dataset> allDatasetsMap;
		try {
			allDatasetsMap = mVaultClient.getAllDatasetsMap();
		} catch (DvException e) {
			return result;
		}
		// Searches only application datasets and returns the default value of the first element
		// whose name matches case-insensitively; map iteration order decides which match wins, and
		// the result is null when nothing matches or the map cannot be read.
		for (Dataset dataset : allDatasetsMap.values()) {
			if (dataset.getInfoType() == 11) {
				List<DatasetElement> elements = dataset.getElements();
				for (DatasetElement element : elements) {
					if (element.getName().equalsIgnoreCase(fileName)) {
						result = element.getDefaultValue();
						break;
					}
				}
				if (result != null) {
					break;
				}
			}
		}

		return result;		
	}

	// INTERNALS

	public Datagroup getDatagroupByName(String name) {
		Map<String, Datagroup> allDatagroupsMap = null;
		try {
			allDatagroupsMap = mVaultClient.getAllDatagroupsMap();
		} catch (DvException e) {
			return null;
		}
		Datagroup datagroupResult = null;

		// Names are compared exactly and case-sensitively; the first match in map iteration order
		// wins, and a read failure gives null.
		for (Datagroup datagroup : allDatagroupsMap.values()) {
			if (datagroup.getName().equals(name)) {
				datagroupResult = datagroup;
				break;
			}
		}
		return datagroupResult;
	}

	public Dataset getDatasetByName(Datagroup parentDatagroup, String datasetName) {
		Dataset datasetResult = null;
		Map<String, Dataset> allDatasetsMap = null;
		try {
			allDatasetsMap = mVaultClient.getAllDatasetsMap();
		} catch (DvException e) {
			return datasetResult;
		}

		for (Dataset dataset : allDatasetsMap.values()) {
			// Matching on both name and parent uid keeps datasets with the same name in different
			// groups apart.
			if ((dataset.getName().equals(datasetName)) && 
					(dataset.getCategoryUid().equals(parentDatagroup.getUid()))) {
				datasetResult = dataset;
				break;
			}
		}

		return datasetResult;
	}
	
	public List<String> getAllowedURIsList() {
		List<String> allowedURIs = null;
		Map<String, Dataset> allDatasetsMap = null;
		try {
			allDatasetsMap = mVaultClient.getAllDatasetsMap();
		} catch (DvException e) {
			// Returns null only when the dataset map cannot be read; otherwise the list exists
			// even if it is empty.
			return allowedURIs;
		}
		allowedURIs = new ArrayList<>();
		for (Dataset dataset : allDatasetsMap.values()) {
			// Each dataset's semicolon-separated metainfo may hold a "_config" JSON such as
			// {"_URIList":[{"string":"x"}]}, which contributes "x".
			Map<?, ?> map = 
					GlobalHelper.getMapFromSemicolonSeparatedMetaInfo(dataset.getMetaInfo());
			String config = (String) map.get("_config");
			if (config != null) {
				try {
					JSONObject jsonConfig = new JSONObject(config);

					JSONArray uriArr = jsonConfig.getJSONArray("_URIList");
					int count = uriArr.length();
					for (int i = 0; i < count; ++i) {
						JSONObject jo = (JSONObject)uriArr.get(i);
						String uri = jo.getString("string");
						allowedURIs.add(uri);
					}
				} catch (JSONException e) {
				}
			}
		}
		return allowedURIs;
	}

	public String getResourceURL(String uuid) {
		// The uuid is concatenated without escaping.
		return "/user/" + uuid;
	}
	
	private String getMessageForError(int errorCode) {
		String errorMessage = null;
		// An unknown code gives a null message.
		switch (errorCode) {
			case HTML_BRIDGE_WRONG_DOCUMENT_SPECIFIED: {
				errorMessage = "wrong document specified";
			} break;
			case HTML_BRIDGE_INVALID_OPERATION: {
				errorMessage = "Invalid operation";
			} break;
			case HTML_BRIDGE_ERR_WRONG_CONTEXT: {
				errorMessage = "wrong dataset specified";
			} break;
			case HTML_BRIDGE_ERR_WRONG_DATASET: {
				errorMessage = "wrong dataset specified";
			} break;
		}
		return errorMessage;
	}
	
	private Card getCardByUidOrId(String id) throws DvException {
		// Id lookup with integrity validation, used by every update path.
		return getCardByUidOrId(id, true);
	}
	
	private Card getCardByUidOrIdWithoutIntegrityValidation(String id) throws DvException {
		// Id lookup without integrity validation, used only by deleteDocument.
		return getCardByUidOrId(id, false);		
	}
	
	private Card getCardByUidOrId(String id, boolean withIntegrityValidation) throws DvException {
		Card card = null;
		// A null id gives null without touching the client.
		if (id == null) {
			return card;
		}		
		// Draft and stored card uids start with "DRAFT" or "C"; anything else is an id inside the card data
		if (id.startsWith("DRAFT") || id.startsWith("C")) {
			card = getDraftOrCCard(id, withIntegrityValidation);			
		} else {
			card = getCardByJSONContent(id, withIntegrityValidation);			
		}
		
		return card;
	} 
	
	private Card getDraftOrCCard(String id, boolean withIntegrityValidation) throws DvException {
		Card card;
		// The flag picks between the client's integrity-checked fetch and its unchecked fetch.
		if (withIntegrityValidation) {
			card = mVaultClient.getDocument(id);				
		} else {
			card = mVaultClient.getDocumentWithoutIntegrityCheck(id);							
		}
		return card;
	}
	
	/**
	 * Scans every card's elements named "data" case-insensitively and compares the JSON "id"
	 * field, so id "42" matches both {"id":"42"} and {"id":42}.
	 */
	private Card getCardByJSONContent(String id, boolean withIntegrityValidation) throws DvException {
		Card resultCard = null;
		List<Card> cards; 
		if (withIntegrityValidation) {
			cards = mVaultClient.getAllDocuments();			
		} else {
			cards = mVaultClient.getAllDocumentsWithoutIntegrityCheck();						
		}
		for (Card c : cards) {
			List<CardElement> elements = c.getAllElements();
			for (CardElement e : elements) {
				if (e.getName().equalsIgnoreCase("data")) {
					try {
						JSONObject json = new JSONObject(e.getValue());
						Object jsonId = json.get("id");
						if (jsonId != null) {
							if ((jsonId instanceof String) && ((String)jsonId).equals(id)) {
								resultCard = c;
								// The break leaves only the element loop, so scanning continues
								// over later cards and a later matching card replaces an earlier
								// one.
								break;
							} else if ((jsonId instanceof Integer) && (((Integer)jsonId).compareTo(Integer.valueOf(id)) == 0)) {
								resultCard = c;
								break;
							}
						}
					} catch (Exception ex) { }
				}
			}
		}
		
		return resultCard;
	}
}
