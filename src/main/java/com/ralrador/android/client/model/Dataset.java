/*
 * Holds one dataset's settings: descriptive strings, a sequence number, an info type, a set of
 * boolean flags and an ordered list of DatasetElement children. An instance can be built empty,
 * from a name, icon, sequence and card flag, as a deep copy of another Dataset, or by reading the
 * byte form that getBytes writes. The byte constructor and getBytes must handle the fields in the
 * same order, and each DatasetElement must read back exactly the bytes its writeElement wrote. The
 * uid is copied by the copy constructor but is neither written nor read in the byte form.
 */
package com.ralrador.android.client.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Dataset extends Updatable {

    /**
     * String fields start as "" because DataOutputStream.writeUTF throws NullPointerException on
     * null; passing null to a setter makes getBytes fail.
     */
    private String catUid = "";
    private String name = "";
    private String displayName = "";
    private String metaInfo = "";
    private String description = "";
    private String icon = "";
    private int sequence;
    private boolean isPrivate = false;
    private boolean isReadonly;
    private boolean isNotMobile = false;
    private boolean isNotBrowser = false;
    private boolean noEmail = false;
    private boolean noFax = false;
    private boolean noSms = false;
    private boolean noExport = false;
    private boolean isNotify = false;
    private boolean isSendEnc = false;
    private boolean isMessage = false;
    private boolean isMobileCreate = false;
    private boolean isUpdatable = false;
    private boolean isMobileDelete = false;
    private boolean isMobileRemove = false;
    private boolean isOneByOne = false;
    /**
     * Not copied by the copy constructor and not part of the byte form, so copies and rebuilt
     * instances start with false.
     */
    private boolean isDelete;
    private boolean isAckDisplay = false;
    private boolean isNoNicknameDisplay = false;
    private boolean isListCards;
    /**
     * The only flag that defaults to true.
     */
    private boolean isVisible = true;
    /**
     * The values 4 and 10 make isMessage report true whatever the stored message flag is.
     */
    private int infoType;
    /**
     * Kept in insertion order; the byte form writes and reads the elements in this order.
     */
    private List<DatasetElement> elements = new ArrayList<DatasetElement>();

    public Dataset() {
        super();
    }

    /**
     * Copies the uid and last update through the inherited setters, then every field carried by
     * the byte form, using the same field order as getBytes.
     */
    public Dataset(Dataset prot) {
        this.setUid(prot.getUid());
        this.setLastUpdate(prot.getLastUpdate());

        this.setCategoryUid(prot.getCategoryUid());
        this.setName(prot.getName());
        this.setDisplayName(prot.getDisplayName());
        this.setIcon(prot.getIcon());
        this.setMetaInfo(prot.getMetaInfo());
        this.setDescription(prot.getDescription());
        this.setSequence(prot.getSequence());
        this.setInfoType(prot.getInfoType());
        this.setListCards(prot.isListCards());

        this.setReadonly(prot.isReadonly());
        this.setPrivate(prot.isPrivate());
        this.setNotMobile(prot.isNotMobile());
        this.setNotBrowser(prot.isNotBrowser());
        this.setNoEmail(prot.isNoEmail());
        this.setNoFax(prot.isNoFax());
        this.setNoSms(prot.isNoSms());
        this.setNoExport(prot.isNoExport());
        // setMessage receives the derived isMessage value, so copying a dataset with infoType 4
        // and the flag false stores the flag as true in the copy.
        this.setNotify(prot.isNotify());
        this.setSendEnc(prot.isSendEnc());
        this.setMessage(prot.isMessage());
        this.setMobileCreate(prot.isMobileCreate());
        this.setUpdatable(prot.isUpdatable());
        this.setMobileDelete(prot.isMobileDelete());
        this.setMobileRemove(prot.isMobileRemove());
        this.setOneByOne(prot.isOneByOne());
        this.setAckDisplay(prot.isAckDisplay());
        this.setNoNicknameDisplay(prot.isNoNicknameDisplay());
        this.setVisible(prot.isVisible());

        // deep clones
        DatasetElement subElement;
        // Each element is cloned with deepClone, so changing an element of the copy leaves the
        // source dataset's elements untouched.
        for (DatasetElement element : prot.getElements()) {
            subElement = element.deepClone();
            this.getElements().add(subElement);
        }
    }

    /**
     * Fields not set here keep their declared defaults, including an empty category uid and
     * infoType 0.
     */
    public Dataset(String nameP, String iconP, int sequenceP, boolean isListCards) {
        setName(nameP);
        setIcon(iconP);
        this.setSequence(sequenceP);
        this.setListCards(isListCards);
    }

    /**
     * Rebuilds a dataset from bytes written by getBytes; the uid is not in this form and is left
     * as Updatable sets it. If the data ends early or an element fails to parse, the exception is
     * caught, reading stops there, and the fields and elements read so far keep their values while
     * the rest keep their defaults.
     */
    public Dataset(byte[] b) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
        try {
            // The last update comes first, matching the first value getBytes writes.
            setLastUpdate(dis.readUTF());

            setCategoryUid(dis.readUTF());
            setName(dis.readUTF());
            setDisplayName(dis.readUTF());
            setIcon(dis.readUTF());
            setMetaInfo(dis.readUTF());
            setDescription(dis.readUTF());
            setSequence(dis.readInt());
            setInfoType(dis.readInt());
            setListCards(dis.readBoolean());

            setReadonly(dis.readBoolean());
            setPrivate(dis.readBoolean());
            setNotMobile(dis.readBoolean());
            setNotBrowser(dis.readBoolean());
            setNoEmail(dis.readBoolean());
            setNoFax(dis.readBoolean());
            setNoSms(dis.readBoolean());
            setNoExport(dis.readBoolean());
            setNotify(dis.readBoolean());
            setSendEnc(dis.readBoolean());
            setMessage(dis.readBoolean());
            setMobileCreate(dis.readBoolean());
            setUpdatable(dis.readBoolean());
            setMobileDelete(dis.readBoolean());
            setMobileRemove(dis.readBoolean());
            setOneByOne(dis.readBoolean());
            setAckDisplay(dis.readBoolean());
            setNoNicknameDisplay(dis.readBoolean());
            setVisible(dis.readBoolean());

            // A count of zero or less reads no elements.
            int count = dis.readInt();
            if (count > 0) {
                for (int idx = 0; idx < count;) {
                    // DatasetElement consumes its own bytes from the shared stream, leaving it
                    // positioned at the next element.
                    DatasetElement element = new DatasetElement(dis);
                    elements.add(element);
                    idx++;
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Delegates to the copy constructor, so the isDelete flag is not carried over.
     */
    public Dataset deepClone() {
        return new Dataset(this);
    }

    /**
     * Does no null or duplicate check; adding the same element twice lists it twice.
     */
    public void addElement(DatasetElement deProt) {
        elements.add(deProt);
    }

    /**
     * Returns the live list rather than a copy, so callers' changes alter this dataset; the copy
     * constructor relies on this to add its clones.
     */
    public List<DatasetElement> getElements() {
        return elements;
    }

    /**
     * Writes seven UTF strings, two ints, twenty booleans, the element count and then each
     * element. With every string empty and no elements the result is 7 × 2 + 2 × 4 + 20 + 4 = 46
     * bytes, since writeUTF writes a two-byte length before each string. writeUTF throws
     * UTFDataFormatException for a string whose encoded form exceeds 65535 bytes.
     */
    public byte[] getBytes() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);

        d.writeUTF(getLastUpdate());

        d.writeUTF(getCategoryUid());
        d.writeUTF(getName());
        d.writeUTF(getDisplayName());
        d.writeUTF(getIcon());
        d.writeUTF(getMetaInfo());
        d.writeUTF(getDescription());
        d.writeInt(getSequence());
        d.writeInt(getInfoType());
        d.writeBoolean(isListCards());

        d.writeBoolean(isReadonly());
        d.writeBoolean(isPrivate());
        d.writeBoolean(isNotMobile());
        d.writeBoolean(isNotBrowser());
        d.writeBoolean(isNoEmail());
        d.writeBoolean(isNoFax());
        d.writeBoolean(isNoSms());
        d.writeBoolean(isNoExport());
        d.writeBoolean(isNotify());
        d.writeBoolean(isSendEnc());
        // Writes the derived isMessage value, so infoType 4 or 10 is read back as a stored message
        // flag of true.
        d.writeBoolean(isMessage());
        d.writeBoolean(isMobileCreate());
        d.writeBoolean(isUpdatable());
        d.writeBoolean(isMobileDelete());
        d.writeBoolean(isMobileRemove());
        d.writeBoolean(isOneByOne());
        d.writeBoolean(isAckDisplay());
        d.writeBoolean(isNoNicknameDisplay());
        d.writeBoolean(isVisible());

        // The count goes before the elements so the byte constructor knows how many to read.
        d.writeInt(elements.size());
        if (elements != null) {
            for (DatasetElement element : elements) {
                element.writeElement(d);
            }
        }

        // Flushes the data stream into the byte buffer before the array is taken.
        d.flush();

        return b.toByteArray();
    }

    /**
     * Returns the internal name, not the display name.
     */
    public String toString() {
        return getName();
    }

    public void setReadonly(boolean isReadonly) {
        this.isReadonly = isReadonly;
    }

    public boolean isReadonly() {
        return isReadonly;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setNotMobile(boolean isNotMobile) {
        this.isNotMobile = isNotMobile;
    }

    public boolean isNotMobile() {
        return isNotMobile;
    }

    public void setNotBrowser(boolean isNotBrowser) {
        this.isNotBrowser = isNotBrowser;
    }

    public boolean isNotBrowser() {
        return isNotBrowser;
    }

    public void setNoEmail(boolean noEmail) {
        this.noEmail = noEmail;
    }

    public boolean isNoEmail() {
        return noEmail;
    }

    public void setNoFax(boolean noFax) {
        this.noFax = noFax;
    }

    public boolean isNoFax() {
        return noFax;
    }

    public void setNoSms(boolean noSms) {
        this.noSms = noSms;
    }

    public boolean isNoSms() {
        return noSms;
    }

    public void setNoExport(boolean noExport) {
        this.noExport = noExport;
    }

    public boolean isNoExport() {
        return noExport;
    }

    public void setNotify(boolean isNotify) {
        this.isNotify = isNotify;
    }

    public boolean isNotify() {
        return isNotify;
    }

    public void setSendEnc(boolean isSendEnc) {
        this.isSendEnc = isSendEnc;
    }

    public boolean isSendEnc() {
        return isSendEnc;
    }

    public void setMessage(boolean isMessage) {
        this.isMessage = isMessage;
    }

    /**
     * For example, infoType 10 with the flag false returns true, while infoType 3 returns only the
     * stored flag.
     */
    public boolean isMessage() {
        return infoType == 4
                || infoType == 10 || isMessage;
    }

    public void setMobileCreate(boolean isMobileCreate) {
        this.isMobileCreate = isMobileCreate;
    }

    public boolean isMobileCreate() {
        return isMobileCreate;
    }

    public void setUpdatable(boolean isUpdatable) {
        this.isUpdatable = isUpdatable;
    }

    public boolean isUpdatable() {
        return isUpdatable;
    }

    public void setMobileDelete(boolean isMobileDelete) {
        this.isMobileDelete = isMobileDelete;
    }

    public boolean isMobileDelete() {
        return isMobileDelete;
    }

    public void setMobileRemove(boolean isMobileRemove) {
        this.isMobileRemove = isMobileRemove;
    }

    public boolean isMobileRemove() {
        return isMobileRemove;
    }

    public void setOneByOne(boolean isOneByOne) {
        this.isOneByOne = isOneByOne;
    }

    public boolean isOneByOne() {
        return isOneByOne;
    }

    /**
     * Not part of the copy constructor or the byte form, so it is kept only on this instance.
     */
    public void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setAckDisplay(boolean isAckDisplay) {
        this.isAckDisplay = isAckDisplay;
    }

    public boolean isAckDisplay() {
        return isAckDisplay;
    }

    public void setNoNicknameDisplay(boolean isNoNicknameDisplay) {
        this.isNoNicknameDisplay = isNoNicknameDisplay;
    }

    public boolean isNoNicknameDisplay() {
        return true;
    }

    public void setListCards(boolean isListCards) {
        this.isListCards = isListCards;
    }

    public boolean isListCards() {
        return isListCards;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setCategoryUid(String catUid) {
        this.catUid = catUid;
    }

    public String getCategoryUid() {
        return catUid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    public void setMetaInfo(String metaInfo) {
        this.metaInfo = metaInfo;
    }

    public String getMetaInfo() {
        return metaInfo;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * Changing the info type can change what isMessage returns without the message flag being
     * touched.
     */
    public void setInfoType(int infoType) {
        this.infoType = infoType;
    }

    public int getInfoType() {
        return infoType;
    }

}
