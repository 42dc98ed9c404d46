package com.ralrador.android.sdk;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;
import com.ralrador.android.client.AppInfoHelper;
import com.ralrador.android.client.C2DMBaseService;
import com.ralrador.android.client.Configuration;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.RegistrationWorkflow;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.VaultScheduleManager;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.datastorage.StorageController;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.CloudConfiguration;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.PushInfo;
import com.ralrador.android.client.model.TokenStoreStatus;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the SDK. It is a facade over the vault client
 * used by the integrating application.
 */
public class AppNucleus {

    /**
     * Tag for logger.
     */
    private static final String TAG = "AppNucleusNative";

    /**
     * Vault client that every operation delegates to; the same singleton is also given to
     * GlobalHelper.
     */
    private VaultClient mVaultClient;

    /**
     * Holder for share reference AppNucleus singleton instance.
     */
    private static volatile AppNucleus uniqueInstance;

    /**
     * Converts vault Card, Resource and User models into the SDK's models.
     */
    private VaultClientBridge mVaultBridge;

    /**
     * Application context.
     */
    private Context mContext;

    private Logger mLogger;

    /**
     * The app configuration provider.
     */
    private final Configuration mConfiguration;

    /**
     * Helper to map errors to exceptions.
     */
    private final ErrorHelper mErrorHelper;

    /**
     * Gson object.
     */
    private Gson mGson;
    
    /**
     * Private constructor that is called only through getInstance.
     */
    private AppNucleus(final Context pContext) {
        this.setupGlobalHelper(pContext);
        this.mVaultClient = VaultClient.getSingleton(pContext);

        this.mContext = pContext;
        this.mGson = new Gson();
        this.mVaultBridge = new VaultClientBridge(this.mVaultClient);
        this.mLogger = new Logger(this);
        this.mConfiguration = Configuration.getInstance(pContext);
        this.mErrorHelper = new ErrorHelper();
    }

    /**
     * Fill up the GlobalHelper class.
     * @param pContext Context
     */
    private void setupGlobalHelper(final Context pContext) {
        GlobalHelper.setVaultClient(VaultClient.getSingleton(pContext));
    }

    /**
     * Returns the single and only instance of AppNucleus.
     * A non-null context replaces the one held by the instance.
     */
    public static AppNucleus getInstance(final Context pContext) {
        // Double-checked locking
        if (uniqueInstance == null) {
            // Double-checked locking; correct only because uniqueInstance is volatile.
            synchronized(AppNucleus.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new AppNucleus(pContext);
                }
            }
        }
        // Every call with a non-null context replaces the held context, even after creation. The
        // vault client is refreshed too, so both use the same context.
        if (pContext != null) {
            uniqueInstance.mContext = pContext;
            uniqueInstance.mVaultClient.refreshContext(pContext);
        }

        return uniqueInstance;
    }

    /**
     * Create a new context.
     * @param dataGroup .
     * @return Context object
     */
    public AppNucleusContext createContext(final String dataGroup) {
        // The group name is not checked here; it is resolved only when the context is used.
        return new AppNucleusContext(dataGroup);
    }

    /**
     * Creates a new draft document in the given context and dataset.
     * The dataset is not verified to be part of the context.
     * @return Document 
     *      ID == null when the document was not yet 
     *      synced with the backend.
     */
    public Document createDocument(final AppNucleusContext context, 
                final String dataset, final Map<String, String> metainfo, 
                final String content) throws AppNucleusException {
        
        mErrorHelper.performNullValidation(context, AppNucleusError.ERR_WRONG_CONTEXT);
        mErrorHelper.performNullValidation(dataset, AppNucleusError.ERR_WRONG_DATASET);

        // Requires a readable token ID and enabled wallet store access. Null arguments are
        // reported before authorization fails.
        mErrorHelper.performAuthorizationVerification(isAccountActivatedAndSynchronized(), isAccessToWalletStoreEnabled());

        // An unknown group name gives ERR_WRONG_CONTEXT. A dataset name not in that group gives
        // ERR_WRONG_DATASET.
        Datagroup datagroup = getDatagroupByName(context);
        Dataset dataset_obj = getDataset(context, dataset);

        Log.d(TAG, "create meta entries: " + (metainfo == null ? 0 : metainfo.size()));
        Log.d(TAG, "create content length: " + (content == null ? 0 : content.length()));

        // A null content is stored as an empty string.
        String newContent = content == null ? "" : content;

        try {
            Card newCard = mVaultClient.createDraftDocument(datagroup, dataset_obj, metainfo, newContent);
            return mVaultBridge.convertToDocument(newCard);
        } catch (DvException e) {
            // Every DvException becomes the same data manipulation error, and the vault's code is
            // not kept.
            throw mErrorHelper.getExceptionFromError(AppNucleusError.ERR_INTERNAL_VAULT_DATA_MANIPULATION);
        }
    }

    /**
     * Creates a new remote document.
     * For now we don't need to verify 
     * if dataset is part of the context to create the object.
     * @param document .
     * @throws AppNucleusException .
     * @return Document 
     *       ID == null when the document was not yet synced 
     *       with the backend.
     */
    public Document createDocument(final Document document) 
                throws AppNucleusException {
        mErrorHelper.performNullValidation(document, AppNucleusError.ERR_DOCUMENT_NOT_SET);
        
        mErrorHelper.performAuthorizationVerification(
                        isAccountActivatedAndSynchronized(), 
                        isAccessToWalletStoreEnabled());
        
        AppNucleusContext context = document.getContext();
        String dataset = document.getDataset();
        Map<String, String> metainfo = document.getMetainfo();
        String content = document.getContent();
        // The document's ID is not used; this always creates a new document.
        return createDocument(context, dataset, metainfo, content);
    }

    /**
     * Delete a document from the vault.
     * @param document .
     * @param fromAccount Specifies that the document should be removed from 
     *        the account, otherwise it is removed from the wallet
     * @throws AppNucleusException if document cannot be deleted
     */
    public void deleteDocument(final Document document, final boolean fromAccount) throws AppNucleusException {
        mErrorHelper.performNullValidation(document, AppNucleusError.ERR_DOCUMENT_NOT_SET);
        mErrorHelper.performAuthorizationVerification(
                isAccountActivatedAndSynchronized(), 
                isAccessToWalletStoreEnabled());

        deleteDocument(document.getId(), fromAccount);
    }
    
    /**
     * Delete document by ID.
     * @param documentId
     * @param fromAccount
     * @throws AppNucleusException
     */
    public void deleteDocument(String documentId, boolean fromAccount) throws AppNucleusException {
        mErrorHelper.performNullValidation(documentId, AppNucleusError.ERR_DOCUMENT_ID_NOT_SET);
        mErrorHelper.performAuthorizationVerification(
                isAccountActivatedAndSynchronized(), 
                isAccessToWalletStoreEnabled());
        // Deletion loads the card without integrity validation, unlike the update paths, which use
        // getCardByUidOrId.
        Card card = getCardByUidOrIdWithoutIntegrityValidation(documentId);
        validateCardOwner(card, AppNucleusError.ERR_DOCUMENT_CANT_BE_DELETED_NOT_OWNER);
        // Exactly one delete flag is set per call: the account flag when fromAccount is true,
        // otherwise the wallet flag.
        if (fromAccount) {
            if (!card.canBeDeletedFromServer()) {
                throw mErrorHelper.getExceptionFromError(AppNucleusError.ERR_DOCUMENT_CANT_BE_DELETED);
            }
            card.setReqDeleteFromAccount(true);
        } else {
            if (!card.canBeDeletedFromWallet()) {
                throw mErrorHelper.getExceptionFromError(AppNucleusError.ERR_DOCUMENT_CANT_BE_DELETED);
            }
            card.setReqDeleteFromWallet(true);
        }
        // The delete flag is written through updateCard, then the card is moved to trash
        // locally (updateCard re-inserts the card, so it must come first).
        updateCard(card);
        mVaultClient.moveDocumentToTrashLocally(card);
    }
    
    /**
     * Throws the given error when the card belongs to another user, so delete and update can
     * report different errors. DvExceptions from reading the owner are translated.
     */
    private void validateCardOwner(Card card, AppNucleusError error) throws AppNucleusException {
        try {
            String currentUserId = mVaultClient.getOwnerId();
            String cardOwnerId = card.getUserUid();
            if (!currentUserId.equals(cardOwnerId)) {
                throw mErrorHelper.getExceptionFromError(error);
            }
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
    }

    /**
     * Get the Documents from the vault according to the criteria provided.
     * @param context This param is mandatory
     * @param dataset This param is mandatory
     * @param criteria This param is filtering documents on the basis of its 
     *                   JSON content
     * @return List of reponse documents
     * @throws AppNucleusException if context is null
     */
    @SuppressWarnings("unchecked")
    public List<Document> getDocuments(final AppNucleusContext context, 
        final String dataset, final String criteria) 
            throws AppNucleusException {
        mErrorHelper.performNullValidation(context, AppNucleusError.ERR_WRONG_CONTEXT);
        mErrorHelper.performNullValidation(dataset, AppNucleusError.ERR_WRONG_DATASET);
        mErrorHelper.performAuthorizationVerification(isAccountActivatedAndSynchronized(), isAccessToWalletStoreEnabled());
        Datagroup datagroup = getDatagroupByName(context);
        Dataset dataset_obj = getDataset(context, dataset);

        ArrayList<Card> filteredCards = new ArrayList<Card>();
        
        List<Card> allCards;
        try {
            // All documents are loaded with integrity validation, then filtered in memory.
            allCards = mVaultClient.getAllDocuments();
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);            
        }
        // filter cards by context condition
        for (Card card : allCards) {
            // A card is kept when its category UID equals the datagroup UID and its prototype UID
            // equals the dataset UID.
            if (datagroup.getUid().equals(card.getCategoryUid())) {
                if (dataset_obj != null) {
                    if (dataset_obj.getUid().equals(card.getPrototypeUid())) {
                        filteredCards.add(card);
                    }
                } else {
                    filteredCards.add(card);
                }
            }
        }

        JSONObject criteriaJSON = null;
        
        // Null or unparsable criteria means no content filter. Every document in the dataset is
        // then returned.
        try {
            criteriaJSON = new JSONObject(criteria);
        } catch (Exception e) {
            // just ignore in case there is no criteriaJSON provided
        }

        // filter cards by criteria condition
        ArrayList<Document> documents = new ArrayList<Document>();
        // A conversion failure on any card aborts the whole call.
        for (Card card : filteredCards) {
            Document document;
            try {
                document = mVaultBridge.convertToDocument(card);
            } catch (DvException e) {
                throw mErrorHelper.translateDvException(e);
            }
            documents.add(document);
        }

        if (!documents.isEmpty() && criteriaJSON != null) {
            Iterator criteriaKeysIterator = criteriaJSON.keys();
            while (criteriaKeysIterator.hasNext()) {
                try {
                    String component = (String) criteriaKeysIterator.next();
                    Object expected = criteriaJSON.get(component);

                    ArrayList<Document> foundDocuments = new ArrayList<Document>();

                    // A criteria key is a dotted path walked from the top of the serialized
                    // document. Example: "a.b.c" reads a, then b, then compares c with the
                    // expected value.
                    String[] elementSequence = component.split("\\.");
                    for (Document document : documents) {
                        // Each document is serialized with Gson and parsed again so paths address
                        // its serialized fields. String fields holding JSON text are parsed again
                        // at each step, so a path can descend into them.
                        String documentStr = mGson.toJson(document);
                        JSONObject jsonObj = new JSONObject(documentStr);

                        try {
                            for (int i = 0; i < elementSequence.length; i++) {

                                String element = elementSequence[i];
                                // If any path element is missing, the document is not added and
                                // drops out of the result.
                                if (!jsonObj.has(element)) {
                                    break;
                                }
                                Object current = jsonObj.get(element);
                                if (i != elementSequence.length - 1) {
                                    if (current instanceof JSONObject) {
                                        jsonObj = (JSONObject) current;
                                    } else if (current instanceof String) {
                                        jsonObj = new JSONObject((String) current);
                                    }
                                } else {
                                    // Matching is equals() first, then Integer against Integer,
                                    // then Integer against numeric String in either direction.
                                    // Example: expected 5 matches "5" and "05". Two Strings match
                                    // only when equal, and 5 never matches 5.0.
                                    if (expected.equals(current)) {
                                        foundDocuments.add(document);
                                    } else if (!(current instanceof String && expected instanceof String)) {

                                        if (current instanceof Integer && expected instanceof Integer
                                            && ((Integer) expected).compareTo((Integer) current) == 0) {
                                            foundDocuments.add(document);
                                        } else if (current instanceof String
                                            && expected instanceof Integer) {
                                            try {
                                                if (((Integer) expected)
                                                    .compareTo(Integer.valueOf((String) current)) == 0) {
                                                    foundDocuments.add(document);
                                                }
                                            } catch (NumberFormatException e) {
                                                // ignore silently
                                            }
                                        } else if (current instanceof Integer
                                            && expected instanceof String) {
                                            try {
                                                if (((Integer) current)
                                                    .compareTo(Integer.valueOf((String) expected)) == 0) {
                                                    foundDocuments.add(document);
                                                }
                                            } catch (NumberFormatException e) {
                                                // ignore silently
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // ignore current element
                        }
                    }
                    // Keys combine as AND: each key keeps only documents that also matched the
                    // earlier keys. Once the list is empty it stays empty.
                    documents = foundDocuments;
                } catch (Exception e) {
                    // ignore component in case of already consumed
                    // or key is not of string type
                }
            }
        }
        return documents;
    }

    /**
     * Update a document coming from the vault.
     * @param document .
     * @throws AppNucleusException
     *         .
     * @return Document
     */
    public Document updateDocument(final Document document) throws AppNucleusException {

        mErrorHelper.performNullValidation(document, AppNucleusError.ERR_DOCUMENT_NOT_SET);
        mErrorHelper.performNullValidation(document.getId(), AppNucleusError.ERR_DOCUMENT_ID_NOT_SET);

        mErrorHelper.performAuthorizationVerification(
                        isAccountActivatedAndSynchronized(), 
                        isAccessToWalletStoreEnabled());

        Card cardToUpdate = getCardByUidOrId(document.getId());

        validateCardEdition(cardToUpdate);

        Map<String, String> newMeta = document.getMetainfo();
        String newContent = document.getContent();


        // Reserved keys ("_" prefix) always come from the stored card and the rest come only from
        // the caller. Old non-reserved keys missing from the new map are dropped. Example: stored
        // {_rsc:"r1", title:"A", note:"x"} plus new {title:"B", _rsc:"r9"} gives {_rsc:"r1",
        // title:"B"}.
        Map<String, String> securelyUpdatedMetaInfo = generateSecurelyUpdatedMetaInfo(cardToUpdate.getMetaInfo(), newMeta);
        cardToUpdate.setMetaInfo(securelyUpdatedMetaInfo);
        // Meta info and content are changed on the card first, then written together by
        // updateCard.
        updateCardContent(cardToUpdate, newContent);
        updateCard(cardToUpdate);
        // The caller's object is returned as passed, not read back from the vault.
        return document;
    }

    /**
     * Keeps the reserved ("_" prefixed) keys of the old meta info and takes
     * only the non-reserved keys from the new one.
     */
    private Map<String, String> generateSecurelyUpdatedMetaInfo(Map<String, String> oldMetaInfo, Map<String, String> newMetaInfo) {
        // Either map may be null and is then treated as empty. Because of the reserved-key rule,
        // addResourceToDocument is the path in this class that writes "_rsc", and update calls
        // cannot change it.
        Map<String, String> result = new HashMap<>();

        if (oldMetaInfo != null) {
            for (Map.Entry<String, String> entry : oldMetaInfo.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                if (key.startsWith("_")) {
                    result.put(key, value);
                }
            }
        }
        if (newMetaInfo != null) {
            for (Map.Entry<String, String> entry : newMetaInfo.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                if (!key.startsWith("_")) {
                    result.put(key, value);
                }
            }
        }

        return result;
    }

    /**
     * Update only the meta info of the document.
     * @param documentId .
     * @param newMeta .
     * @throws AppNucleusException .
     * @return Document
     */
    @Deprecated
    public Document updateDocumentsMetaInfo(final String documentId, final Map<String, String> newMeta)
            throws AppNucleusException {
        mErrorHelper.performNullValidation(documentId, AppNucleusError.ERR_DOCUMENT_ID_NOT_SET);

        mErrorHelper.performAuthorizationVerification(
                        isAccountActivatedAndSynchronized(), 
                        isAccessToWalletStoreEnabled());

        Card cardToUpdate = getCardByUidOrId(documentId);

        validateCardEdition(cardToUpdate);

        // Content is left as stored.
        Map<String, String> securelyUpdatedMetaInfo = generateSecurelyUpdatedMetaInfo(cardToUpdate.getMetaInfo(), newMeta);
        cardToUpdate.setMetaInfo(securelyUpdatedMetaInfo);
        updateCard(cardToUpdate);

        try {
            return mVaultBridge.convertToDocument(cardToUpdate);
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
        
    }

    /**
     * Update document content.
     * @param documentId .
     * @param newContent .
     * @throws AppNucleusException .
     * @return Document
     */
    public Document updateDocumentsContent(final String documentId, 
        final String newContent) throws AppNucleusException {
        mErrorHelper.performNullValidation(documentId, AppNucleusError.ERR_DOCUMENT_ID_NOT_SET);

        mErrorHelper.performAuthorizationVerification(
                        isAccountActivatedAndSynchronized(), 
                        isAccessToWalletStoreEnabled());

        Card cardToUpdate = getCardByUidOrId(documentId);

        validateCardEdition(cardToUpdate);

        // Meta info is left as stored.
        updateCardContent(cardToUpdate, newContent);
        updateCard(cardToUpdate);
        try {
            return mVaultBridge.convertToDocument(cardToUpdate);
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
    }
    
    /**
     * Ownership is checked first, so a non-owner gets the NOT_OWNER error even when the card is
     * also not updatable.
     */
    private void validateCardEdition(Card cardToUpdate) throws AppNucleusException {

        validateCardOwner(cardToUpdate, AppNucleusError.ERR_DOCUMENT_CANT_BE_UPDATED_NOT_OWNER);
        
        if (!cardToUpdate.canBeUpdated()) {
            throw mErrorHelper.getExceptionFromError(AppNucleusError.ERR_DOCUMENT_CANT_BE_UPDATED);
        }
    }
    
    /**
     * Every DvException becomes ERR_INTERNAL_VAULT_DATA_MANIPULATION.
     */
    private void updateCard(Card cardToUpdate) throws AppNucleusException {
        mErrorHelper.performNullValidation(cardToUpdate, AppNucleusError.ERR_WRONG_DOCUMENT);
        
        try {
            mVaultClient.updateDraftDocument(cardToUpdate);
        } catch (DvException e) {
            throw mErrorHelper.getExceptionFromError(AppNucleusError.ERR_INTERNAL_VAULT_DATA_MANIPULATION);
        }
    }

    /**
     * Callers write the card afterwards with updateCard.
     */
    private void updateCardContent(Card cardToUpdate, String content) throws AppNucleusException {
        mErrorHelper.performNullValidation(cardToUpdate, AppNucleusError.ERR_WRONG_DOCUMENT);
        mVaultClient.updateCardContent(cardToUpdate, content);
    }
    
    /**
     * Returns the dataset of a document.
     * @throws AppNucleusException .
     * @return the dataset of a document
     */
    public String getDocumentDataset(final Document document)
            throws AppNucleusException {
        mErrorHelper.performNullValidation(document, 
            AppNucleusError.ERR_DOCUMENT_NOT_SET);
        return document.getDataset();
    }

    /**
     * Create a new resource and associate it with the given Document.
     * @param name the name of input resource
     * @param raw the binary data of this input resource
     * @param document .
     * @throws AppNucleusException If pin is wrong or resource cannot be saved to file.
     * @return Resource model object 
     */
    public Resource createResource(final String name, 
        final String mimeType, final byte[] raw, final Document document)
        throws AppNucleusException {
        
        mErrorHelper.performNullValidation(name, AppNucleusError.ERR_RESOURCE_NAME_NOT_SET);
        mErrorHelper.performNullValidation(raw, AppNucleusError.ERR_RESOURCE_DATA_NOT_SET);
        mErrorHelper.performNullValidation(document, AppNucleusError.ERR_DOCUMENT_NOT_SET);
        
        mErrorHelper.performAuthorizationVerification(
                        isAccountActivatedAndSynchronized(), 
                        isAccessToWalletStoreEnabled());
        
        String newMimeType = mimeType;
        //Check if mimeType wasn't set
        if (newMimeType == null) {
            // Gives "application-octet-stream" when no MIME type is given.
            newMimeType = "application/octet-stream".replace('/', '-');
        }
        Resource resultResource = null;
        try {
            // The resource is saved first so its ID exists before it is added to the document's
            // "_rsc" list.
            com.ralrador.android.client.model.Resource resource = mVaultClient.createResourceAndSaveToFile(name, newMimeType, raw);
            resultResource = new Resource();
            resultResource.setId(resource.getId());
            resultResource.setMimeType(resource.getMimeType());
            resultResource.setName(resource.getName());
            resultResource.setSHA2(resource.getSHA2());
            // The document needs an ID. A document that is not yet synced has none and gets
            // ERR_DOCUMENT_ID_NOT_SET.
            addResourceToDocument(resultResource, document);
        } catch (DvException e) {
            if (e.getErrorCode() == 16645) {
                throw mErrorHelper.getExceptionFromError(AppNucleusError.ERR_INTERNAL_FILE_WRITE_FAILED);
            } else if (e.getErrorCode() == 24843) {
                throw mErrorHelper.getExceptionFromError(AppNucleusError.ERR_SECURITY_WRONG_PIN);
            } else {
                throw mErrorHelper.translateDvException(e);
            }
            
        }
        return resultResource;
    }

    private void addResourceToDocument(Resource resource, Document document) throws AppNucleusException {
        mErrorHelper.performNullValidation(document.getId(), AppNucleusError.ERR_DOCUMENT_ID_NOT_SET);
        Card card = getCardByUidOrId(document.getId());
        Map<String, String> metainfo = card.getMetaInfo();
        if (metainfo == null) {
            metainfo = new HashMap<>();
        }
        // resource ids are kept as a comma separated list
        String resources_string = metainfo.get("_rsc");
        if (resources_string != null) {
            resources_string = resources_string + "," + resource.getId();
        } else {
            resources_string = resource.getId();
        }
        metainfo.put("_rsc", resources_string);
        // The same map is set on both the card and the caller's document, so the document shows
        // the new "_rsc" without being reloaded.
        card.setMetaInfo(metainfo);
        document.setMetainfo(metainfo);
        List<Resource> documentResources = document.getResources();
        if (documentResources == null) {
            documentResources = new ArrayList<>();
        }
        documentResources.add(resource);
        document.setResources(documentResources);
        try {
            mVaultClient.updateDraftDocument(card);
        } catch (DvException e) {
            throw mErrorHelper.getExceptionFromError(AppNucleusError.ERR_INTERNAL_VAULT_DATA_MANIPULATION);
        }
    }

    /**
     * Gets the resource from the vault by provided ID.
     * @param resourceId .
     * @return resource stored in vault
     * @throws AppNucleusException if resource id is not valid
     */
    public Resource getResourceById(final String resourceId)
            throws AppNucleusException {
        mErrorHelper.performNullValidation(resourceId, AppNucleusError.ERR_RESOURCE_ID_NOT_SET);
        mErrorHelper.performAuthorizationVerification(
                        isAccountActivatedAndSynchronized(), 
                        isAccessToWalletStoreEnabled());

        try {
            Map<String, com.ralrador.android.client.model.Resource> allResources = 
                            mVaultClient.getResourcesMap();
            com.ralrador.android.client.model.Resource res = allResources.get(resourceId);
            mErrorHelper.performNullValidation(res, AppNucleusError.ERR_RESOURCE_ID_NOT_SET);
            return mVaultBridge.convertToResource(res);
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
    }

    /**
     * Gets the first resource from the vault by provided name.
     * @param resourceName .
     * @throws AppNucleusException 
     * @return resource stored in vault
     */
    public Resource getResourceByName(final String resourceName) throws AppNucleusException {
        mErrorHelper.performNullValidation(resourceName, AppNucleusError.ERR_RESOURCE_NAME_NOT_SET);
        mErrorHelper.performAuthorizationVerification(
                        isAccountActivatedAndSynchronized(), 
                        isAccessToWalletStoreEnabled());

        Resource resourceModel = null;
        try {
            List<com.ralrador.android.client.model.Resource> resources = 
                            mVaultClient.getResources();
            for (com.ralrador.android.client.model.Resource res : resources) {
                // The first resource with this exact name is returned, in the vault's list order.
                if (res.getName().equals(resourceName)) {
                    resourceModel = mVaultBridge.convertToResource(res);
                    break;
                }
            }
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
        
        // A name that is not found is reported with the same error as a null name.
        mErrorHelper.performNullValidation(resourceModel, AppNucleusError.ERR_RESOURCE_NAME_NOT_SET);
        
        return resourceModel;
    }

    /**
     * Encrypt the given bytes
     * @param pInput
     * @return the resulted encryption as byte array
     * @throws AppNucleusException
     */
    public byte[] encrypt(final byte[] pInput) 
                throws AppNucleusException {
        try {
            return mVaultClient.encryptLocalData(pInput);
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
    }

    /**
     * Decrypt the given bytes
     * @param pInput
     * @return the resulted decription as byte array
     * @throws AppNucleusException 
     */
    public byte[] decrypt(final byte[] pInput) 
        throws AppNucleusException {
        try {
            return mVaultClient.decryptLocalData(pInput);
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
    }

    /**
     * Set the threshold log level.
     * @param level .
     */
    public void setLogLevel(final Logger.LogLevel level) {
        mLogger.setLogLevel(level);
    }

    /**
     * Log an event.
     * @param event identifies the event
     * @param level the log level.
     * @param parameterString 
     */
    public void logEvent(final int event, final Logger.LogLevel level, 
        final String parameterString) {
        mLogger.logEvent(event, level, parameterString);
    }

    /**
     * Audit the Event.
     * @param event identifies the event
     * @param parameterString 
     */
    public void auditEvent(final int event, final String parameterString) {
        mLogger.auditEvent(event, parameterString);
    }

    /**
     * Updates the URL for the provisioning and sync server.
     * @param provURL .
     * @param syncURL .
     */
    public void setProvisionURL(final String provURL, final String syncURL) {
        mVaultClient.storeProvURL(provURL);
        mVaultClient.storeSyncURL(syncURL);
    }

    /**
     * this method activates the user 
     * by calling the provisioning server with the 
     * parameters provided in the calling function
     * @param pActivationCode
     * @param pPassword
     * @return result of the token provisioning
     * @throws AppNucleusException .
     */
    public boolean activateWithActivationCode(final String pActivationCode, 
        final String pPassword) throws AppNucleusException {
        mErrorHelper.performNullValidation(pActivationCode, AppNucleusError.ERR_SECURITY_WRONG_ACTIVATION_CODE);
        mErrorHelper.performNullValidation(pPassword, AppNucleusError.ERR_SECURITY_WRONG_PIN);

        try {
            return mVaultClient.provisionToken(pActivationCode, pPassword);
        } catch (DvException e) {
            // This reason check must come before translateDvException, which would otherwise give
            // the generic mapping for this error.
            if (e.errorCodeContainsReason(33792)) {
                throw mErrorHelper.getExceptionFromError(AppNucleusError.ERR_SECURITY_ACTIVATION_ACCESS_DENIED);
            }
            throw mErrorHelper.translateDvException(e);
        }
    }

    /**
     * verifies the password provided by the user.
     * @param pPassword
     * @return result of the password verification
     * @throws AppNucleusException .
     */
    public boolean verifyPassword(final String pPassword) throws AppNucleusException {
        try {
            return mVaultClient.verifyPassword(pPassword);
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
    }

    /**
     * Logically checks if the vault is activated.
     */
    public boolean isActivated() {
        // This checks that the token store is ready. The document methods instead check
        // isAccountActivatedAndSynchronized, which only requires a readable token ID.
        TokenStoreStatus store = mVaultClient.getTokenStoreStatus();
        return store.isReady();
    }

    /**
     * Change the PIN (password) to the token store.
     * @param currentPIN
     * @param newPIN
     */
    public void changePIN(final String currentPIN, final String newPIN) throws AppNucleusException {
        try {
            mVaultClient.changePassword(currentPIN, newPIN);
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
    }

    /**
     * Generate a one time password for the current token.
     * @return a one time password.
     */
    public String generateOTP() throws AppNucleusException {
        mErrorHelper.performAuthorizationVerification(
                        isAccountActivatedAndSynchronized(), 
                        isAccessToWalletStoreEnabled());
        try {
            // The OTP is generated for the current token. Errors reading the token ID are
            // translated like OTP errors.
            return mVaultClient.generateOtp(mVaultClient.getTokenId());
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
    }

    /** 
     * Gets the application version
     * If errors occurs, "Unknown" is returned
     */
    public String getApplicationVersion() {
        String versionName;

        try {
            versionName = mContext.getPackageManager()
                .getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "Unknown";
        }

        return versionName;
    }

    /**
     * Get the id of the token in the token store.
     * @throws AppNucleusException 
     * @return Token ID String
     */
    public String getTokenId() throws AppNucleusException {
        String result = null;
        try {
            result = mVaultClient.getTokenId();
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
        
        return result;
    }
    
    /**
     * Returns the owner of the vault, or null if not known.
     */
    public User getUser() throws AppNucleusException {
        User return_user;
        try {
            Map<String, com.ralrador.android.client.model.User> users_map = mVaultClient.getAllUserMap();
            String ownerUid = mVaultClient.getOwnerId();
            // With no users or no known owner, null is returned.
            if (users_map.size() > 0 && ownerUid != null) {
                return_user = mVaultBridge.convertToUser(users_map.get(ownerUid));
            } else {
                return_user = null;
            }
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }

        return return_user;
    }

    /**
     * Save an arbitrary string to the vault.
     * @param key
     * @param value
     */
    public void setStorage(final String key, final String value) throws AppNucleusException {
        mErrorHelper.performNullValidation(key, AppNucleusError.ERR_STORAGE_KEY_NOT_SET);
        mErrorHelper.performNullValidation(value, AppNucleusError.ERR_STORAGE_VALUE_NOT_SET);
        try {
            // getBytes() uses the platform default charset, which is UTF-8 on Android, so
            // getStorage's UTF-8 decoding reads the value back unchanged.
            mVaultClient.setCustomerData(key, value.getBytes());
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
    }

    /**
     * Retrieve the value comming from a Storage.
     * @param key
     */
    public String getStorage(final String key) throws AppNucleusException {
        String res = null;
        mErrorHelper.performNullValidation(key, AppNucleusError.ERR_STORAGE_KEY_NOT_SET);

        try {
            byte[] data = mVaultClient.getCustomerData(key);
            // Any failure other than DvException is printed and the method returns null.
            res = new String(data, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Remove locally saved value by key.
     * @param key
     */
    public void removeStorage(final String key) throws AppNucleusException {
        mErrorHelper.performNullValidation(key, AppNucleusError.ERR_STORAGE_KEY_NOT_SET);
        try {
            mVaultClient.removeCustomerData(key);
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
    }

    /**
     * Synchronize the wallet on the server side. 
     */
    public void synchronize() throws OutOfMemoryError, AppNucleusException {
        Log.d(TAG, "synchronize");
        mErrorHelper.performAuthorizationVerification(
                        isAccountActivatedAndSynchronized(), 
                        isAccessToWalletStoreEnabled());
        try {
            // handle all cards that have draft state before sync
            CardHelper.handleDraftCards(mVaultClient, mContext, mConfiguration);

            RegistrationWorkflow workflow = new RegistrationWorkflow(mContext);

            // Push registration is completed first so its PushInfo can be sent with the sync.
            PushInfo info = workflow.proceedComplete();
            
            mVaultClient.syncWithServer(AppInfoHelper.getAppInfo(mContext), GlobalHelper.getLocale(), info);
            // The workflow is marked registered only after syncWithServer returns without error.
            workflow.setRegisteredWithBackend();
            mLogger.restart();
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
    }
    
    /**
     * Synchronizes the token document store.
     * @throws AppNucleusException 
     */
    public void synchronizeToken() throws AppNucleusException {
        try {
            mVaultClient.syncToken();
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
    }

    /**
     * The pattern gives day name, day, month, year, time and zone offset, using the device's
     * default locale and time zone.
     */
    @SuppressLint("SimpleDateFormat")
    public String getLastSyncDate() throws AppNucleusException {

        String last_update;
        try {
            long date = mVaultClient.getLastUpdate();
            SimpleDateFormat format = new 
                SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");
            // DateFormat.format accepts the Long as milliseconds since the epoch.
            last_update = format.format(date);
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
        return last_update;
    }

    /**
     * Check if it's allowed to access a given URL.
     * @return true if allowed, otherwise false.
     * @param url
     */
    public boolean isAccessToURLAllowed(final String url) throws AppNucleusException {
        boolean result = false;
        if (url != null) {
            try {
                // Access is allowed if any dataset in the vault, from any datagroup, allows it. A
                // null URL is always denied.
                Collection<Dataset> datasets = mVaultClient.getAllDatasetsMap().values();
                allSetsLoop:
                for (Dataset dataset : datasets) {
                    result = isAccessToURLAllowed(url, dataset);
                    if (result) {
                        break allSetsLoop;
                    }
                }
            } catch (DvException e) {
                throw mErrorHelper.translateDvException(e);
            }
        }
        return result;
    }
    
    /**
     * Check if it's allowed to access a given URL using only the given dataset.
     * @param url
     * @param context context of the dataset
     * @param aDatasetName dataset that will be checked
     * @return true if allowed, otherwise false
     * @throws AppNucleusException 
     */
    public boolean isAccessToURLAllowed(final String url, AppNucleusContext context, String aDatasetName) throws AppNucleusException {
        Dataset dataset = getDataset(context, aDatasetName);
        return isAccessToURLAllowed(url, dataset);
    }

    /**
     * Check if it's allowed to access a given URL using only the given dataset
     * @param url
     * @param dataset dataset that will be checked
     * @return true if allowed, otherwise false
     */
    private boolean isAccessToURLAllowed(final String url, Dataset dataset) {
        boolean result = false;
        if (url != null) {
            try {
                JSONObject config_json = getConfigurationObject(dataset);
                
                if (config_json != null) {
                    // "_URIList" is an array of objects whose "string" field holds a regular
                    // expression. A missing list or a malformed entry makes the dataset deny.
                    JSONArray URIList = config_json.getJSONArray("_URIList");
                    int itemsCount = URIList.length();
                    for (int i = 0; i < itemsCount; i++) {
                        String URIValue = ((JSONObject) URIList.get(i)).getString("string");
                        if (url.matches(URIValue)) {
                            result = true;
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Gets application app configuration value.
     * @param configurationName to search value for.
     * @param aDatacontext that will be used to get config
     * @param aDatasetName dataset that will be used to get config
     * @throws AppNucleusException 
     * @return configuration value if found, otherwise null.
     */
    public String getAppConfigurationValue(String configurationName, AppNucleusContext aDatacontext, String aDatasetName) throws AppNucleusException {
        String result = null;

        //application configuration can't start with "_"
        if (!configurationName.startsWith("_")) {

            Dataset dataset = getDataset(aDatacontext, aDatasetName);
            
            JSONObject config_json;
            try {
                config_json = getConfigurationObject(dataset);
                if (config_json != null) {
                    // Values of any JSON type come back as text (a number 30 becomes "30"). A
                    // missing name throws JSONException and yields null.
                    result = config_json.get(configurationName).toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Manage app dataprovider setup for receiving push notification.
     * @param shouldEnable Option to enable/disable receiving push notification.
     */
    public void setPushNotificationsEnabled(final boolean shouldEnable) throws AppNucleusException {
        
        // The sender is read from the app's own string resource named "c2dm_sender" and used as
        // the default when loading the cloud configuration.
        int defaultSender = GlobalHelper.getResourceIdByName(mContext.getPackageName(), "string", "c2dm_sender");
        
        CloudConfiguration cloudConf = StorageController.loadCloudConfiguration(mContext, mContext.getString(defaultSender));
        
        cloudConf.setEnabled(shouldEnable);

        // The setting is saved before any registration, so disabling needs no network call.
        // Registration runs only when enabling.
        StorageController.saveCloudConfiguration(cloudConf, mContext);
        if (shouldEnable) {
            RegistrationWorkflow rw = new RegistrationWorkflow(mContext);
            try {
                rw.proceedComplete();
            } catch (DvException e) {
                throw mErrorHelper.translateDvException(e);
            }
        }
    }
    /**
     * Process push notification.
     * @param context
     * @param intent
     */
    public void processRemoteNotification(final Context context, final Intent intent) {
        C2DMBaseService.runIntentInService(context, intent);
    }

    /**
     * Deactivate the token.
     * - delete the token store, the wallet store and the schedule database
     * - cancel all notifications
     * @return true if successful.
     */
    public boolean deactivate() {
        boolean result;
        // The token store is closed before its files are deleted, and wallet access is cut before
        // the wallet store is deleted.
        mVaultClient.closeTokenStore();
        result = VaultClient.deleteTokenStore(mContext);
        mVaultClient.deleteWalletStoreCache();
        mVaultClient.disableAccessToWalletStore();

        // The non-short-circuit & makes every deletion run even after an earlier one fails. The
        // result is true only if all three deletions return true. Cancelling notifications does
        // not affect it.
        result = result & VaultClient.deleteWalletStore(mContext);

        NotificationManager nMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        nMgr.cancelAll();

        result = result & VaultScheduleManager.deleteDatabase(mContext);

        return result;
    }

    /**
     * Disables access to the wallet store.
     * @return true.
     */
    public boolean closeWalletStore() {
        // Always returns true.
        mVaultClient.disableAccessToWalletStore();

        return true;
    }

    private JSONObject getConfigurationObject(Dataset dataset) throws JSONException {
        JSONObject result = null;

        // The dataset meta info is a semicolon-separated list. Its "_config" entry holds the JSON
        // object text, and without it the result is null.
        String content = GlobalHelper.getMapFromSemicolonSeparatedMetaInfo(dataset.getMetaInfo()).get("_config");

        if (content != null) {
            result = new JSONObject(content);
        }

        return result;
    }

    private Dataset getDataset(AppNucleusContext aDatacontext, String aDatasetName) throws AppNucleusException {
        Datagroup datagroup = getDatagroupByName(aDatacontext);
        return getDataset(aDatasetName, datagroup);
    }

    private Dataset getDataset(String aDatasetName, Datagroup datagroup) throws AppNucleusException {
        // A null name or datagroup gives the combined context-or-dataset error.
        if (aDatasetName == null || datagroup == null) {
            throw mErrorHelper.getExceptionFromError(AppNucleusError.ERR_WRONG_CONTEXT_OR_DATASET);
        }
        Dataset result = null;
        try {
            // Only datasets of the current owner in this datagroup are searched. Names match
            // exactly and the first match wins.
            List<Dataset> dataSets = mVaultClient.getDatasets(mVaultClient.getOwnerId(), datagroup.getUid());
            for (Dataset aDataset : dataSets) {
                if (aDataset.getName().equals(aDatasetName)) {
                    result = aDataset;
                    break;
                }
            }
            if (result == null) {
                throw mErrorHelper.getExceptionFromError(AppNucleusError.ERR_WRONG_DATASET);
            }
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
        return result;
    }

    private Datagroup getDatagroupByName(AppNucleusContext context) throws AppNucleusException {
        mErrorHelper.performNullValidation(context, AppNucleusError.ERR_WRONG_CONTEXT);
        mErrorHelper.performNullValidation(context.getDataGroup(), AppNucleusError.ERR_WRONG_CONTEXT);

        String dataGroupName = context.getDataGroup();
        Datagroup result = null;
        try {
            Map<String, Datagroup> map = mVaultClient.getAllDatagroupsMap();
            for (Datagroup datagroup : map.values()) {
                // Group names match exactly and case-sensitively. The first match in map iteration
                // order is used, and no match gives ERR_WRONG_CONTEXT.
                if (datagroup.getName().equals(dataGroupName)) {
                    result = datagroup;
                    break;
                }
            }
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }

        mErrorHelper.performNullValidation(result, AppNucleusError.ERR_WRONG_CONTEXT);
        return result;
    }

    private Card getCardByUidOrId(String cardUidOrId) throws AppNucleusException {
       return getCardByUidOrId(cardUidOrId, true);
    }
    
    private Card getCardByUidOrIdWithoutIntegrityValidation(String cardUidOrId) throws AppNucleusException {
        return getCardByUidOrId(cardUidOrId, false);
    }
    
    private Card getCardByUidOrId(String cardUidOrId, boolean validateIntegrity) throws AppNucleusException {
        Card cardToUpdate;
        mErrorHelper.performNullValidation(cardUidOrId, AppNucleusError.ERR_DOCUMENT_ID_NOT_SET);
        try {
            // IDs starting with "DRAFT" or "C" are fetched directly. Any other value is looked up
            // as the "id" inside each card's "data" element.
            if (cardUidOrId.startsWith("DRAFT") || cardUidOrId.startsWith("C")) {
                cardToUpdate = getDraftOrCCard(cardUidOrId, validateIntegrity);
            } else {
                cardToUpdate = getCardByJSONContent(cardUidOrId, validateIntegrity);
            }
        } catch (DvException e) {
            throw mErrorHelper.translateDvException(e);
        }
        
        // A card that is not found is reported as ERR_DOCUMENT_ID_NOT_SET.
        mErrorHelper.performNullValidation(cardToUpdate, AppNucleusError.ERR_DOCUMENT_ID_NOT_SET);
        return cardToUpdate;
    }
    
    
    private Card getDraftOrCCard(String cardUidOrId, boolean validateIntegrity) throws DvException {
        Card cardToUpdate;
        if (validateIntegrity) {
            cardToUpdate = mVaultClient.getDocument(cardUidOrId);
        } else {
            cardToUpdate = mVaultClient.getDocumentWithoutIntegrityCheck(cardUidOrId);
        }
        return cardToUpdate;
    }

    private Card getCardByJSONContent(String cardUidOrId, boolean validateIntegrity) throws DvException {
        Card cardToUpdate = null;
        List<Card> allCards;
        if (validateIntegrity) {
            allCards = mVaultClient.getAllDocuments();
        } else {
            allCards = mVaultClient.getAllDocumentsWithoutIntegrityCheck();
        }
        // The outer loop is not stopped after a match, so when several cards carry the same id,
        // the last one in list order is returned.
        for (Card card : allCards) {
            List<CardElement> elements = card.getAllElements();
            elements:
            for (CardElement cardElement : elements) {
                // The element name is compared without regard to case.
                if (cardElement.getName().equalsIgnoreCase("data")) {
                    try {
                        JSONObject data_obj = new JSONObject(cardElement.getValue());

                        // "id" may be a String (exact match) or an Integer (numeric match, so
                        // "007" finds 7). A missing id, bad JSON or non-numeric input only skips
                        // that element.
                        Object id = data_obj.get("id");
                        if (id != null) {

                            if (id instanceof String && ((String) id).equals(cardUidOrId)) {
                                cardToUpdate = card;
                                break elements;
                            } else if (id instanceof Integer
                                    && ((Integer) id).compareTo(Integer.valueOf(cardUidOrId)) == 0) {
                                cardToUpdate = card;
                                break elements;
                            }

                        }
                    } catch (Exception e) {
                        // catch is here just to catch errors that may occur
                        // when parsing is not properly executed
                    }
                }
            }
        }
        return cardToUpdate;
    }
    
    /**
     * Here "activated and synchronized" only means a token ID can be read. A DvException counts as
     * not activated.
     */
    private boolean isAccountActivatedAndSynchronized() {
        boolean result = false;

        try {
            if (mVaultClient.getTokenId() != null) { 
                result = true;
            }
        } catch (DvException e) {
        }

        return result;
    }
    
    private boolean isAccessToWalletStoreEnabled() {
        return mVaultClient.isAccessToWalletStoreEnabled();
    }

}
