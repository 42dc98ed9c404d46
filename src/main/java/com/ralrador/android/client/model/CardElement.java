/*
 * Models one node of a tree of card elements. Each node holds string, integer and boolean
 * attributes, a thumbnail record, a free-form value and an ordered list of child elements. The
 * stream constructor and writeElement are a matching pair: each handles a node's fields in one
 * fixed order, then the child count, then each child recursively, so a tree written by one is
 * rebuilt by the other. deepClone and the copy constructor copy a whole subtree into new node and
 * thumbnail objects. getSubElement finds a node in a subtree by uid.
 */
package com.ralrador.android.client.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CardElement {
	private boolean isPrivate;
	private boolean isForm;
	private boolean isQuestion;
	private boolean isAnswer;
	private boolean isMultiSel;
	private boolean isUrl;
	/**
	 * String fields start as "" rather than null, so a freshly constructed element can be written
	 * by writeElement without setting every field first.
	 */
	private String uid = "";
	private String prototypeElementUid = "";
	private String name = "";
	private String displayName = "";
	/**
	 * sequence has no accessor; it moves only through the copy constructor, the stream constructor
	 * and writeElement.
	 */
	private int sequence;
	private String nextUid = "";
	/**
	 * header and footer start at -1 rather than 0 and are serialized as plain ints.
	 */
	private int header = -1;
	private int footer = -1;
	private String fileName = "";
	private String type = "";
	private String mimeType = "";
	private String encoding = "";
	private String metaInfo = "";
	private int answerMin;
	private int answerMax;
	private boolean isUpdatable = false;
	private boolean isFreeText = false;
	private boolean isReadonly = false;
	private boolean isNotMobile = false;
	private boolean noFax = false;
	private boolean noEmail = false;
	private boolean noSms = false;
	private boolean noExport = false;
	private String color = "";
	private String backgroundColor = "";
	private ThumbNail thumbnail = new ThumbNail();

	/**
	 * A non-static inner class, so each instance belongs to an enclosing CardElement. The copy
	 * constructor, the stream constructor and writeElement use its public fields directly, always
	 * in the order data, size, mimetype, encoding.
	 */
	public class ThumbNail {
		public String data = "";
		public int size;
		public String mimetype = "";
		public String encoding = "";
	}

	private List<CardElement> elements = new ArrayList<CardElement>();

	/**
	 * Unlike the other strings, value is serialized with a four-byte byte count, so it is not
	 * bound by the writeUTF length limit.
	 */
	private String value = "";

	public CardElement() {
	}

	/**
	 * Copies every attribute of source and fills a fresh list with deep clones of each child, so
	 * the new element shares no list or thumbnail object with source. Strings are shared because
	 * they are immutable.
	 */
	protected CardElement(CardElement source) {
		this.setUid(source.getUid());
		this.setPrototypeElementUid(source.getPrototypeElementUid());
		this.setName(source.getName());
		this.setDisplayName(source.getDisplayName());
		this.setValue(source.getValue());
		this.setNextUid(source.getNextUid());
		this.sequence = source.sequence;
		this.setHeader(source.getHeader());
		this.setFooter(source.getFooter());
		this.setPrivate(source.isPrivate());
		this.setForm(source.isForm());
		this.setQuestion(source.isQuestion());
		this.setMultiSel(source.isMultiSel());
		this.setAnswer(source.isAnswer());
		this.setUpdatable(source.isUpdatable());
		this.setUrl(source.isUrl());
		this.setFreeText(source.isFreeText());
		this.setReadonly(source.isReadonly());
		this.setNotMobile(source.isNotMobile());
		this.setNoFax(source.isNoFax());
		this.setNoEmail(source.isNoEmail());
		this.setNoSms(source.isNoSms());
		this.setNoExport(source.isNoExport());
		this.setAnswerMin(source.getAnswerMin());
		this.setAnswerMax(source.getAnswerMax());
		this.setFileName(source.getFileName());
		this.setType(source.getType());
		this.setMimeType(source.getMimeType());
		this.setEncoding(source.getEncoding());
		this.setMetaInfo(source.getMetaInfo());
		this.setColor(source.getColor());
		this.setBackgroundColor(source.getBackgroundColor());
		// A new ThumbNail rather than source's instance, so changing one element's thumbnail
		// fields never changes the other's.
		this.setThumbnail(new ThumbNail());
		this.getThumbnail().data = source.getThumbnail().data;
		this.getThumbnail().size = source.getThumbnail().size;
		this.getThumbnail().mimetype = source.getThumbnail().mimetype;
		this.getThumbnail().encoding = source.getThumbnail().encoding;

		this.setElements(new ArrayList<CardElement>());
		// deepClone calls back into this constructor, so grandchildren and deeper levels are
		// copied too, and cloning a root copies the whole tree.
		for (CardElement ce : source.getElements()) {
			CardElement newCe = ce.deepClone();
			this.getElements().add(newCe);
		}
	}

	/**
	 * Reads one element in exactly the order writeElement writes it, then the child count, then
	 * that many children, each through this same constructor, so the nesting in the stream becomes
	 * the nesting of the tree. A short or malformed stream surfaces as an IOException, such as
	 * EOFException, from the first read that fails.
	 */
	CardElement(DataInputStream in) throws IOException {
		this.setUid(in.readUTF());
		this.setPrototypeElementUid(in.readUTF());
		this.setName(in.readUTF());
		this.setDisplayName(in.readUTF());
		// value is read as a four-byte length followed by raw bytes instead of readUTF, whose
		// two-byte length caps a string at 65535 encoded bytes. For example, "héllo" arrives as
		// length 6 followed by six bytes, since é takes two bytes in UTF-8.
		int len = in.readInt();
		byte buffer[] = new byte[len];
		in.readFully(buffer);
		// Decoded as UTF-8 to match the getBytes("UTF-8") call in writeElement.
		this.setValue(new String(buffer, "UTF-8"));
		this.setNextUid(in.readUTF());
		this.sequence = in.readInt();
		this.setHeader(in.readInt());
		this.setFooter(in.readInt());
		this.setPrivate(in.readBoolean());
		this.setForm(in.readBoolean());
		this.setQuestion(in.readBoolean());
		this.setMultiSel(in.readBoolean());
		this.setAnswer(in.readBoolean());
		this.setUpdatable(in.readBoolean());
		this.setUrl(in.readBoolean());
		this.setFreeText(in.readBoolean());
		this.setReadonly(in.readBoolean());		
		this.setNotMobile(in.readBoolean());
		this.setNoFax(in.readBoolean());
		this.setNoEmail(in.readBoolean());
		this.setNoSms(in.readBoolean());
		this.setNoExport(in.readBoolean());
		this.setAnswerMin(in.readInt());
		this.setAnswerMax(in.readInt());
		this.setFileName(in.readUTF());
		this.setType(in.readUTF());
		this.setMimeType(in.readUTF());
		this.setEncoding(in.readUTF());
		this.setMetaInfo(in.readUTF());
		// Fills the ThumbNail created by the field initializer rather than allocating a new one.
		this.getThumbnail().data = in.readUTF();
		this.getThumbnail().size = in.readInt();
		this.getThumbnail().mimetype = in.readUTF();
		this.getThumbnail().encoding = in.readUTF();
		// A failure reading the two color strings propagates like any other field.
		this.setColor(in.readUTF());	
		this.setBackgroundColor(in.readUTF());
		
		// A count of zero or less adds no children. Children are appended to the list created by
		// the field initializer.
		int numElements = in.readInt();
		if (numElements > 0) {
			for (int i = 0; i < numElements; i++) {
				CardElement element = new CardElement(in);
				this.getElements().add(element);
			}
		}
	}

	/**
	 * Writes this element, then its child count, then each child in list order, recursing depth
	 * first. Any field added, removed or reordered here must change at the same position in the
	 * stream constructor, or every later read is misaligned. For a root with two leaf children,
	 * the stream holds the root's fields, 2, child one's fields and 0, then child two's fields and
	 * 0.
	 */
	void writeElement(DataOutputStream out) throws IOException {
		out.writeUTF(getUid());
		out.writeUTF(getPrototypeElementUid());
		out.writeUTF(getName());
		out.writeUTF(getDisplayName());
		// The explicit byte count lets value go past 65535 encoded bytes. Past that length,
		// writeUTF throws UTFDataFormatException for the other strings.
		byte[] buffer = getValue().getBytes("UTF-8");
		out.writeInt(buffer.length);
		out.write(buffer);
		out.writeUTF(getNextUid());
		out.writeInt(sequence);
		out.writeInt(getHeader());
		out.writeInt(getFooter());
		out.writeBoolean(isPrivate());
		out.writeBoolean(isForm());
		out.writeBoolean(isQuestion());
		out.writeBoolean(isMultiSel());
		out.writeBoolean(isAnswer());
		out.writeBoolean(isUpdatable());
		out.writeBoolean(isUrl());
		out.writeBoolean(isFreeText());
		out.writeBoolean(isReadonly());		
		out.writeBoolean(isNotMobile());		
		out.writeBoolean(isNoFax());
		out.writeBoolean(isNoEmail());
		out.writeBoolean(isNoSms());
		out.writeBoolean(isNoExport());
		out.writeInt(getAnswerMin());
		out.writeInt(getAnswerMax());
		out.writeUTF(getFileName());
		out.writeUTF(getType());
		out.writeUTF(getMimeType());
		out.writeUTF(getEncoding());
		out.writeUTF(getMetaInfo());
		out.writeUTF(getThumbnail().data);
		out.writeInt(getThumbnail().size);
		out.writeUTF(getThumbnail().mimetype);
		out.writeUTF(getThumbnail().encoding);
		// A null color is written as "", so both color fields are always present.
		out.writeUTF(getColor() != null ? getColor() : "");
		out.writeUTF(getBackgroundColor() != null ? getBackgroundColor() : "");
		out.writeInt(getElements().size());
		if (getElements() != null) {
			for (CardElement element : getElements()) {
				element.writeElement(out);
			}
		}
	}

	/**
	 * Delegates to the copy constructor, so the result is always a plain CardElement, even when
	 * called on a subclass.
	 */
	public CardElement deepClone() {
		return new CardElement(this);
	}

	/**
	 * Searches this element and its descendants depth first, in list order, and returns the first
	 * whose uid equals the argument, or null if none matches. With root a holding children b
	 * (which holds d) and c, a search for d checks a, then b, then d, and returns d without
	 * visiting c.
	 */
	public CardElement getSubElement(String uid) {
		CardElement subElement = null;
		if (!this.getUid().equals(uid)) {
			for (CardElement ce : this.getElements()) {
				subElement = ce.getSubElement(uid);
				if (subElement != null) {
					return subElement;
				}
			}
		} else {
			subElement = this;
		}
		return subElement;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public boolean isPrivate() {
		return isPrivate;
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

	public void setAnswer(boolean isAnswer) {
		this.isAnswer = isAnswer;
	}

	public boolean isAnswer() {
		return isAnswer;
	}

	public void setUpdatable(boolean isUpdatable) {
		this.isUpdatable = isUpdatable;
	}

	public boolean isUpdatable() {
		return isUpdatable;
	}

	public void setMultiSel(boolean isMultiSel) {
		this.isMultiSel = isMultiSel;
	}

	public boolean isMultiSel() {
		return isMultiSel;
	}

	public void setUrl(boolean isUrl) {
		this.isUrl = isUrl;
	}

	public boolean isUrl() {
		return isUrl;
	}

	public void setFreeText(boolean isFreeText) {
		this.isFreeText = isFreeText;
	}

	public boolean isFreeText() {
		return isFreeText;
	}

	public void setReadonly(boolean isReadonly) {
		this.isReadonly = isReadonly;
	}

	public boolean isReadonly() {
		return isReadonly;
	}	
	
	public void setNotMobile(boolean isNotMobile) {
		this.isNotMobile = isNotMobile;
	}

	public boolean isNotMobile() {
		return isNotMobile;
	}	

	public void setNoFax(boolean noFax) {
		this.noFax = noFax;
	}

	public boolean isNoFax() {
		return noFax;
	}

	public void setNoEmail(boolean noEmail) {
		this.noEmail = noEmail;
	}

	public boolean isNoEmail() {
		return noEmail;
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

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	public void setPrototypeElementUid(String prototypeElementUid) {
		this.prototypeElementUid = prototypeElementUid;
	}

	public String getPrototypeElementUid() {
		return prototypeElementUid;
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

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setMetaInfo(String metaInfo) {
		this.metaInfo = metaInfo;
	}

	public String getMetaInfo() {
		return metaInfo;
	}

	public void setThumbnail(ThumbNail thumbnail) {
		this.thumbnail = thumbnail;
	}

	public ThumbNail getThumbnail() {
		return thumbnail;
	}

	public void setNextUid(String nextUid) {
		this.nextUid = nextUid;
	}

	public String getNextUid() {
		return nextUid;
	}

	/**
	 * Stores the given list itself, so later changes the caller makes to that list change this
	 * element's children.
	 */
	public void setElements(List<CardElement> elements) {
		this.elements = elements;
	}

	/**
	 * Returns the live list, so adding to or removing from it changes this element's children and
	 * what writeElement and deepClone see.
	 */
	public List<CardElement> getElements() {
		return elements;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getColor() {
		return color;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

}
