/*
 * Encodes and decodes BER tag-length-value structures. Parsing walks the bytes into a Vector of
 * TLV objects, recursing into constructed elements so their values become nested Vectors, while
 * primitive values stay byte arrays. Building reverses this, writing tag, length and value and
 * recursing through child lists. The indefinite flag is kept from parsing, so such an element
 * builds back in indefinite-length form.
 */
package com.ralrador.lib.util.encoders;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * BER-TLV objects
 */
public class TLV {
	public static final int CLASS_UNIVERSAL	= 0x00;
	public static final int CLASS_APPLICATION	= 0x01;
	public static final int CLASS_CONTEXT		= 0x02;
	public static final int CLASS_PRIVATE		= 0x03;

	private int clas;
	private int tag;
	/**
	 * A byte array for a primitive element, a Vector of TLV for a constructed one, or any other
	 * object, encoded as the bytes of its String form; null means empty content.
	 */
	private Object value;
	private boolean indefinite = false;

	/**
	 * Constructor using raw data and indefinite parameters
	 */
	private TLV(int clas, int tag, Object value, boolean indefinite) {
		this.clas = clas;
		this.tag = tag;
		this.value = value;
		this.indefinite = indefinite;
	}

	/**
	 * Constructor using TLV binary data
	 */
	public TLV(byte[] data, int offset, int length) throws TLVException {
		Vector tlvList = parse(data, offset, length);
		// Exactly one top-level element is required, so two concatenated encodings fail with
		// "Invalid TLV: 2".
		if (tlvList.size() != 1) throw new TLVException("Invalid TLV: " + tlvList.size());
		TLV tlv = (TLV) tlvList.elementAt(0);
		this.clas = tlv.clas;
		this.tag = tlv.tag;
		this.value = tlv.value;
		this.indefinite = tlv.indefinite;
	}
	public TLV(byte[] data) throws TLVException {
		this(data, 0, data.length);
	}

	public int getClas() { return clas; }
	public int getTag() { return tag; }
	public int getLength() {
		return (value == null) ? 0 : (value instanceof byte[]) ? ((byte[])value).length : (value instanceof Vector) ? -1 : String.valueOf(value).getBytes().length;
	}
	public Object getValue() { return value; }
	public byte[] getValueBinary() { return (byte[])value; }
	public Vector getValueList() { return (Vector)value; }

	@Override
	public String toString() {
		return "{" + (clas > 0 ? "class=" + clas + ", " : "") + "tag=" + tag + ", length=" + getLength() + ", value=" + (value instanceof byte[] ? "[" + ((byte[])value).length + "]" : String.valueOf(value)) + "}";
	}

	public byte[] build() throws TLVException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
		build(buf);
		return buf.toByteArray();
	}

	/**
	 * Writes this element to buf and returns its encoded size; with a null buf nothing is written
	 * but the size is still counted. Any exception inside is rethrown as a TLVException with a
	 * generic message.
	 */
	public int build(ByteArrayOutputStream buf) throws TLVException {
		try {
			int size = 0;
			int clas = (this.clas << 6), constructed = 0, tag = this.tag;
			byte[] data = null;
			int len = 0;

			if (value instanceof byte[]) data = (byte[])value;
			else if (value instanceof Vector) {
				if (!indefinite && !((Vector)value).isEmpty()) data = build((Vector)value);
				constructed = 0x20;
			} else if (value != null) data = String.valueOf(value).getBytes();

			if (data != null) len = data.length;

			// build TAG
			if (tag < 31) {
				size++;
				if (buf != null) buf.write(clas | constructed | tag);
			} else {
				int l;
				// High tag numbers use the 0x1F escape followed by base-128 digits, most
				// significant first, with 0x80 set on all but the last; tag 200 gives l = 2 and
				// bytes 0x1F 0x81 0x48.
				for (l = 1; (tag >>> l * 7) > 0; l++);
				size += l + 1;
				if (buf != null) {
					buf.write(clas | constructed | 0x1F);
					while (--l >= 0) buf.write((l > 0 ? 0x80 : 0x00) | ((tag >>> l * 7) & 0x7F));
				}
			}

			// build LENGTH
			if (indefinite) {
				size++;
				if (buf != null) buf.write(0x80);
			} else if (len < 0x7F) {
				size++;
				if (buf != null) buf.write(len);
			} else {
				int l;
				// Long form is a count byte 0x80|l and then l big-endian bytes, since write keeps
				// only the low 8 bits; length 300 becomes 0x82 0x01 0x2C.
				for (l = 1; (len >>> l * 8) > 0; l++);
				size += l + 1;
				if (buf != null) {
					buf.write(0x80 | l);
					while (--l >= 0) buf.write(len >>> l * 8);
				}
			}

			// build VALUE
			if (indefinite) {
				// Each child is built straight into buf, then the two zero bytes of the
				// end-of-contents marker, which count towards the size.
				int valueSize = ((Vector)value).size();
				for(int i=0; i<valueSize; i++) {
					TLV t = (TLV)((Vector)value).elementAt(i);
					size += t.build(buf);
				}

				size += 2; // 0x0000
				if (buf != null) {
					buf.write(0x00); buf.write(0x00);
				}
			} else if (len > 0) {
				size += len;
				if (buf != null) buf.write(data);
			}

			return size;
		}
		catch(Exception e) {
			throw new TLVException("Error building TLV");
		}
	}

	public static byte[] build(Vector tlvList) throws TLVException {
		if ((tlvList == null) || (tlvList.size() == 0)) throw new TLVException("Invalid TLV data to build");

		ByteArrayOutputStream buf = new ByteArrayOutputStream(256);

		int valueSize = tlvList.size();
		for(int i=0; i<valueSize; i++) {
			TLV tlv = (TLV)tlvList.elementAt(i);
			tlv.build(buf);
		}

		return buf.toByteArray();
	}

	public static Vector parse(byte[] data) throws TLVException {
		return parse(data, 0, data.length);
	}

	public static Vector parse(byte[] data, int offset, int length) throws TLVException {
		if ((data == null) || (offset + length > data.length)) throw new TLVException("Invalid raw data to parse");

		Vector tlvList = new Vector();
		parse(data, offset, length, tlvList, false);

		return tlvList;
	}

	/**
	 * Appends each element in data[offset, offset+length) to tlvList and returns the bytes
	 * consumed, so a caller can step past a child whose end was not known in advance. With
	 * indefinite set, the loop stops at the end-of-contents marker, whose two bytes are counted.
	 */
	private static int parse(byte[] data, int offset, int length, Vector tlvList, boolean indefinite) throws TLVException {
		int start = offset, i = length + offset, offset0;
		while (offset < i) {
			offset0 = offset;

			// Parse TAG
			int b = data[offset++] & 0xFF;
			int clas = (b >> 6);
			boolean constructed = ((b & 0x20) != 0);
			int tag = (b & 0x1F);
			if (tag == 0x1F) {
				tag = 0;
				do {
					if (i - offset < 1) throw new TLVException("Incomplete tag at: " + offset0);
					// Each following byte adds 7 bits until one has 0x80 clear, so 0x81 0x48 gives
					// (1 << 7) | 0x48 = 200.
					tag = (tag << 7) | (data[offset] & 0x7F);
				} while ((data[offset++] & 0x80) != 0);
			}

			// Parse LENGTH
			boolean indef = false;
			if (i - offset < 1) throw new TLVException("Incomplete length at: " + offset);
			int len = data[offset++] & 0xFF;
			if ((len == 0x80) && constructed) {
				len = 0;
				indef = true;
			}
			else if ((len & 0x80) != 0) {
				int l = len & 0x7F;
				if (i - offset < l) throw new TLVException("Incomplete length at: " + (offset-1));
				len = 0;
				while (l-- > 0) {
					// Refusing len above Integer.MAX_VALUE >>> 8 before each shift keeps the
					// result within Integer.MAX_VALUE, so it never turns negative.
					if (len > (Integer.MAX_VALUE >>> 8)) throw new TLVException("Invalid length at: " + offset);
					len = (len << 8) | (data[offset++] & 0xFF);
				}
			}

			if (i - offset < len) throw new TLVException("Incomplete value at: " + offset + ", length: " + len);

			// Parse VALUE
			Object o = null;
			if (constructed) {
				o = new Vector();
				// an indefinite-length list may extend up to the end of the enclosing data
				if (indef) len = i - offset;
				// The returned count replaces len; for an indefinite child it reaches up to and
				// including its end marker, so offset moves past exactly that much.
				len = parse(data, offset, len, (Vector)o, indef);
			} else if (len > 0) {
				o = new byte[len];
				System.arraycopy(data, offset, o, 0, len);
			} else if (indefinite && (clas == 0) && (tag == 0)) break; // end-of-contents marker

			offset += len;
			// Zero-length primitives are stored with a null value, and indef is kept so build
			// re-emits the indefinite form.
			tlvList.addElement(new TLV(clas, tag, o, indef));
		}

		return offset - start;
	}

	/**
	 * TLV Exception
	 */
	public static class TLVException extends Exception
	{
		public TLVException(String message)
		{
			super(message);
		}
	}
}
