package com.ralrador.android.sdk;

import java.util.List;

/**
 * POJO that represents a text message.
 * 
 *
 */
public class Message {
    

    /** Message id. */
    private String id;
    
    /** Contact unique id of the sender. */
    private String from;
    
    /** Ids of the contacts to whom the message should be delivered. */
    private List<String> to;
    
    /** Subject, for free usage and easier search. */
    private String subject;
    
    /** Message body. */
    private String body;
    
    /** Urgency level. */
    private int urgency;
    
    /** List of optional data and media attached. */
    private List<Attachment> attachments;
    
    /** time stamp when it was sent by the sender. */
    private String sentDate;
    
    /** time stamp when it was delivered to the recipient. */
    private String deliveryDate;
    
    /** time stamp when it was actually opened and read. */
    private String readDate;
    
    /** used to thread messages. */
    private String thread;
    
    /** 0 for instant messages. */
    private int type;
    
    /** id of the message being replied, if any. */
    private String responseTo;
    
    /** box in which the message is stored. */
    private String box;
    
    /** Enum for message boxes. */
    public enum Box {
        /**
         * These strings are what the box field holds and what the JSON carries. Changing them
         * stops getBox matching messages stored with the old values.
         */
        Inbox("INBOX"),
        Outbox("OUTBOX"),
        Sent("SENT");
        
        private final String value;
        
        private Box(String value) { this.value = value; }
        
        public String getValue() { return value; }
    }


    public String getId() {
        return id;
    }

    /**
     * Setters are package-private, so only classes in this package can fill a Message; other code
     * reads through the getters.
     */
    void setId(String id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    void setFrom(String from) {
        this.from = from;
    }
    
    /**
     * Holds contact user ids, one per recipient, as built from Contact.getUserId().
     */
    public List<String> getTo() {
        return to;
    }
    
    void setTo(List<String> to) {
        this.to = to;
    }

    public String getSubject() {
        return subject;
    }

    void setSubject(String subject) {
        this.subject = subject;
    }
    
    public String getBody() {
        return body;
    }

    void setBody(String body) {
        this.body = body;
    }
    
    public int getUrgency() {
        return urgency;
    }

    void setUrgency(int urgency) {
        this.urgency = urgency;
    }
    
    public List<Attachment> getAttachments() {
        return attachments;
    }
    
    void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public String getSentDate() {
        return sentDate;
    }

    void setSentDate(String sentDate) {
        this.sentDate = sentDate;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public String getReadDate() {
        return readDate;
    }

    void setReadDate(String readDate) {
        this.readDate = readDate;
    }

    public String getThread() {
        return thread;
    }

    void setThread(String thread) {
        this.thread = thread;
    }

    public int getType() {
        return type;
    }

    void setType(int type) {
        this.type = type;
    }

    public String getResponseTo() {
        return responseTo;
    }

    void setResponseTo(String responseTo) {
        this.responseTo = responseTo;
    }

    /**
     * The box is kept as its string value. A null or unrecognized string returns null rather than
     * throwing.
     */
    public Box getBox() {
        Box _box = null;
        if (Box.Inbox.getValue().equals(box)) {
            _box = Box.Inbox;
        } else if (Box.Outbox.getValue().equals(box)) {
            _box = Box.Outbox;
        } else if (Box.Sent.getValue().equals(box)) {
            _box = Box.Sent;
        }
        return _box;
    }

    /**
     * A null aBox throws NullPointerException here, so callers check it first.
     */
    void setBox(Box aBox) {
        box = aBox.getValue();
    }
}
