/*
 * Models one node of a tree of dataset element definitions: descriptive strings, integer limits
 * and type codes, delivery and display flags, and an ordered list of child elements. Trees are
 * copied recursively, because the copy constructor calls deepClone on each child and deepClone
 * calls the copy constructor again. writeElement and the package-private stream constructor form a
 * matched binary format: writeElement emits the fields in a fixed order, then a child count, then
 * each child's full record, and the stream constructor reads them back in that order, recursing
 * for the children. getProtoElement finds an element anywhere in the tree by uid.
 */
package com.ralrador.android.client.model;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DatasetElement {
	/**
	 * Log tag used only when the display attributes cannot be read from the stream.
	 */
	private static final String TAG = "DatasetElement";

	private String uid = "";
	private String name = "";
	private String displayName = "";
	private int minOccurs = 0;
	private int maxOccurs = 0;

	private int type;
	private int fieldType;
	private String pattern = "";
	private String defaultValue = "";
	private String description = "";
	private String mimeType = "";
	private String nextUid = "";

	private boolean isNoValue;
	private int value;
	private boolean isReadOnly;
	private boolean isNotMobile;
	private boolean isNotBrowser;
	private boolean noEmail = false;
	private boolean noFax = false;
	private boolean noSms = false;
	private boolean noExport = false;
	/**
	 * Header and footer start at -1, not 0, so an element built with the empty constructor writes
	 * -1 into both slots of the stream format.
	 */
	private int header = -1;
	private int footer = -1;

	// Form Attributes
	private boolean isForm;
	private boolean isQuestion;
	private int answerMin;
	private int answerMax;
	private boolean isFreeText;

	private boolean isMobileUpdate = false;
	private boolean isUrl = false;

	private String sequence = "";

	private String icon = "";
	private String iconAlt = "";
	private String color = "";
	private String backgroundColor = "";
	
	private String list = "";

	/**
	 * Child elements in order; writeElement, the stream constructor and getProtoElement all follow
	 * this order. It starts as an empty list so a fresh element can be iterated and written
	 * without a null check.
	 */
	private List<DatasetElement> elements = new ArrayList<DatasetElement>();

	private String lastUpdateDate = "";

	private String encoding = "";


	public DatasetElement() {

	}

	/**
	 * Copies every scalar and string field from the prototype, then gives this element its own new
	 * child list filled with deep clones. Adding or removing children on the copy therefore never
	 * changes the prototype's tree. Strings are shared, which is harmless because they are
	 * immutable.
	 */
	public DatasetElement(DatasetElement prototypeElement) {
		this.setUid(prototypeElement.getUid());
		this.setName(prototypeElement.getName());
		this.setDisplayName(prototypeElement.getDisplayName());
		this.setType(prototypeElement.getType());
		this.setMinOccurs(prototypeElement.getMinOccurs());
		this.setMaxOccurs(prototypeElement.getMaxOccurs());
		this.setFieldType(prototypeElement.getFieldType());
		this.setPattern(prototypeElement.getPattern());
		this.setDefaultValue(prototypeElement.getDefaultValue());
		this.setMimeType(prototypeElement.getMimeType());
		this.setNextUid(prototypeElement.getNextUid());
		this.setDescription(prototypeElement.getDescription());

		this.setNoValue(prototypeElement.isNoValue());
		this.setValue(prototypeElement.getValue());
		this.setReadOnly(prototypeElement.isReadOnly());
		this.setNotMobile(prototypeElement.isNotMobile());
		this.setMobileUpdate(prototypeElement.isMobileUpdate());
		this.setNotBrowser(prototypeElement.isNotBrowser());
		this.setNoEmail(prototypeElement.isNoEmail());
		this.setNoFax(prototypeElement.isNoFax());
		this.setNoSms(prototypeElement.isNoSms());
		this.setNoExport(prototypeElement.isNoExport());
		this.setHeader(prototypeElement.getHeader());
		this.setFooter(prototypeElement.getFooter());
		this.setForm(prototypeElement.isForm());
		this.setQuestion(prototypeElement.isQuestion());
		this.setAnswerMin(prototypeElement.getAnswerMin());
		this.setAnswerMax(prototypeElement.getAnswerMax());
		this.setFreeText(prototypeElement.isFreeText);
		this.setMobileUpdate(prototypeElement.isMobileUpdate());
		this.setUrl(prototypeElement.isUrl());

		this.setEncoding(prototypeElement.getEncoding());

		this.setIcon(prototypeElement.getIcon());
		this.setIconAlt(prototypeElement.getIconAlt());
		this.setColor(prototypeElement.getColor());
		this.setList(prototypeElement.getList());
		this.setBackgroundColor(prototypeElement.getBackgroundColor());

		this.setLastUpdateDate(prototypeElement.getLastUpdateDate());

		// The fresh list replaces the initial one, and each child goes through deepClone, which
		// comes back into this constructor. A tree three levels deep is therefore copied on all
		// three levels.
		this.setElements(new ArrayList<DatasetElement>());
		for (DatasetElement subElement : prototypeElement.getElements()) {
			DatasetElement newSubElement = subElement.deepClone();
			this.getElements().add(newSubElement);
		}
	}

	// Read and reinstantiate
	DatasetElement(DataInputStream dis) throws IOException {

		// The read order must match writeElement field for field. Reordering or adding a field on
		// only one side shifts every later value: an int would then be read from the bytes of a
		// boolean and the length prefix of a string.
		this.setUid(dis.readUTF());
		this.setName(dis.readUTF());
		this.setDisplayName(dis.readUTF());

		this.setType(dis.readInt());
		this.setMinOccurs(dis.readInt());
		this.setMaxOccurs(dis.readInt());
		this.setFieldType(dis.readInt());
		this.setPattern(dis.readUTF());

		this.setDefaultValue(dis.readUTF());
		this.setMimeType(dis.readUTF());
		this.setNextUid(dis.readUTF());

		// lastUpdateDate is placed between nextUid and description in the stream, not where the
		// field is declared, matching the write side.
		this.setLastUpdateDate(dis.readUTF());
		this.setDescription(dis.readUTF());

		this.setNoValue(dis.readBoolean());
		this.setValue(dis.readInt());
		this.setReadOnly(dis.readBoolean());
		this.setNotMobile(dis.readBoolean());
		this.setNotBrowser(dis.readBoolean());
		this.setNoEmail(dis.readBoolean());
		this.setNoFax(dis.readBoolean());
		this.setNoSms(dis.readBoolean());
		this.setNoExport(dis.readBoolean());
		this.setHeader(dis.readInt());
		this.setFooter(dis.readInt());
		this.setForm(dis.readBoolean());
		this.setQuestion(dis.readBoolean());
		this.setAnswerMin(dis.readInt());
		this.setAnswerMax(dis.readInt());
		this.setFreeText(dis.readBoolean());
		this.setMobileUpdate(dis.readBoolean());
		this.setUrl(dis.readBoolean());

		this.setEncoding(dis.readUTF());

		// display attributes; a read failure is logged and ignored
		try {
			// If one of these reads throws, the strings read so far keep their values and the rest
			// stay empty. Reading then goes on with the child count from wherever the stream
			// stopped.
			this.setIcon(dis.readUTF());
			this.setIconAlt(dis.readUTF());
			this.setColor(dis.readUTF());
			this.setList(dis.readUTF());
			this.setBackgroundColor(dis.readUTF());
		} catch (Exception ex) {
			Log.e(TAG, "prototype element ", ex);
		}

		// A count of zero or less yields no children. Each child is read by a recursive call that
		// consumes its whole subtree before the next sibling starts. For example, a count of 2
		// reads child A with all of its descendants, then child B.
		int count = dis.readInt();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				DatasetElement el = new DatasetElement(dis);
				this.getElements().add(el);
			}
		}

	}

	/**
	 * Returns a recursive copy made through the copy constructor; the clone shares no child list
	 * with this element at any level.
	 */
	public DatasetElement deepClone() {
		return new DatasetElement(this);
	}

	/**
	 * Writes this element, then its children depth first, in the exact order the stream
	 * constructor reads them. The order is three strings, four ints, the remaining strings, the
	 * flags and ints, encoding, the five display strings, the child count, and each child's full
	 * record. writeUTF rejects null, so every string field must be non-null when this runs.
	 */
	void writeElement(DataOutputStream dos) throws IOException {
		dos.writeUTF(this.getUid());
		dos.writeUTF(this.getName());
		dos.writeUTF(this.getDisplayName());

		dos.writeInt(this.getType());
		dos.writeInt(this.getMinOccurs());
		dos.writeInt(this.getMaxOccurs());
		dos.writeInt(this.getFieldType());
		dos.writeUTF(this.getPattern());

		dos.writeUTF(this.getDefaultValue());
		dos.writeUTF(this.getMimeType());
		dos.writeUTF(this.getNextUid());

		dos.writeUTF(this.getLastUpdateDate());
		dos.writeUTF(this.getDescription());

		dos.writeBoolean(this.isNoValue());
		dos.writeInt(this.getValue());
		dos.writeBoolean(this.isReadOnly());
		dos.writeBoolean(this.isNotMobile());
		dos.writeBoolean(this.isNotBrowser());
		dos.writeBoolean(this.isNoEmail());
		dos.writeBoolean(this.isNoFax());
		dos.writeBoolean(this.isNoSms());
		dos.writeBoolean(this.isNoExport());
		dos.writeInt(this.getHeader());
		dos.writeInt(this.getFooter());
		dos.writeBoolean(this.isForm());
		dos.writeBoolean(this.isQuestion());
		dos.writeInt(this.getAnswerMin());
		dos.writeInt(this.getAnswerMax());
		dos.writeBoolean(this.isFreeText());
		dos.writeBoolean(this.isMobileUpdate());
		dos.writeBoolean(this.isUrl());

		dos.writeUTF(this.getEncoding());

		dos.writeUTF(this.getIcon());
		dos.writeUTF(this.getIconAlt());
		dos.writeUTF(this.getColor());
		dos.writeUTF(this.getList());
		dos.writeUTF(this.getBackgroundColor());
		// The count goes before the children so the reader knows how many recursive reads to make.
		// A null child list would already throw at this size call.
		dos.writeInt(this.getElements().size());

		if (this.getElements() != null) {
			for (DatasetElement element : this.getElements()) {
				element.writeElement(dos);
			}
		}
	}

	/**
	 * Depth-first preorder search. It returns this element if its uid equals the argument;
	 * otherwise it asks each child in list order and stops at the first non-null result. It
	 * returns null when nothing in the subtree matches. Example: with root R whose children are A
	 * (which has child C) and B, searching for C checks R, then A, then C, and never visits B. If
	 * two elements share a uid, the first one met in this order wins.
	 */
	public DatasetElement getProtoElement(String uid) {
		DatasetElement result = null;
		// equals is called on this element's uid, so a null uid here throws, while a null argument
		// simply never matches.
		if (!this.getUid().equals(uid)) {
			Iterator<DatasetElement> iterator = this.getElements().iterator();
			while (iterator.hasNext()) {
				DatasetElement pe = iterator.next();
				result = pe.getProtoElement(uid);

				if (result != null) {
					break;
				}
			}
		} else {
			result = this;
		}
		return result;
	}

	public void setNoValue(boolean isNoValue) {
		this.isNoValue = isNoValue;
	}

	public boolean isNoValue() {
		return isNoValue;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	public boolean isReadOnly() {
		return isReadOnly;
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

	public void setHeader(int header) {
		this.header = header;
	}

	public int getHeader() {
		return header;
	}

	public void setFooter(int footer) {
		this.footer = footer;
	}

	public int getFooter() {
		return footer;
	}

	public void setForm(boolean isForm) {
		this.isForm = isForm;
	}

	public boolean isForm() {
		return isForm;
	}

	public void setQuestion(boolean isQuestion) {
		this.isQuestion = isQuestion;
	}

	public boolean isQuestion() {
		return isQuestion;
	}

	public void setAnswerMin(int answerMin) {
		this.answerMin = answerMin;
	}

	public int getAnswerMin() {
		return answerMin;
	}

	public void setAnswerMax(int answerMax) {
		this.answerMax = answerMax;
	}

	public int getAnswerMax() {
		return answerMax;
	}

	public void setFreeText(boolean isFreeText) {
		this.isFreeText = isFreeText;
	}

	public boolean isFreeText() {
		return isFreeText;
	}

	public void setMobileUpdate(boolean isMobileUpdate) {
		this.isMobileUpdate = isMobileUpdate;
	}

	public boolean isMobileUpdate() {
		return isMobileUpdate;
	}

	public void setUrl(boolean isUrl) {
		this.isUrl = isUrl;
	}

	public boolean isUrl() {
		return isUrl;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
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
		return this.displayName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	public void setMinOccurs(int minOccurs) {
		this.minOccurs = minOccurs;
	}

	public int getMinOccurs() {
		return this.minOccurs;
	}

	public void setMaxOccurs(int maxOccurs) {
		this.maxOccurs = maxOccurs;
	}

	public int getMaxOccurs() {
		return this.maxOccurs;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}

	public int getFieldType() {
		return this.fieldType;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getPattern() {
		return this.pattern;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDefaultValue() {
		return this.defaultValue;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public void setList(String list) {
		this.list = list;
	}

	public String getList() {
		return this.list;
	}
	
	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return this.icon;
	}

	public void setIconAlt(String iconAlt) {
		this.iconAlt = iconAlt;
	}

	public String getIconAlt() {
		return this.iconAlt;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getColor() {
		return this.color;
	}

	public void setNextUid(String nextUid) {
		this.nextUid = nextUid;
	}

	public String getNextUid() {
		return nextUid;
	}

	/**
	 * Stores the given list object itself. A null list makes writeElement, the copy constructor
	 * and getProtoElement throw when they use it.
	 */
	public void setElements(List<DatasetElement> elements) {
		this.elements = elements;
	}

	public List<DatasetElement> getElements() {
		return this.elements;
	}

	/*
	 * For type 0, true if this element is marked as "free text"; otherwise true if
	 * any sub-element is marked as "free text".
	 */
	public boolean isFreeList() {
		if (this.getType() == 0) {
			return this.isFreeText();
		}
		// Only direct children are checked, not deeper descendants; an element of another type
		// with no children returns false.
		for (DatasetElement eachElement : this.getElements()) {
			if (eachElement.isFreeText()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * get background color to show for this element
	 */
	public String getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * set background color for this element
	 */
	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setLastUpdateDate(String date) {
		this.lastUpdateDate = date;
	}

	public String getLastUpdateDate() {
		return this.lastUpdateDate;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

}
