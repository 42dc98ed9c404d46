/*
 * Holds one piece of a where clause as three strings that MascDbOperationWrapper joins in order:
 * left text, a value, and right text. The flag says whether the column stores that value
 * encrypted, in which case the wrapper encrypts the value before joining; otherwise it only
 * doubles its single quotes.
 */
package com.ralrador.android.client;

public class MascDbWhereStatement {

	public boolean isValueEncryptedInDb() {
		return valueIsEncryptedInDb;
	}

	public void setValueIsEncryptedInDb(boolean valueIsEncryptedInDb) {
		this.valueIsEncryptedInDb = valueIsEncryptedInDb;
	}

	public String getLeft() {
		return left;
	}

	public void setLeft(String left) {
		this.left = left;
	}

	public String getValueFromDb() {
		return valueFromDb;
	}

	public void setValueFromDb(String valueFromDb) {
		this.valueFromDb = valueFromDb;
	}

	public String getRight() {
		return right;
	}

	public void setRight(String right) {
		this.right = right;
	}

	public MascDbWhereStatement(String left, String valueFromDb, String right,
			boolean valueIsEncryptedInDb) {
		super();
		this.left = left;
		this.valueFromDb = valueFromDb;
		this.right = right;
		this.valueIsEncryptedInDb = valueIsEncryptedInDb;
	}

	/**
	 * Assumes the value is stored encrypted.
	 */
	public MascDbWhereStatement(String left, String valueFromDb, String right) {
		this(left,valueFromDb,right,true);
	}

	private String left;
	private String valueFromDb;
	private String right;
	private boolean valueIsEncryptedInDb;

}
