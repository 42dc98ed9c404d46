package com.ralrador.android.client;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * TLV data type as defined by the BER standard
 * 
 */
class Tlv {
	/**
	 * The class occupies the top two bits of the identifier byte: build shifts it left by 6 and
	 * parse recovers it with a right shift by 6.
	 */
	public static final int CLASS_UNIVERSAL = 0;
	public static final int CLASS_APPLICATION = 1;
	public static final int CLASS_CONTEXT = 2;
	public static final int CLASS_PRIVATE = 3;

	private int clas;
	private int tag;
	private Object value;
	/**
	 * When true, a constructed value is written with the length byte 0x80 and closed by two zero
	 * bytes instead of a byte count.
	 */
	private boolean indefinite = false;

	
	private Tlv(int clas, int tag, Object value, boolean isIndefinite) {
		this.clas = clas;
		this.tag = tag;
		this.value = value;
		this.indefinite = isIndefinite;
	}

	
	/**
	 * Accepts only data that parses to exactly one top-level TLV; zero or several raise
	 * TLVException.
	 */
	public Tlv(byte[] buf, int start, int len) throws TLVException {
		List<Tlv> lst = parse(buf, start, len);
		if (lst.size() != 1) {
			throw new TLVException("Invalid TLV: "+lst.size());
		}
		Tlv tmp = lst.get(0);
		this.clas = tmp.clas;
		this.tag = tmp.tag;
		this.value = tmp.value;
		this.indefinite = tmp.indefinite;
	}

	
	/**
	 * Universal non-constructed value constructor
	 *
	 * @param t Tag ID
	 * @param val Value data (as byte[], String, Integer, etc)
	 */
    public Tlv(int t, Object val) {
    	this(CLASS_UNIVERSAL, t, val, false);
    }


    /**
	 * Universal constructed value constructor
	 *
	 * @param t Tag ID
	 * @param val Sub-TLVs data
     * @param indefLen Indefinite length encoding
	 */
	public Tlv(int t, List<Tlv> val, boolean indefLen) {
		this(CLASS_UNIVERSAL, t, val, indefLen);
	}

	/**
	 * General non-constructed value constructor
	 *
	 * @param clazz Class to assign
	 * @param t Tag ID
	 * @param val Value data (as byte[], String, Integer, etc)
	 */
    public Tlv(int clazz, int t, Object val) {
    	this(clazz, t, val, false);
    }

    /**
	 * General constructed value constructor
	 *
	 * @param clazz Class to assign
	 * @param t Tag ID
	 * @param val Sub-TLVs data
     * @param indefLen Indefinite length encoding
	 */
	public Tlv(int clazz, int t, List<Tlv> val, boolean indefLen) {
		this(clazz, t, (Object)val, indefLen);
	}

	
	/**
	 * Universal constructor from byte[]
	 *
	 * @param data TLV raw data
	 * @throws TLVException
	 * @see #Tlv(byte[], int, int)
	 */
	public Tlv(byte[] data) throws TLVException {
		this(data, 0, data.length);
	}

	
	public int getClas() {
		return clas;
	}

	
	public int getTag() {
		return tag;
	}

	
	/**
	 * Get the TLV value length
	 * @return Length or -1 for constructed values
	 */
	public int getLength() {
		if (value == null) {
            return 0;
        } else if (value instanceof byte[]) {
            return ((byte[]) value).length;
        } else if (value instanceof List<?>) {
            return -1;
        } else {
            return String.valueOf(value).getBytes().length;
        }
    }

	
	public Object getValue() {
        return value;
    }

	
	/**
	 * There is no type check here: a String, Integer or list value throws ClassCastException.
	 */
	public byte[] getValueBinary() {
        return (byte[]) value;
    }

	
	@SuppressWarnings("unchecked")
	public List<Tlv> getValueList() {
		return (List<Tlv>) value;
	}

		
	public String toString() {
		return
			"{"+
			(clas>0? ("class="+clas+", "):"")+
			"tag="+tag+", length="+getLength()+", value="+(value instanceof byte[]? 
					"["+((byte[])value).length+"]": String.valueOf(value))+
			"}";
	}
	
	
	/**
	 * Generate the TLV raw data
	 *
	 * @return TLV raw data
	 * @throws TLVException
	 */
	public byte[] build() throws TLVException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
		build(buf);
		return buf.toByteArray();
	}

	
	/**
	 * Generate the TLV raw data and add to an existing buffer
	 *
	 * @param buf Buffer to add to
	 * @return Data size added
	 * @throws TLVException
	 */
	public int build(ByteArrayOutputStream buf) throws TLVException {
		try {
			byte[] b;
			int t0 = clas << 6;
			int t = tag;
			int tlen = 0;
			int llen = 0;

			if (value instanceof byte[]) {
				b = (byte[]) value;
			} else if (value instanceof List<?>) {
				b = (indefinite || getValueList().isEmpty())? null:build(getValueList());
				// Bit 0x20 marks the identifier as constructed.
				t0 |= 32;
			} else {
				b = (value == null)? null:String.valueOf(value).getBytes();
			}
			llen = (b == null)? 0:b.length;
			if (t < 31) {
				tlen++;
				if (buf != null) {
					buf.write(t0 | t);
				}
			} else {
				// Number of 7-bit groups needed for the tag
				int i;
				// Tags 31 and above are written as the escape value 31 followed by base-128
				// groups, with the high bit set on every group but the last. For example, tag 200
				// gives 0x1F, 0x81, 0x48.
				for (i = 1; (t >>> i * 7) > 0; i++);
				tlen += i + 1;
				if (buf != null) {
					buf.write(t0 | 31);
					while (--i >= 0) {
						buf.write(((i > 0)? 0x80:0) | ((t >>> i * 7) & 0x7F));
					}
				}
			}

			if (indefinite) {
				tlen++;
				if (buf != null) {
					buf.write(0x80);
				}
			} else {
				// The short form covers lengths 0 to 126. From 127 up, the first byte is 0x80 plus
				// the count of big-endian length bytes that follow. For example, 200 gives 0x81,
				// 0xC8.
				if (llen < 127) {
					tlen++;
					if (buf != null) {
						buf.write(llen);
					}
				} else {
					// Number of bytes needed for the length
					int i;
					for (i = 1; (llen >>> i * 8) > 0; i++);
					tlen += i + 1;
					if (buf != null) {
						buf.write(i | 0x80);
						while (--i >= 0) {
							buf.write(llen >>> i * 8);
						}
					}
				}
			}

			// Children go directly after the 0x80 length byte, followed by the two-byte
			// end-of-contents marker.
			if (indefinite) {
				for (Tlv tmp : getValueList()) {
					tlen += tmp.build(buf);
				}
				tlen += 2;
				if (buf != null) {
					buf.write(0);
					buf.write(0);
				}
			} else if (llen > 0) {
				tlen += b.length;
				if (buf != null) {
					buf.write(b);
				}
			}
			
			return tlen;
		} catch (Exception e) {
			throw new TLVException("Error building TLV: "+tag, e);
		}
	}

	
	/**
	 * Build a sequence of TLVs into a raw data block
	 *
	 * @param lst Tlv TLVs
	 * @return Raw data
	 * @throws TLVException
	 */
	public static byte[] build(List<Tlv> lst) throws TLVException {
		// A null or empty list is rejected instead of producing zero bytes.
		if (lst == null || lst.size() == 0) {
			throw new TLVException("Invalid TLV data to build");
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
		for (Tlv tmp : lst) {
			tmp.build(buf);
		}
		return buf.toByteArray();
	}
	

	/**
	 * Parse raw data to a list of TLVs
	 *
	 * @param buf Raw data
	 * @return List of Tlv TLVs
	 * @throws TLVException
	 */
	public static List<Tlv> parse(byte[] buf) throws TLVException 
	{
		return parse(buf, 0, buf.length);
	}

	
	/**
	 * Parse raw data to a list of TLVs
	 *
	 * @param buf Raw data
	 * @param start Raw data start offset
	 * @param len Raw data length
	 * @return List of Tlv TLVs
	 * @throws TLVException
	 */
	public static List<Tlv> parse(byte[] buf, int start, int len) throws TLVException 
	{
		// Comparing against buf.length - len keeps start + len from overflowing int.
		if (buf == null || start < 0 || len < 0 || start > buf.length - len) {
			throw new TLVException("Invalid raw data to parse");
		}
		List<Tlv> out = new ArrayList<Tlv>();
		parse(buf, start, len, out, false);
		return out;
	}

	
	/**
	 * Returns the number of bytes consumed. When indefinite is true, parsing stops at an
	 * end-of-contents marker, and the count includes its two bytes.
	 */
	private static int parse(byte[] buf, int start, int len, List<Tlv> out, boolean indefinite) throws TLVException 
	{
		int st = start;
		int len2 = len + start;
		int t;
		int l;
		int t0;
		int tlen;
		int sublen;
		int tagStart;
		boolean cons;
		
		while (start < len2) {
			tagStart = start;
			
			t0 = buf[start++] & 0xFF;
			// Here tlen holds the class, not a length.
			tlen = t0 >> 6;
			cons = (t0 & 0x20) != 0;
			t = t0 & 0x1F;
			if (t == 0x1F) {
				t = 0;
				boolean getNext = true;
				while (getNext) {
					if (len2 - start < 1) {
						throw new TLVException("Incomplete tag at: "+tagStart);
					}
					t = (t << 7) | (buf[start] & 0x7F);
					getNext = (buf[start++] & 0x80) != 0;
				}
			} 
			// Length
            if (len2 - start < 1) {
				throw new TLVException("Incomplete length at: "+start);
            }
            l = buf[start++] & 0xFF;
            // 0x80 means indefinite length only for a constructed value. On a primitive it takes
            // the long form with zero length bytes, so the length is 0.
            boolean lenIndefinite = (l == 0x80 && cons);
            if (lenIndefinite) {
            	l = 0;
            } else if ((l & 0x80) != 0) {
 	            int bytes = (l & 0x7F);
	            if (len2 - start < bytes) {
					throw new TLVException("Incomplete length at: "+(start-1));
	            }
	            // At most four length bytes are allowed. A result with the top bit set comes out
	            // negative and is rejected below.
	            if (bytes > 4) {
					throw new TLVException("Invalid length at: "+(start-1));
	            }
				l = 0;
				while (--bytes >= 0) {
					l = (l << 8) | (buf[start++] & 0xFF);
				}
				if (l < 0) {
					throw new TLVException("Invalid length at: "+start);
				}
	       	}
            // Value
           	if (len2 - start < l) {
				throw new TLVException("Incomplete value at: "+start+", length: "+l);
           	}
           	// A primitive of length 0 keeps a null value.
           	Object v = null;
           	if (cons) {
           		List<Tlv> typ = new ArrayList<Tlv>();
           		// An indefinite value has no known size, so the child parse may read to the end of
           		// the outer range and reports how much it used. That count replaces l so that
           		// start skips over it.
           		sublen = lenIndefinite? (len2-start):l;
				l = parse(buf, start, sublen, typ, lenIndefinite);
				v = typ;
       		} else if (l > 0) {
                byte[] b = new byte[l];
                System.arraycopy(buf, start, b, 0, l);
               	v = b;
           	} else {
           		// End-of-contents marker closes an indefinite length value
           		if (indefinite && tlen == CLASS_UNIVERSAL && t == 0) {
           			break;
           		}
           	}
            start += l;

            out.add(new Tlv(tlen, t, v, lenIndefinite));
		}
		
		return start - st;
	}

	
	/**
	 * TLV Exception
	 *
	 */
	public static class TLVException extends Exception 
	{
		public TLVException(String msg) 
		{
			super(msg);
		}
		
		
		public TLVException(String msg, Throwable e) 
		{
			super(msg, e);
		}
	}
}
