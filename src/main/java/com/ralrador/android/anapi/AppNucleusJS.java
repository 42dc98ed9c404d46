package com.ralrador.android.anapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.ralrador.android.anapi.model.Document;
import com.ralrador.android.anapi.model.JSError;
import com.ralrador.android.anapi.model.JSResponse;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.VaultClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class AppNucleusJS {

	 private static final String TAG = "AppNucleusJS";

    public static final String SCHEDULE_OPTIONS_JS_DELIMITER = "SCHEDULE_OPTIONS_JS_DELIMITER";

    private static final int HTML_BRIDGE_WRONG_DOCUMENT_SPECIFIED = 1;
    private static final int HTML_BRIDGE_ERR_WRONG_DATASET = 7;
    private static final int HTML_BRIDGE_ERR_WRONG_CONTEXT = 8;


    private VaultClientWrapper mVaultClientWrapper;
    private Context mContext;
    private Gson mGson;
    private AppNucleusJSDelegate mDelegate;

    public AppNucleusJS(Context pContext, AppNucleusJSDelegate delegate) {
        mVaultClientWrapper = new VaultClientWrapper(pContext);
        mGson = new Gson();
        mContext = pContext;
        mDelegate = delegate;
    }

    /**
     * Retrieve a list of documents matching the given criteria.
     *
     * @param datagroupName  The name of the data group.
     * @param datasetName    The name of the data set.
     * @param criteriaString The search criteria.
     * @return The JSON response containing the documents found.
     */
    @JavascriptInterface
    public String getDocuments(String datagroupName, String datasetName, String criteriaString) {
        String json = null;
        try {
            json = getResponse(mVaultClientWrapper.getDocuments(datagroupName, datasetName, criteriaString));
        } catch (DvException e) {
            json = getError(e);
        }

        return json;
    }

    @JavascriptInterface
    public String getUser() {
        return getResponse(mVaultClientWrapper.getUser());
    }

    /**
     * Create a Document that holds meta information and data.
     *
     * @param datagroupName The name of the data group.
     * @param datasetName   The name of the data set.
     * @param metaInfo      The meta information linked to the Document's data.
     * @param data          The data that belongs to a Document.
     * @return The JSON conversion of the created Document.
     */
    @JavascriptInterface
    public String createDocument(String datagroupName, String datasetName, String metaInfo, String data) {
        Map<String, String> metaInfoMap = GlobalHelper.getMapFromMetaInfo(metaInfo);
        String json = null;
        Log.d(TAG, "create meta length: " + (metaInfo == null ? 0 : metaInfo.length()));
        Log.d(TAG, "create content length: " + (data == null ? 0 : data.length()));


        try {
            Document doc = mVaultClientWrapper.createDocument(datagroupName, datasetName,
                    metaInfoMap, data);
            json = getResponse(doc);
        } catch (DvException e) {
            json = getError(e);
        }
        return json;
    }

    /**
     * Update the specified data content of the document.
     *
     * @param uidOrId Document unique identifier or document id
     * @param data The content that needs to be saved.
     * @return the JSON form of the updated document
     */
    @JavascriptInterface
    public String updateDocumentsContent(String uidOrId, String data) {
        String json = getResponse(null);
        Log.d(TAG, "update content length: " + (data == null ? 0 : data.length()));
        try {
            json = getResponse(mVaultClientWrapper.updateDocumentsContent(uidOrId, data));
        } catch (DvException e) {
            json = getError(e);
        }
        return json;
    }

    /**
     * Update the specified meta information of the document.
     *
     * @param uidOrId Document unique identifier or document id.
     * @param metaInfo The meta data that needs to be updated.
     * @return the JSON form of the updated document
     */
    @JavascriptInterface
    public String updateDocumentsMetaInfo(String uidOrId, String metaInfo) {
        String json = getResponse(null);
        Map<String, String> metaInfoMap = GlobalHelper.getMapFromMetaInfo(metaInfo);
        Log.d(TAG, "update metainfo entries: " + (metaInfoMap == null ? 0 : metaInfoMap.size()));
        try {
            json = getResponse(mVaultClientWrapper.updateDocumentsMetaInfo(uidOrId, metaInfoMap));
        } catch (DvException e) {
            json = getError(e);
        }
        return json;
    }

    /**
     * Deletes a document with possible parameters to remove it from the server.
     *
     * @param uidOrId        Document unique identifier or document id
     * @param removeFromServer non-zero if the document needs to be deleted from the server as well.
     */
    @JavascriptInterface
    public String deleteDocument(String uidOrId, int removeFromServer) {
        String json = getResponse(null);
        try {
            mVaultClientWrapper.deleteDocument(uidOrId, removeFromServer == 0 ? false : true);
        } catch (DvException e) {
            json = getError(e);
        }
        return json;
    }

    /**
     * Get application configurations data defined at vault
     *
     * @return Pattern: JSON string containing application configurations data
     */
    @JavascriptInterface
    public String getApplicationConfigurations() {

        return getResponse(mVaultClientWrapper.getApplicationConfigurations());

    }

    /**
     * Get contents for the file name
     *
     * @param fileName file name to get contents for
     * @return Pattern: JSON object containing the file contents as value to property data
     */
    @JavascriptInterface
    public String getFileContents(String fileName) {
        return getResponse(mVaultClientWrapper.getFileContents(fileName));
    }

    /**
     * Synchronizes the vault and notifies the delegate.
     *
     * @return Pattern: JSON string representing failure if thrown DvException. A response without data if operation succeeded
     */
    @JavascriptInterface
    public String synchronize() {
        String json = getResponse(null);
        try {
            mVaultClientWrapper.synchronize();
        } catch (DvException e) {
            json = getError(e);
        } catch(OutOfMemoryError error) {
            // reported as a failure, the delegate is notified anyway
            json = getError(new Exception(error.getMessage()));
        }
        mDelegate.synchronizeMethodCalled(this);
        return json;
    }

    /**
     * Get last vault synchronization date
     *
     * @return A string corresponding to last synchronization date
     */
    @JavascriptInterface
    public String getLastSyncDate() {
        return getResponse(mVaultClientWrapper.getLastSyncDate());
    }

    /**
     * Change the current PIN with the new one
     *
     * @param currentPin The pin that is currently set.
     * @param newPin     The requested new pin.
     */
    @JavascriptInterface
    public String changePIN(String currentPin, String newPin) {
        String json = getResponse(null);
        try {
            mVaultClientWrapper.changePIN(currentPin, newPin);
            json = getResponse(null);
        } catch (DvException e) {
            json = getError(e);
        }
        return json;
    }

    /**
     * Store arbitrary data for the HTML application
     *
     * @param key
     * @param value
     */
    @JavascriptInterface
    public String storageSet(String key, String value) {
        String json = getResponse(null);
        try {
            mVaultClientWrapper.setStorage(key, value);
            json = getResponse(null);
        } catch (DvException e) {
            json = getError(e);
        }
        return json;
    }

    /**
     * Retrieve arbitrary data from the storage for the HTML application
     *
     * @param key
     */
    @JavascriptInterface
    public String storageGet(String key) {
        return getResponse(mVaultClientWrapper.getStorage(key));
    }

    /**
     * Remove any arbitrary data from the storage for the HTML application
     *
     * @param key
     */
    @JavascriptInterface
    public String storageRemove(String key) {
        String json = getResponse(null);
        try {
            mVaultClientWrapper.removeStorage(key);
            json = getResponse(null);
        } catch (DvException e) {
            json = getError(e);
        }
        return json;
    }

    /**
     * Get application version defined at vault
     *
     * @return A String corresponding to application version
     */
    @JavascriptInterface
    public String getApplicationVersion() {
        return getResponse(mVaultClientWrapper.getApplicationVersion());
    }

    /**
     * Get the user token ID.
     *
     * @return The user token ID.
     */
    @JavascriptInterface
    public String getTokenId() {
        return getResponse(mVaultClientWrapper.getTokenId());
    }

    /**
     * Refresh the user token ID.
     *
     * @return Pattern: JSON string representing failure if thrown DvException. A response without data if operation succeeded
     */
    @JavascriptInterface
    public String synchronizeToken() {
        String json = getResponse(null);
        try {
            mVaultClientWrapper.synchronizeToken();
        } catch (DvException e) {
            json = getError(e);
        }
        return json;
    }

    /**
     * Generate a one-time password.
     *
     * @return The generated OTP
     */
    @JavascriptInterface
    public String generateOTP() {
        String json = getResponse(null);
        try {
            String result = mVaultClientWrapper.generateOTP();
            json = getResponse(result);
        } catch (DvException e) {
            json = getError(e);
        }
        return json;
    }

    /**
     * Returns server provisioning URL, synchronization URL and subscription page URL.
     *
     * @return Pattern: JSON string containing server URLs
     */
    @JavascriptInterface
    public String getServerURLs() {

        // load provisioning and synchronization server URLs
        VaultClient client = VaultClient.getSingleton(mContext);
        Map<String, String> urls = new HashMap<String, String>();
        urls.put("provisioningURL", client.loadProvURL());
        urls.put("synchronizationURL", client.loadSyncURL());

        // build the subscriptions page URL
        try {
            URL syncServer = new URL(client.loadSyncURL());
            String encodedTokenId = URLEncoder.encode(mVaultClientWrapper.getTokenId());
            String encodedOTP = URLEncoder.encode(mVaultClientWrapper.generateOTP());
            String subscriptionsPageURL = syncServer.getProtocol() + "://" + syncServer.getHost() + "/int/start?tokenId=" + encodedTokenId + "&otp=" + encodedOTP;
            urls.put("subscriptionsPageURL", subscriptionsPageURL);
        } catch (MalformedURLException e) {
            return getError(e);
        } catch (DvException e) {
            return getError(e);
        }
        return getResponse(urls);
    }

    /**
     * Get list of local notifications scheduled by an application
     *
     * @return JSON string containing the local notifications
     */
    @SuppressLint("SimpleDateFormat")
    @JavascriptInterface
    public String getLocalNotifications() {

        return getResponse(mVaultClientWrapper.getLocalNotifications());
    }

    /**
     * Schedule a local notification.
     *
     * @param date             The fire date
     * @param title            Notification text
     * @param optionsJS        The notification action
     * @param callbackFunction The name of the callback function
     * @param callbackParams   The parameter passed to the callback function
     */
    @SuppressLint("SimpleDateFormat")
    @JavascriptInterface
    public String scheduleLocalNotification(String date, String title, String optionsJS, String callbackFunction, String callbackParams) {
        String json = null;
        try {
            mVaultClientWrapper.scheduleLocalNotification(date, title, optionsJS, callbackFunction, callbackParams);
            json = getResponse(null);
        } catch (ParseException e) {
            json = getError(e);
        }
        return json;
    }

    /**
     * Cancels local notification
     *
     * @param date  notification fire date
     * @param title notification text
     * @return JSON string representing failure if the date can't be parsed, a response without data otherwise
     */
    @SuppressLint("SimpleDateFormat")
    @JavascriptInterface
    public String cancelLocalNotification(String date, String title) {
        String json = null;
        try {
            mVaultClientWrapper.cancelLocalNotification(date, title);
            json = getResponse(null);
        } catch (ParseException e) {
            json = getError(e);
        }
        return json;
    }

    /**
     * Creates a resource.
     *
     * @param name The resource name.
     * @param data The resource data.
     * @return Pattern: A JSON string containing the created resource.
     */
    @JavascriptInterface
    public String createResource(String name, String data) {

        String resourceName;
        try {
            resourceName = getResponse(mVaultClientWrapper.createResource(name, data));
            Log.d(TAG, "Resource: " + resourceName);
        } catch (DvException e) {
            resourceName = getError(e);
        }
        return resourceName;
    }


    @JavascriptInterface
    public String addResource(String filename, byte [] resourceData, String mimeType, String documentId) {
        String resourceName = getResponse(mVaultClientWrapper.addResource(filename, resourceData, mimeType, documentId));
        Log.d(TAG, "Resource: " + resourceName);
        return resourceName;
    }

    /**
     * Get a resource URL.
     *
     * @param id The id of a resource.
     * @return Pattern: The resource data URL.
     */
    @JavascriptInterface
    public String getResourceURL(String id) {
        return getResponse(mVaultClientWrapper.getResourceURL(id));
    }

    /**
     * Method to get error message corresponding to an error token.
     *
     * @param errorCode Error code.
     * @return Error message.
     */
    private String getMessageForError(int errorCode) {
        String errorMessage = null;

        switch (errorCode) {
            case HTML_BRIDGE_WRONG_DOCUMENT_SPECIFIED:
                errorMessage = "wrong document specified";
                break;
            case HTML_BRIDGE_ERR_WRONG_DATASET:
                errorMessage = "wrong dataset specified";
                break;
            case HTML_BRIDGE_ERR_WRONG_CONTEXT:
                errorMessage = "wrong dataset specified";
                break;
        }

        return errorMessage;
    }

    /**
     * Method to get error object for error code.
     *
     * @param errorCode Error code.
     * @return Error object.
     */
    private String getError(int errorCode) {
        String message = getMessageForError(errorCode);
        DvException error = new DvException(errorCode, message);
        return getError(error);
    }

    /**
     * Method to get error object for exception.
     *
     * @param exception Exception.
     * @return Error object.
     */
    private String getError(DvException exception) {

        int errorCode = exception.getErrorCode();
        String message = exception.getMessage();
        JSResponse error = new JSResponse(new JSError(errorCode, message), null);

        return mGson.toJson(error);
    }

    /**
     * Method to get error object for exception.
     *
     * @param exception Exception.
     * @return Error object.
     */
    private String getError(Exception exception) {

        int errorCode = 0;
        String message = exception.getMessage();
        JSResponse error = new JSResponse(new JSError(errorCode, message), null);

        return mGson.toJson(error);
    }

    /**
     * Method to get response body for data object.
     *
     * @param data Data object to be included in the HTML Bridge protocol response.
     * @return Data object.
     */
    private String getResponse(Object data) {
        JSResponse response = new JSResponse(null, data);
        String message = mGson.toJson(response);

        return message;
    }

}
