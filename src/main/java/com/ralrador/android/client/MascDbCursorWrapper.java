package com.ralrador.android.client;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.bouncycastle.util.encoders.Base64;

/**
 * 
 * Wrapper for database cursors that decrypts the values read.
 * 
 * 
 */
public class MascDbCursorWrapper {

	private AesPkcs5Crypto mCrypto;
	private final Cursor mCursor;
	private final String ENCODING = "ISO-8859-1";

	/**
	 * Create a new wrapper.
	 * @param cursor
	 * @param key  key used to encrypt the DB. If the key equals null we don't
	 * try to decrypt the return value.  
	 */
	public MascDbCursorWrapper(Cursor cursor, byte[] key) {
		mCursor = cursor;
		if (key != null){
			mCrypto = new AesPkcs5Crypto(key);
		}
	}

	private boolean useEncryption() {
		return mCrypto != null;
	}

	public void close() {
		mCursor.close();
	}

	public int getPosition() {
		return mCursor.getPosition();
	}

	public boolean move(int offset) {
		return mCursor.move(offset);
	}

	public boolean moveToPosition(int position) {
		return mCursor.moveToPosition(position);
	}

	public boolean moveToFirst() {
		return mCursor.moveToFirst();
	}

	public boolean moveToLast() {
		return mCursor.moveToLast();
	}

	public boolean moveToNext() {
		return mCursor.moveToNext();
	}

	public boolean moveToPrevious() {
		return mCursor.moveToPrevious();
	}

	public boolean isFirst() {
		return mCursor.isFirst();
	}

	public boolean isLast() {
		return mCursor.isLast();
	}

	public int getCount() {
		return mCursor.getCount();
	}

	public int getColumnCount() {
		return mCursor.getColumnCount();
	}

	public int getType(int columnIndex) {
		return mCursor.getType(columnIndex);
	}

	public boolean isNull(int columnIndex) {
		return mCursor.isNull(columnIndex);
	}

	public byte[] getBlob(int columnIndex) {
		byte[] blob = mCursor.getBlob(columnIndex);
		if (!useEncryption()) {
			return blob;
		}
		return decrypt(blob);
	}

	public String getString(int columnIndex) {
		return getString(columnIndex, false);
	}

	public String getString(int columnIndex, boolean plainContent) {		
		String ret = mCursor.getString(columnIndex);
		if (ret != null && useEncryption() && !plainContent){
			byte[] plain = new byte[0];
			try {
				ret = new String(Base64.decode(ret), ENCODING);
				plain = decrypt(ret.getBytes(ENCODING));
			} catch (UnsupportedEncodingException e) {
			}
			try {
				ret =  new String(plain, ENCODING);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return ret;
	}

	public int getInt(int columnIndex, boolean plainContent) {
		int value;
		byte[] encrypted;
		try{
			encrypted = mCursor.getBlob(columnIndex);
		}catch (SQLiteException e){
			//If I tried to get an int using getBlob on a non encrypted column, I have to use getInt
			return mCursor.getInt(columnIndex);
		}
		if (useEncryption() && !plainContent) {			
			byte[] plain;
			plain = decrypt(encrypted);
			value = (int) ByteBuffer.wrap(plain).getLong();
		}else{
			value = (int) ByteBuffer.wrap(encrypted).getLong();
		}
		return value;
	}
	
	public int getInt(int columnIndex) {
		return getInt(columnIndex, false);
	}

	public long getLong(int columnIndex){
		byte[] encrypted;
		long value;
		try{
			encrypted = mCursor.getBlob(columnIndex);
		}catch (SQLiteException e){
			//If I tried to get a long using getBlob on a non encrypted column, I have to use getLong
			return mCursor.getLong(columnIndex);
		}
		if (!useEncryption()) {
			value = ByteBuffer.wrap(encrypted).getLong();
		} else {
			byte[] plain;
			plain = decrypt(encrypted);
			value = ByteBuffer.wrap(plain).getLong();
		}
		return value;
	}
	
	public short getShort(int columnIndex){
		byte[] encrypted;
		short value;
		try{
			encrypted = mCursor.getBlob(columnIndex);
		}catch (SQLiteException e){
			//If I tried to get a short using getBlob on a non encrypted column, I have to use getShort
			return mCursor.getShort(columnIndex);
		}

		if (!useEncryption()) {
			value = (short) ByteBuffer.wrap(encrypted).getLong();
		} else {		
			byte[] plain;
			plain = decrypt(encrypted);
			value = (short) ByteBuffer.wrap(plain).getLong();
		}
		return value;		
	}
	
	public float getFloat(int columnIndex) {
		
		byte[] encrypted;
		float value;
		try{
			encrypted = mCursor.getBlob(columnIndex);
		}catch (SQLiteException e){
			//If I tried to get a float using getBlob on a non encrypted column, I have to use getFloat
			return mCursor.getFloat(columnIndex);
		}
		if (!useEncryption()) {
			value = (float) ByteBuffer.wrap(encrypted).getDouble();
		} else {
			byte[] plain;
			plain = decrypt(encrypted);
			value = (float) ByteBuffer.wrap(plain).getDouble();
		}
		return value;
	}
	
	public double getDouble(int columnIndex){
		byte[] encrypted;
		double value;
		try{
			encrypted = mCursor.getBlob(columnIndex);
		}catch (SQLiteException e){
			//If I tried to get a double using getBlob on a non encrypted column, I have to use getDouble
			return mCursor.getDouble(columnIndex);
		}
		if (!useEncryption()) {
			value = ByteBuffer.wrap(encrypted).getDouble();
		} else {
			byte[] plain;
			plain = decrypt(encrypted);
			value = ByteBuffer.wrap(plain).getDouble();
		}
		return value;		
	}

	private byte[] decrypt(byte[] encrypted) {
		return mCrypto.decrypt(encrypted);
	}

}
