package com.ralrador.android.sdk;

import android.content.Context;

import com.google.gson.Gson;
import com.ralrador.android.client.DateUtil;
import com.ralrador.android.client.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messaging provides methods to create, send, reply and search messages and contacts.
 * 
 *
 */
public class Messaging {
    
    /** Messaging data group constant. */
    public static final String MESSAGES_DATA_GROUP = "Messaging";
    
    /** Messaging dataset constant. */
    public static final String MESSAGES_DATASET = "Message";
    
    /**
     * Used for both the contact and the contact group datasets.
     */
    public final static String CONTACTS_DATA_GROUP = "Contacts";
    
    /** Contacts dataset constant. */
    public static final String CONTACTS_DATASET = "Contact";
    
    /** Contact groups dataset constant. */
    public static final String CONTACT_GROUPS_DATASET = "ContactGroup";
    
    /** Global message id (decrementally). */
    private static int MESSAGE_ID = 0;
    
    /** Storage key for the global message id. */
    private static final String MESSAGE_ID_KEY = "MESSAGE_ID_KEY";
    
    /** Messaging object itself, maintaining unique instance. */
    private static volatile Messaging uniqueInstance;
    
    /** Messaging type, to be used internally to differentiate different message types and their semantics. */
    private static final int MESSAGE_TYPE_INSTANT_MESSAGE = 0;
    
    /** AppNucleus instance. */
    private AppNucleus mAppNucleusNative;
    
    /** Set of GSON pre-defined converters. */
    private Gson mGson;
    
    private AppNucleusContext mMessagingContext;
    private AppNucleusContext mContactsContext;
    
    /** The error helper. */
    private final ErrorHelper mErrorHelper;
    
 

    /**
     * Unique way of obtaining Messaging singleton instance, it implements lazy loading that otherwise might be expensive.
     * 
     * @return Unique Messaging instance.
     */
    public static Messaging getInstance(Context pContext) {
        
        // to avoid synchronization overhead, a double checking approach is made.
        // only if the instance is null, so before trying to create the object. 
        if (uniqueInstance == null) {
            // The second null check under the lock stops two threads that both saw null from each
            // creating an instance. The volatile field makes the finished instance visible to
            // other threads.
            synchronized (Messaging.class){
                if (uniqueInstance == null) {
                    // Only the first caller's Context is used; later calls ignore their argument.
                    uniqueInstance = new Messaging(pContext);
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * Hiding the Messaging constructor, only used for creating the unique instance.
     * 
     * @param pContext the p context
     */
    private Messaging(Context pContext) {
        mAppNucleusNative = AppNucleus.getInstance(pContext);
        mGson = new Gson();
        mMessagingContext = new AppNucleusContext(MESSAGES_DATA_GROUP);
        mContactsContext = new AppNucleusContext(CONTACTS_DATA_GROUP);
        mErrorHelper = new ErrorHelper();
        
        try {
            
            // set global message id from storage
            String messageId = mAppNucleusNative.getStorage(MESSAGE_ID_KEY);
            // A stored value wins. When none is stored, the current counter (0 on first run) is
            // written. An unparsable value reaches the catch, which overwrites storage with the
            // current counter.
            if (messageId != null) {
                MESSAGE_ID = Integer.parseInt(messageId);
            } else {
                mAppNucleusNative.setStorage(MESSAGE_ID_KEY, String.valueOf(MESSAGE_ID));
            }
        } catch (Exception e) {
            
            try {
                // Storage failures are swallowed here, so building the singleton never fails on
                // storage.
                mAppNucleusNative.setStorage(MESSAGE_ID_KEY, String.valueOf(MESSAGE_ID));
            } catch (Exception ex){
                
            }
        }
    }
    
    /**
     * Create a message.
     *
     * @param pRecipients the p recipients
     * @param pSubject the p subject
     * @param pBody the p body
     * @param pThread the p thread
     * @param pUrgency the p urgency
     * @param pAttachments the p attachments
     * 
     * @return the message
     * 
     * @throws AppNucleusException the app nucleus exception
     */
    public Message createMessage(List<Contact> pRecipients, String pSubject, String pBody, String pThread, int pUrgency, List<Attachment> pAttachments) throws AppNucleusException {
        
        // decrement message id, update in storage and cache
        MESSAGE_ID--;
        // Ids count down: the first message gets -1, the next -2. Storing after each decrement
        // keeps ids from repeating after a restart. If setStorage throws, the counter has already
        // moved and that id is skipped.
        String messageIdStr = Integer.toString(MESSAGE_ID);
        mAppNucleusNative.setStorage(MESSAGE_ID_KEY, messageIdStr);
        
        // create message model
        Message message = new Message();
        message.setId(messageIdStr);
        message.setType(MESSAGE_TYPE_INSTANT_MESSAGE);
        message.setSubject(pSubject);
        message.setBody(pBody);
        message.setThread(pThread);
        message.setUrgency(pUrgency);
        message.setAttachments(pAttachments);
        // A null recipient list stays null, and send rejects it.
        message.setTo(createRecipientIdsList(pRecipients));
        
        // message is created only in memory
        return message;
    }
    
    /**
     * Returns null for null input; otherwise one user id per contact, in the same order.
     */
    private List<String> createRecipientIdsList(List<Contact> aRecipients) {
    	List<String> recipientIds;
    	if (aRecipients == null) {
    		recipientIds = null;
    	} else {
	    	recipientIds = new ArrayList<String>();
			for (Contact currentContact: aRecipients) {
		    	recipientIds.add(currentContact.getUserId());
			}
    	}
    	return recipientIds;
    }
    
    /**
     * Delete message.
     *
     * @param pMessage the p message
     * @param pFromServer whether to delete the message from the server too
     * 
     * @throws AppNucleusException the app nucleus exception
     */
    public void deleteMessage(Message pMessage, boolean pFromServer) throws AppNucleusException {

        mErrorHelper.performNullValidation(pMessage, AppNucleusError.ERR_MSG_MESSAGE_NOT_SET);
        // The message is checked before its id, so a null message reports the message error rather
        // than the id error.
        mErrorHelper.performNullValidation(pMessage.getId(), AppNucleusError.ERR_MSG_MESSAGE_ID_NOT_SET);
        
        // get the related doc 
        Document document = getDocumentByMessageId(pMessage.getId());
        
        // delete the doc
        mAppNucleusNative.deleteDocument(document, pFromServer);
    }
    
    /**
     * Sends a message. This is the correct way of sending messages 
     * since it ensures that all necessary data is being correctly updated and relieves the application to worry about this.
     *
     * @param pMessage the p message
     * @param pForceSync the p force sync
     * 
     * @return Message information after send.
     * @throws AppNucleusException the app nucleus exception
     */
    public Message send(Message pMessage, boolean pForceSync) throws AppNucleusException {
        
        // test for null message
        mErrorHelper.performNullValidation(pMessage, AppNucleusError.ERR_MSG_MESSAGE_NOT_SET);
        // test for null recipients list
        mErrorHelper.performNullValidation(pMessage.getTo(), AppNucleusError.ERR_MSG_RECIPIENTS_NOT_SET);
        // test for existing recipients list items
        if (pMessage.getTo().isEmpty()) {
        	// An empty list gets the same error as a null list.
        	throw mErrorHelper.getExceptionFromError(AppNucleusError.ERR_MSG_RECIPIENTS_NOT_SET);
        }
        
        // get the user's own contact
        final Contact user = getOwnContact();
        if (user == null) {
            throw mErrorHelper.getExceptionFromError(AppNucleusError.ERR_MSG_USER_CONTACT_NOT_SET);
        }
        
        // set the user as from recipient
        pMessage.setFrom(user.getUserId());
        pMessage.setSentDate(DateUtil.GetUTCdatetimeAsString());
        
        
        // create document, setting content as message json
        Document document = mAppNucleusNative.createDocument(mMessagingContext, MESSAGES_DATASET, null, mGson.toJson(pMessage));
        
        // for each attachment
        List<Attachment> attachments = pMessage.getAttachments();
        if (attachments != null) {
            
            for (Attachment currentAttachment : attachments) {
                
                // set resource model
                String name = currentAttachment.getName();
                String mimeType  = currentAttachment.getMimeType();
                String filePath  = currentAttachment.getFilePath();
                
                // A missing name or path stops the send with an error. A missing mime type is
                // passed through.
                if ((filePath == null) || (name == null)) {
                	throw mErrorHelper.getExceptionFromError(AppNucleusError.ERR_MSG_ATTACHMENT_ATTRIBUTES_MISSING);
                }
                
                File file = new File(currentAttachment.getFilePath());
                try {
                    
                    // transform file into byte array
                    byte[] bytes = FileHelper.loadFromFile(file);
                    
                    // create resource
                    Resource resource = mAppNucleusNative.createResource(name, mimeType, bytes, document);
                    
                    // set referenced resource id in the attachment
                    currentAttachment.setId(resource.getId());
                    
                } catch (IOException e) {
                    // An unreadable file is skipped; that attachment keeps whatever id it already
                    // had and sending continues.
                    e.printStackTrace();
                    // In case the file can not be read, it will be ignored.
                }
            }
        }
        
        // update the document model
        document.setContent(mGson.toJson(pMessage));
        // save document
        mAppNucleusNative.updateDocument(document);
        
        
        // if forced
        if (pForceSync) {
            mAppNucleusNative.synchronize();
        }
        
        // get response from the document just associated with the message model
        return getMessageFromDocument(document);
    }
    
    /**
     * Reply creates a response to a message.
     *
     * @param pParentMessage the p parent message
     * @param pMessage the p message
     * @param pForceSync the p force sync
     * 
     * @throws AppNucleusException the app nucleus exception
     */
    public void reply(Message pParentMessage, Message pMessage, boolean pForceSync) throws AppNucleusException {

        mErrorHelper.performNullValidation(pParentMessage, AppNucleusError.ERR_MSG_PARENT_MESSAGE_NOT_SET);
        mErrorHelper.performNullValidation(pParentMessage.getId(), AppNucleusError.ERR_MSG_PARENT_MESSAGE_ID_NOT_SET);
        
        // The reply takes the parent's thread, replacing any thread already set on pMessage.
        pMessage.setResponseTo(pParentMessage.getId());
        pMessage.setThread(pParentMessage.getThread());
        
        // send; this also sets the sender of the reply
        send(pMessage, pForceSync);
    }
    
    /**
     * Used to retrieve messages in according to some filter criteria. This method can either return one or more message depending on the provided criteria.
     *
     * @param pCriteriaString the p criteria string
     * @return An array containing one or more messages.
     * @throws AppNucleusException the app nucleus exception
     */
    public List<Message> listMessages(String pCriteriaString) throws AppNucleusException {
        
        
        // Top-level criteria keys are rewritten to address the document content; null criteria
        // stays null.
        String newCriteriaString = getNewCriteriaStringForDocumentContent(pCriteriaString);
        
        
        List<Document> documents = mAppNucleusNative.getDocuments(mMessagingContext,
                MESSAGES_DATASET, newCriteriaString);
        
        List<Message> messages = new ArrayList<Message>();
        Message currentMessage;
        
        // Documents with no content are left out of the result.
        for (Document currentDocument: documents) {
            
            currentMessage = getMessageFromDocument(currentDocument);
            
            if (currentMessage != null) {
                messages.add(currentMessage);
            }
        }
        return messages;
    }

    private String getNewCriteriaStringForDocumentContent(String
            pCriteriaString) {

        String newCriteriaString = null;
        
        // Example: {"box":"INBOX","urgency":2} becomes
        // {"content.box":"INBOX","content.urgency":2}. Only first-level keys get the prefix;
        // nested values are copied unchanged. Invalid JSON prints the error and returns null, the
        // same as no criteria.
        if (pCriteriaString != null) {
            JSONObject newCriteriaJson = new JSONObject();
            
            try {
                
                JSONObject criteriaJson = new JSONObject(pCriteriaString);
                
                // All the first level keys of the criteria
                // will be assumed to be used against the keys of the content of the documents 
                for (Iterator<?> iterator = criteriaJson.keys(); iterator.hasNext();) {
                    // A key that fails is skipped and the remaining keys are still copied.
                    try {
                        
                        String key = (String) iterator.next();
                        Object value = criteriaJson.get(key);
                        
                        
                        newCriteriaJson.put("content." + key, value);
                        
                    } catch (Exception e) {
                        
                    }
                }
                newCriteriaString = newCriteriaJson.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return newCriteriaString;
    }
    

    /**
     * Allows a message to be moved from one box to another (i.e. from inbox to outbox).
     *
     * @param pMessage the p message
     * @param pBox the p box
     * 
     * @throws AppNucleusException the app nucleus exception
     */
    public void moveToBox(Message pMessage, Message.Box pBox) throws AppNucleusException {

        mErrorHelper.performNullValidation(pMessage, AppNucleusError.ERR_MSG_MESSAGE_NOT_SET);
        mErrorHelper.performNullValidation(pMessage, AppNucleusError.ERR_MSG_MESSAGE_ID_NOT_SET);
        mErrorHelper.performNullValidation(pBox, AppNucleusError.ERR_MSG_BOX_NOT_SET);
        
        // The box is set on the object before the lookup, so the caller's Message changes even if
        // the update fails.
        pMessage.setBox(pBox);
        
        Document document = getDocumentByMessageId(pMessage.getId());
        mErrorHelper.performNullValidation(document, AppNucleusError.ERR_MSG_MESSAGE_ID_NOT_SET);
        document.setContent(mGson.toJson(pMessage));
        mAppNucleusNative.updateDocument(document);
    }
    
    /** 
     *Used to lists all contacts in the contact list.
     *
     * @param pCriteriaString the p criteria string
     * @return The contact list.
     * 
     * @throws AppNucleusException the app nucleus exception
     */
    public List<Contact> listContacts(String pCriteriaString) throws AppNucleusException {
        
        String newCriteriaString = getNewCriteriaStringForDocumentContent(
                pCriteriaString);
        
        List<Contact> contacts = new ArrayList<Contact>();
        
        // get all documents in contact data set
        List<Document> documents = mAppNucleusNative.getDocuments(mContactsContext, CONTACTS_DATASET, newCriteriaString);

        // A null document list gives null, not an empty list.
        if (documents == null) {
            contacts = null;
        } else {
            
            // get a contact model for each document
            for (Document currentDocument: documents) {
                Contact currentContact = getContactFromDocument(currentDocument);
                if(currentContact != null) {
                    contacts.add(currentContact);
                }
            }
        }
        return contacts;
    }
    
    /**
     * Used to lists all contact groups in the application.
     *
     * @param pCriteriaString the p criteria string
     * @return The contact group list.
     * 
     * @throws AppNucleusException the app nucleus exception
     */
    public List<Contact> listContactGroups(String pCriteriaString) throws AppNucleusException {
        
        // Criteria filter only the groups; contacts are loaded unfiltered so every id in a group
        // can be resolved.
        String newCriteriaString = getNewCriteriaStringForDocumentContent(
                pCriteriaString);
        
        // get list of all contacts
        List<Contact> allContacts = listContacts(null);
        
        // create a contact Id to Contact map
        Map<String, Contact> contactIdToContactMap = new HashMap<String, Contact>();
        
        for (Contact currentContact : allContacts) {
            // Keyed by Contact.getId(), the value group documents list under "contacts".
            contactIdToContactMap.put(currentContact.getId(), currentContact);
        }
        
        // create an empty contacts list
        List<Contact> contacts = new ArrayList<Contact>();
        
        // Create a data set context
        AppNucleusContext context = new AppNucleusContext(CONTACTS_DATA_GROUP);
        
        // get all documents in contact group data set
        
        try {
            List<Document> contactGroupDocuments = mAppNucleusNative
                    .getDocuments(context, Messaging.CONTACT_GROUPS_DATASET, newCriteriaString);
            
            for (Document currentGroupDoc : contactGroupDocuments) {
                
                // A group with malformed content or no "contacts" array is skipped and the other
                // groups are still read.
                try {
                    // get list of contact ids
                    JSONObject contactGroupJson = new JSONObject(currentGroupDoc
                            .getContent());
                    
                    JSONArray contactIds = contactGroupJson
                            .getJSONArray("contacts");
                    
                    
                    // for each group add all contacts; ids are numbers or numeric strings in JSON
                    for (int i = 0; i < contactIds.length(); i++) {
                        Object currentContactId = contactIds.get(i);
                        
                        // Numeric strings go through Integer, so "007" becomes "7" and matches the
                        // key form of a numeric id. Ids of any other JSON type, such as longs or
                        // decimals, non-numeric strings and ids that no contact has are ignored.
                        Contact contact = null;
                        if (currentContactId instanceof Integer) {
                            
                            // get contact by id
                            contact = contactIdToContactMap.get(String.valueOf(currentContactId));
                            
                        } else if (currentContactId instanceof String) {
                            
                            try {
                                contact = contactIdToContactMap.get(String.valueOf(Integer
                                        .valueOf((String) currentContactId).intValue()));
                            } catch (NumberFormatException e) {
                            }
                            
                        }
                        if (contact != null) {
                            contacts.add(contact);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    
                }
            }
            
        } catch (AppNucleusException e) {
            // If the group query fails, the method returns the contacts gathered so far instead of
            // throwing.
            e.printStackTrace();
        }
        
        
        
        return contacts;
    }
    
    /**
     * Gets the own contact, i.e. the contact whose login name matches the current user's.
     *
     * @return The users current personal contact information
     * @throws AppNucleusException the app nucleus exception
     */
    public Contact getOwnContact() throws AppNucleusException {

        User userModel = mAppNucleusNative.getUser();
        
        List<Contact> contactModels = listContacts(null);
        
        
        // Returns null when there is no user or no contacts.
        if (userModel != null && contactModels.size() > 0) {
            
            for (Contact currentContactModel : contactModels) {
                // The first contact with an equal login name wins.
                if (userModel.getLoginName().equals(currentContactModel.getLoginName())) {
                    return currentContactModel;
                }
            }
        }
        
        // return null if not found
        return null;
    }
    
    /**
     * Get message object from document. Will deserialize content json to a message POJO.
     *
     * @param pDocument the p document
     * @return the message from document
     */
    private Message getMessageFromDocument(Document pDocument) {
        
        Message message = null;
        // Null content yields null, which callers use to skip the document.
        String content = pDocument.getContent();
        if (content != null) {
            // deserialize JSON
            message = mGson.fromJson(content, Message.class);
        }
        return message;
    }
    
    
    private Contact getContactFromDocument(Document pDocument) {
        
        Contact contact = null;
        String content = pDocument.getContent();
        if (content != null) {
            // deserialize JSON
            contact = mGson.fromJson(content, Contact.class);
        }
        return contact;
    }
    
    
    /**
     * Gets the document object related to a given message id.
     *
     * @param pId the p id
     * @return the document object
     */
    private Document getDocumentByMessageId(String pId) {

        Document document = null;
        
        try {
            // look for documents whose content has the given message id
            List<Document> documents = mAppNucleusNative.getDocuments(mMessagingContext, MESSAGES_DATASET, "{ content.id: " + JSONObject.quote(pId) + "}");
            // get first (and only) document in list; none for an unknown id
            document = documents.isEmpty() ? null : documents.get(0);
        } catch (AppNucleusException e) {
            
            // A failed query is only printed, and null is returned.
            e.printStackTrace();
        }

        return document;
    }
    

}
