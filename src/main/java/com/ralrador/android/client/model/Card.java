/*
 * Holds one card record: string identifiers, display text, a long run of boolean flags, an expiry
 * time, a metadata map, a SHA-256 hex string and an ordered list of CardElement children. The
 * byte-array constructor and getBytes mirror each other over data streams, so the field order in
 * both must stay identical. clone copies the scalar fields but shares the map and leaves elements
 * empty. deepClone copies the map and deep-clones each element. The remaining logic derives state
 * from the elements: answered status, an integrity check against the stored hash, and lookup of
 * the "data" element's value.
 */
package com.ralrador.android.client.model;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.SHA256Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;

public class Card extends Updatable {

    /**
     * String fields default to empty rather than null because getBytes hands each one to writeUTF,
     * which cannot write null.
     */
    private String userUid = "";
    private String categoryUid = "";
    private String prototypeUid = "";
    private String nickname = "";
    private int infotype;
    /**
     * -1 marks a sequence that has not been set. It is stored as a raw int.
     */
    private int sequence = -1;
    /**
     * Epoch milliseconds. 0 means no expiry, which is how isExpired treats it.
     */
    private long expiration = 0L;
    private String title = "";
    private boolean isReadOnly = false;
    private boolean isPrivate = false;
    private boolean isNotMobile = false;
    private boolean isNotBrowser = false;
    private boolean isDelete = false;
    private boolean isMessage = false;
    private boolean noFax = false;
    private boolean noEmail = false;
    private boolean noSms = false;
    private boolean read = false;
    private boolean hasHeader = false;
    private boolean hasFooter = false;
    private boolean noExport = false;
    private boolean isNotify = false;
    private boolean isSendEnc = false;
    private boolean isUpdatable = false;
    private boolean isOneByOne = false;
    private boolean isMobileDelete = false;
    private boolean isMobileRemove = false;
    private boolean isBroadcast = false;
    private boolean isAckDisplay = false;
    private String lastAccess = "";
    private String lastDisplay = "";
    private boolean isDraft = false;
    private boolean reqDeleteFromWallet = false;
    private boolean reqDeleteFromAccount = false;
    private boolean isValidated = false;
    private boolean isNoNicknameDisplay = false;
    /**
     * Neither read by the byte constructor nor written by getBytes, so it resets to false across a
     * serialization round trip. isAnswered may latch it to true.
     */
    private boolean isAnswered;
    /**
     * Stored in the byte layout as one string built by GlobalHelper. clone hands the same instance
     * to the copy.
     */
    private Map<String, String> metaInfo = new HashMap<String, String>();
    /**
     * Hex digest of element content. validateIntegrity upper-cases both sides, so either letter
     * case matches.
     */
    private String SHA2 = "";
    // elements
    private List<CardElement> elements = new ArrayList<CardElement>();

    /**
     * Leaves every field at its declared default, with an empty element list and an empty metadata
     * map.
     */
    public Card() {

    }

    /**
     * Decodes the layout that getBytes writes, reading the fields in exactly the same order. Any
     * exception, such as a truncated stream, is swallowed. The card then keeps the fields read
     * before the failure and defaults for the rest.
     */
    public Card(byte[] data) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // The inherited lastUpdate string comes first, matching the first write in getBytes.
            setLastUpdate(dis.readUTF());
            setUserUid(dis.readUTF());
            setCategoryUid(dis.readUTF());
            setPrototypeUid(dis.readUTF());
            setNickname(dis.readUTF());
            setInfotype(dis.readInt());
            setTitle(dis.readUTF());
            setSequence(dis.readInt());
            setReadOnly(dis.readBoolean());
            setPrivate(dis.readBoolean());
            setNotMobile(dis.readBoolean());
            setNotBrowser(dis.readBoolean());
            setDelete(dis.readBoolean());
            setMessage(dis.readBoolean());
            setNoFax(dis.readBoolean());
            setNoEmail(dis.readBoolean());
            setNoSms(dis.readBoolean());
            setNoExport(dis.readBoolean());
            setNotify(dis.readBoolean());
            setSendEnc(dis.readBoolean());
            setUpdatable(dis.readBoolean());
            setOneByOne(dis.readBoolean());
            setMobileDelete(dis.readBoolean());
            setMobileRemove(dis.readBoolean());
            setBroadcast(dis.readBoolean());
            setRead(dis.readBoolean());
            setHasHeader(dis.readBoolean());
            setHasFooter(dis.readBoolean());
            // Expiry may be encoded as a UTF decimal string or as a raw 8-byte long.
            // readExpiration accepts both.
            setExpiration(readExpiration(dis));
            setAckDisplay(dis.readBoolean());
            setLastAccess(dis.readUTF());
            setLastDisplay(dis.readUTF());
            setDraft(dis.readBoolean());
            setReqDeleteFromWallet(dis.readBoolean());
            setReqDeleteFromAccount(dis.readBoolean());
            setValidated(dis.readBoolean());
            // Assigned to the field directly. getBytes writes it at the matching position, after
            // the validated flag.
            isNoNicknameDisplay = dis.readBoolean();
            setMetaInfo(GlobalHelper.getMapFromMetaInfo(dis.readUTF()));
            setSHA2(dis.readUTF());
            // A count of zero or less leaves elements empty. Each CardElement reads its own bytes
            // from the same stream, so the elements must come right after the hash string.
            int count = dis.readInt();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    CardElement element = new CardElement(dis);
                    elements.add(element);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Tries the string form first: it marks the position, reads a UTF string and parses it as a
     * long. If the read or the parse throws, it rewinds to the mark and reads 8 bytes as a long.
     * For example, the bytes for the UTF string "0" yield 0 directly. If both attempts throw, the
     * result is 0.
     */
    private long readExpiration(DataInputStream dis) {
        long expiration = 0;
        try {
            // The constructor's stream wraps a ByteArrayInputStream, which supports mark and
            // reset, so the later reset returns exactly here.
            dis.mark(dis.available());
            expiration = Long.parseLong(dis.readUTF());
        } catch (IOException | NumberFormatException e) {
            try {
                dis.reset();
                expiration = dis.readLong();
            } catch (IOException forException) {
            }
        }
        return expiration;
    }

    /**
     * Appends without checking for duplicates. Only code in the same package can call it.
     */
    void addElement(CardElement cardElement) {
        elements.add(cardElement);
    }

    /**
     * Returns the live list, not a copy, so changes made by callers alter this card. deepClone
     * relies on this to fill the new card.
     */
    public List<CardElement> getAllElements() {
        return elements;
    }

    /**
     * Writes the fields in the order the byte-array constructor reads them, so a change to either
     * must be matched in the other. Each string goes through writeUTF, which needs a non-null
     * value and throws for text over 65535 encoded bytes. uid is not part of this layout.
     */
    @Override
    public byte[] getBytes() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(getLastUpdate());
        dos.writeUTF(getUserUid());
        dos.writeUTF(getCategoryUid());
        dos.writeUTF(getPrototypeUid());
        dos.writeUTF(getNickname());

        dos.writeInt(getInfotype());
        dos.writeUTF(getTitle());
        dos.writeInt(getSequence());
        dos.writeBoolean(isReadOnly());
        dos.writeBoolean(isPrivate());
        dos.writeBoolean(isNotMobile());
        dos.writeBoolean(isNotBrowser());
        dos.writeBoolean(isDelete());
        dos.writeBoolean(isMessage());
        dos.writeBoolean(isNoFax());
        dos.writeBoolean(isNoEmail());
        dos.writeBoolean(isNoSms());
        dos.writeBoolean(isNoExport());
        dos.writeBoolean(isNotify());
        dos.writeBoolean(isSendEnc());
        dos.writeBoolean(isUpdatable());
        dos.writeBoolean(isOneByOne());
        dos.writeBoolean(isMobileDelete());
        dos.writeBoolean(isMobileRemove());
        dos.writeBoolean(isBroadcast());
        dos.writeBoolean(isRead());
        dos.writeBoolean(isHasHeader());
        dos.writeBoolean(isHasFooter());
        // Always written as a decimal string, so 86400000 becomes "86400000". readExpiration tries
        // this form first.
        String expiration = Long.toString(getExpiration());
        dos.writeUTF(expiration);
        dos.writeBoolean(isAckDisplay());
        dos.writeUTF(getLastAccess());
        dos.writeUTF(getLastDisplay());
        dos.writeBoolean(isDraft());
        dos.writeBoolean(getReqDeleteFromWallet());
        dos.writeBoolean(getReqDeleteFromAccount());
        dos.writeBoolean(isValidated());
        dos.writeBoolean(isNoNicknameDisplay);
        dos.writeUTF(GlobalHelper.getMetaInfoStringFromMap(getMetaInfo()));
        dos.writeUTF(getSHA2());

        // The count comes before the elements so that the constructor knows how many CardElement
        // records to read.
        dos.writeInt(elements.size());
        if (elements != null) {
            for (CardElement element : elements) {
                element.writeElement(dos);
            }
        }
        dos.flush();

        return baos.toByteArray();
    }

    /**
     * Shows the title, or the nickname when the title is the empty string.
     */
    @Override
    public String toString() {
        return !getTitle().equals("") ? getTitle() : getNickname();
    }


    /**
     * Copies uid and every scalar field, but the copy's element list starts empty. Its metadata
     * map is the same instance as this card's, so an edit to either map shows in both. Use
     * deepClone when elements or an independent map are needed.
     */
    @Override
    public Card clone() {
        Card card = new Card();
        card.setUid(this.uid);
        card.setUserUid(this.userUid);
        card.setCategoryUid(this.categoryUid);
        card.setPrototypeUid(this.prototypeUid);
        card.setNickname(this.nickname);
        card.setInfotype(this.infotype);
        card.setTitle(this.title);
        card.setSequence(this.sequence);
        card.setReadOnly(this.isReadOnly);
        card.setPrivate(this.isPrivate);
        card.setNotMobile(this.isNotMobile);
        card.setNotBrowser(this.isNotBrowser);
        card.setDelete(this.isDelete);
        card.setMessage(this.isMessage);
        card.setNoFax(this.noFax);
        card.setNoEmail(this.noEmail);
        card.setNoSms(this.noSms);
        card.setNoExport(this.noExport);
        card.setNotify(this.isNotify);
        card.setSendEnc(this.isSendEnc);
        card.setUpdatable(this.isUpdatable);
        card.setOneByOne(this.isOneByOne);
        card.setMobileDelete(this.isMobileDelete);
        card.setMobileRemove(this.isMobileRemove);
        card.setBroadcast(this.isBroadcast);
        card.setRead(this.read);
        card.setHasHeader(this.hasHeader);
        card.setHasFooter(this.hasFooter);
        card.setExpiration(expiration);
        card.setLastUpdate(this.lastUpdate);
        card.setAckDisplay(this.isAckDisplay);
        card.setLastAccess(this.lastAccess);
        card.setLastDisplay(this.lastDisplay);
        card.setDraft(this.isDraft);
        card.setReqDeleteFromWallet(this.reqDeleteFromWallet);
        card.setReqDeleteFromAccount(this.reqDeleteFromAccount);
        card.setValidated(this.isValidated);
        card.isNoNicknameDisplay = this.isNoNicknameDisplay;
        card.setAnswered(this.isAnswered);
        // Shared reference, not a copy.
        card.setMetaInfo(this.metaInfo);
        card.setSHA2(this.SHA2);
        return card;
    }

    /**
     * Same field copies as clone, but the copy gets its own metadata map (null if this card's is
     * null) plus a deep clone of each element, kept in the same order.
     */
    public Card deepClone() {
        Card card = new Card();
        card.setUid(this.uid);
        card.setLastUpdate(this.lastUpdate);
        card.setUserUid(this.userUid);
        card.setCategoryUid(this.categoryUid);
        card.setPrototypeUid(this.prototypeUid);
        card.setNickname(this.nickname);
        card.setInfotype(this.infotype);
        card.setTitle(this.title);
        card.setSequence(this.sequence);
        card.setReadOnly(this.isReadOnly);
        card.setPrivate(this.isPrivate);
        card.setNotMobile(this.isNotMobile);
        card.setNotBrowser(this.isNotBrowser);
        card.setDelete(this.isDelete);
        card.setMessage(this.isMessage);
        card.setNoFax(this.noFax);
        card.setNoEmail(this.noEmail);
        card.setNoSms(this.noSms);
        card.setNoExport(this.noExport);
        card.setNotify(this.isNotify);
        card.setSendEnc(this.isSendEnc);
        card.setUpdatable(this.isUpdatable);
        card.setOneByOne(this.isOneByOne);
        card.setMobileDelete(this.isMobileDelete);
        card.setMobileRemove(this.isMobileRemove);
        card.setBroadcast(this.isBroadcast);
        card.setRead(this.read);
        card.setHasHeader(this.hasHeader);
        card.setHasFooter(this.hasFooter);
        card.setExpiration(expiration);
        card.setLastUpdate(this.lastUpdate);
        card.setAckDisplay(this.isAckDisplay);
        card.setLastAccess(this.lastAccess);
        card.setLastDisplay(this.lastDisplay);
        card.setDraft(this.isDraft);
        card.setReqDeleteFromWallet(this.reqDeleteFromWallet);
        card.setReqDeleteFromAccount(this.reqDeleteFromAccount);
        card.setValidated(this.isValidated);
        card.isNoNicknameDisplay = this.isNoNicknameDisplay;
        card.setAnswered(this.isAnswered);
        card.setMetaInfo(this.metaInfo == null ? null : new HashMap<String, String>(this.metaInfo));
        card.setSHA2(this.SHA2);
        // Adds through the live list returned by getAllElements, so the clones land directly in
        // the new card.
        for (CardElement subElement : this.getAllElements()) {
            CardElement newSubElement = subElement.deepClone();
            card.getAllElements().add(newSubElement);
        }
        return card;
    }

    /**
     * Asks each top-level element in order for a match through getSubElement and returns the first
     * non-null result. It returns null when nothing matches or the card has no elements.
     */
    public CardElement getCardElement(String uid) {
        CardElement result = null;
        for (CardElement eachCardElement : elements) {
            result = eachCardElement.getSubElement(uid);
            if (result != null) {
                break;
            }
        }
        return result;
    }

    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * @param isNotMobile the isNotMobile to set
     */
    public void setNotMobile(boolean isNotMobile) {
        this.isNotMobile = isNotMobile;
    }

    /**
     * @return the isNotMobile
     */
    public boolean isNotMobile() {
        return isNotMobile;
    }

    /**
     * @param isNotBrowser the isNotBrowser to set
     */
    public void setNotBrowser(boolean isNotBrowser) {
        this.isNotBrowser = isNotBrowser;
    }

    /**
     * @return the isNotBrowser
     */
    public boolean isNotBrowser() {
        return isNotBrowser;
    }

    /**
     * @param noEmail the noEmail to set
     */
    public void setNoEmail(boolean noEmail) {
        this.noEmail = noEmail;
    }

    /**
     * @return the noEmail
     */
    public boolean isNoEmail() {
        return noEmail;
    }

    /**
     * @param noFax the noFax to set
     */
    public void setNoFax(boolean noFax) {
        this.noFax = noFax;
    }

    /**
     * @return the noFax
     */
    public boolean isNoFax() {
        return noFax;
    }

    /**
     * @param noSms the noSms to set
     */
    public void setNoSms(boolean noSms) {
        this.noSms = noSms;
    }

    /**
     * @return the noSms
     */
    public boolean isNoSms() {
        return noSms;
    }

    /**
     * @param noExport the noExport to set
     */
    public void setNoExport(boolean noExport) {
        this.noExport = noExport;
    }

    /**
     * @return the noExport
     */
    public boolean isNoExport() {
        return noExport;
    }

    /**
     * @param isNotify the isNotify to set
     */
    public void setNotify(boolean isNotify) {
        this.isNotify = isNotify;
    }

    /**
     * @return the isNotify
     */
    public boolean isNotify() {
        return isNotify;
    }

    /**
     * @param isSendEnc the isSendEnc to set
     */
    public void setSendEnc(boolean isSendEnc) {
        this.isSendEnc = isSendEnc;
    }

    /**
     * @return the isSendEnc
     */
    public boolean isSendEnc() {
        return isSendEnc;
    }

    /**
     * @param isMessage the isMessage to set
     */
    public void setMessage(boolean isMessage) {
        this.isMessage = isMessage;
    }

    /**
     * @return the isMessage
     */
    public boolean isMessage() {
        return isMessage;
    }

    /**
     * @param isUpdatable the isUpdatable to set
     */
    public void setUpdatable(boolean isUpdatable) {
        this.isUpdatable = isUpdatable;
    }

    /**
     * @return the isUpdatable
     */
    public boolean isUpdatable() {
        return isUpdatable;
    }

    /**
     * @param isMobileDelete the isMobileDelete to set
     */
    public void setMobileDelete(boolean isMobileDelete) {
        this.isMobileDelete = isMobileDelete;
    }

    /**
     * @return the isMobileDelete
     */
    public boolean isMobileDelete() {
        return isMobileDelete;
    }

    /**
     * @param isMoblieRemove the isMoblieRemove to set
     */
    public void setMobileRemove(boolean isMoblieRemove) {
        this.isMobileRemove = isMoblieRemove;
    }

    /**
     * @return the isMobileRemove
     */
    public boolean isMobileRemove() {
        return isMobileRemove;
    }

    /**
     * @param isOneByOne the isOneByOne to set
     */
    public void setOneByOne(boolean isOneByOne) {
        this.isOneByOne = isOneByOne;
    }

    /**
     * @return the isOneByOne
     */
    public boolean isOneByOne() {
        return isOneByOne;
    }

    /**
     * @param isBroadcast the isBroadcast to set
     */
    public void setBroadcast(boolean isBroadcast) {
        this.isBroadcast = isBroadcast;
    }

    /**
     * @return the isBroadcast
     */
    public boolean isBroadcast() {
        return isBroadcast;
    }

    /**
     * @param isDelete the isDelete to set
     */
    public void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    /**
     * @return the isDelete
     */
    public boolean isDelete() {
        return isDelete;
    }

    /**
     * @param isAckDisplay the isAckDisplay to set
     */
    public void setAckDisplay(boolean isAckDisplay) {
        this.isAckDisplay = isAckDisplay;
    }

    /**
     * @return the isAckDisplay
     */
    public boolean isAckDisplay() {
        return isAckDisplay;
    }

    /**
     * @param accessTime the accessTime to set
     */
    public void setLastAccess(String accessTime) {
        this.lastAccess = accessTime;
    }

    /**
     * @return the lastAccess
     */
    public String getLastAccess() {
        return lastAccess;
    }

    /**
     * @param displayTime the displayTime to set
     */
    public void setLastDisplay(String displayTime) {
        this.lastDisplay = displayTime;
    }

    /**
     * @return the lastDisplay
     */
    public String getLastDisplay() {
        return lastDisplay;
    }

    /**
     * @param read the read to set
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * @return the read
     */
    public boolean isRead() {
        return read;
    }

    /**
     * @param nickname the nickname to set
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * @return the nickname
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * @param infotype the infotype to set
     */
    public void setInfotype(int infotype) {
        this.infotype = infotype;
    }

    /**
     * @return the infotype
     */
    public int getInfotype() {
        return infotype;
    }

    /**
     * @param sequence the sequence to set
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * @return the sequence
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * @param expiration the expiration to set
     */
    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    /**
     * @return the expiration
     */
    public long getExpiration() {
        return expiration;
    }


    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param userUid the userUid to set
     */
    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    /**
     * @return the userUid
     */
    public String getUserUid() {
        return userUid;
    }

    /**
     * @param categoryUid the categoryUid to set
     */
    public void setCategoryUid(String categoryUid) {
        this.categoryUid = categoryUid;
    }

    /**
     * @return the categoryUid
     */
    public String getCategoryUid() {
        return categoryUid;
    }

    /**
     * @param prototypeUid the prototypeUid to set
     */
    public void setPrototypeUid(String prototypeUid) {
        this.prototypeUid = prototypeUid;
    }

    /**
     * @return the prototypeUid
     */
    public String getPrototypeUid() {
        return prototypeUid;
    }

    /**
     * @param isValidated the isValidated to set
     */
    public void setValidated(boolean isValidated) {
        this.isValidated = isValidated;
    }

    /**
     * @return the isValidated
     */
    public boolean isValidated() {
        return isValidated;
    }

    public void setDraft(boolean isDraft) {
        this.isDraft = isDraft;
    }

    public boolean isDraft() {
        return isDraft;
    }

    public void setReqDeleteFromWallet(boolean reqDeleteFromWallet) {
        this.reqDeleteFromWallet = reqDeleteFromWallet;
    }

    public boolean getReqDeleteFromWallet() {
        return reqDeleteFromWallet;
    }

    public void setReqDeleteFromAccount(boolean reqDeleteFromAccount) {
        this.reqDeleteFromAccount = reqDeleteFromAccount;
    }

    public boolean getReqDeleteFromAccount() {
        return reqDeleteFromAccount;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public boolean isHasHeader() {
        return hasHeader;
    }

    public void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    public boolean isHasFooter() {
        return hasFooter;
    }

    /**
     * If the flag is already true it is returned without a scan. Otherwise every element is
     * checked, and the flag latches to true only when at least one element is a question or form
     * and every such element reports an answer. Later calls then skip the scan.
     */
    public boolean isAnswered() {
        if (!isAnswered) {
            boolean isQuestionCard = false;
            // Starts true so that only question and form elements can clear it. isQuestionCard
            // keeps a card without any such element from counting as answered.
            boolean alreadyAnswered = true;

            for (CardElement element : this.getAllElements()) {
                if (element.isQuestion() || element.isForm()) {
                    isQuestionCard = true;
                    if (!element.isAnswer()) {
                        alreadyAnswered = false;
                    }
                }
            }
            // Example: [answered question, text, unanswered form] leaves the flag false. [answered
            // question, answered form] sets it true.
            if (isQuestionCard && alreadyAnswered) {
                isAnswered = true;
            }
        }
        return isAnswered;
    }

    public void setAnswered(boolean isAnswered) {
        this.isAnswered = isAnswered;
    }

    public Map<String, String> getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(Map<String, String> metaInfo) {
        this.metaInfo = metaInfo;
    }

    public String getSHA2() {
        return SHA2;
    }

    public void setSHA2(String sHA2) {
        SHA2 = sHA2;
    }

    public boolean canBeDeletedFromWallet() {
        // A draft can always be removed locally; otherwise the mobile-remove flag decides.
        return isDraft() || isMobileRemove();
    }

    public boolean canBeDeletedFromServer() {
        // A draft can always be deleted on the server; otherwise the mobile-delete flag decides.
        return isDraft() || isMobileDelete();
    }

    public boolean canBeUpdated() {
        // && binds tighter than ||, so this is isDraft() || (!isReadOnly() && isUpdatable()). A
        // read-only draft still returns true.
        return isDraft() || !isReadOnly() && isUpdatable();
    }

    /**
     * Checks only cards of info type 12 or 13; other types return without any check. Each
     * element's value is hashed as UTF-8 with SHA256Crypto, hex-encoded, upper-cased, and compared
     * with the card's single SHA2 ignoring case. So every element must hash to that same value,
     * and a card of these types with no elements passes.
     */
    public void validateIntegrity() throws DvException {

        // Validate only cards of info type 12 or 13
        if (getInfotype() == 12 || getInfotype() == 13) {
            int elementsSize = elements.size();
            SHA256Crypto sha256Crypto = new SHA256Crypto();

            // Elements are checked in list order and the first mismatch ends the loop by throwing.
            for (int i = 0; i < elementsSize; i++) {
                CardElement cardElement = elements.get(i);
                try {
                    // UTF-8 is a charset every Java platform must support, so the
                    // UnsupportedEncodingException branch below is not reached.
                    String contentSHA2 = new String(Hex.encode(sha256Crypto.getHash(cardElement.getValue().getBytes("UTF-8")))).toUpperCase();
                    String cardSHA2 = getSHA2();
                    // A null stored hash counts as a mismatch.
                    if (cardSHA2 == null || !contentSHA2.equals(cardSHA2.toUpperCase())) {

                        DvException.ExtraInfo extraInfo = new DvException.ExtraInfo();
                        extraInfo.uid = getUid();
                        extraInfo.uidType = "card";
                        ArrayList<DvException.ExtraInfo> extraInfoList = new ArrayList<>();
                        extraInfoList.add(extraInfo);


                        // Error code 8456 carries one ExtraInfo that names this card's uid with
                        // type "card".
                        throw new DvException(8456, "", extraInfoList);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * 0 means the card never expires. Otherwise it is expired once the current epoch time passes
     * the expiry: with expiration 5000, it is expired at 5001 but not at exactly 5000.
     */
    public boolean isExpired() {
        return expiration != 0 && expiration < new Date().getTime();
    }

    /**
     * Returns the value of the first top-level element whose name equals "data" ignoring case, or
     * null when none does. Nested elements are not searched.
     */
    public String getElementValue() {

        String content = null;
        List<CardElement> elements = getAllElements();

        for (CardElement element : elements) {
            if (element.getName().equalsIgnoreCase("data")) {
                content = element.getValue();
                break;
            }
        }
        return content;
    }
}
