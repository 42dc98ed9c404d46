package com.ralrador.android.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.client.model.GuestUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Small helpers of the screens and the client: opening links and PDF files, date formats of
 * prototype elements, the raw config document and random ids.
 */
public class UtilityHelper {

	/**
	 * Request code of the PDF viewer; the calling activity cleans the plain folder when it returns.
	 */
	public static final int CLEAN_ALL_PDF = 0x5044;

	private static final String RANDOM_CHARS =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static boolean isAllZero(byte[] d) {
		for (byte b : d) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The guest's expiration (server timestamp) in the given pattern, or the raw text if it can't
	 * be read.
	 */
	public static String formatExp(GuestUser u, String pattern) {
		Date date = DateUtil.StringDateToDate(u.getExpiration());
		if (date == null) {
			return u.getExpiration();
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	public static void openUrl(Activity a, String url) {
		a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void openUrl(String url) {
		Context ctx = GlobalHelper.getApplicationContext();
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	/**
	 * Decrypts the element's stored file (uid_fileName in the encrypted folder) into the app's
	 * private plain folder and opens it in a PDF viewer, which may read it through
	 * PrivateFileProvider. The viewer's return is reported with CLEAN_ALL_PDF.
	 */
	public static void openPDF(Activity a, CardElement e) {
		Context ctx = a.getApplicationContext();
		String fileName = e.getUid() + "_" + e.getFileName();
		File src = new File(FileHelper.getApplicationFileFolderEncrypted(ctx), fileName);
		File dest = new File(FileHelper.getApplicationFileFolderPlain(ctx), fileName);
		FileHelper.decryptFile(src, dest);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(PrivateFileProvider.getUri(ctx, dest), "application/pdf");
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		a.startActivityForResult(i, CLEAN_ALL_PDF);
	}

	/**
	 * The date format of a prototype element: its own pattern, else the app's default date
	 * format. Never null.
	 */
	public static SimpleDateFormat getDateFormatByProtoUid(String protoElementUid) {
		try {
			DatasetElement elem = GlobalHelper.getVaultClient().getDatasetElement(protoElementUid);
			if (elem != null && elem.getPattern() != null && elem.getPattern().length() > 0) {
				return new SimpleDateFormat(elem.getPattern());
			}
		} catch (Exception e) {
			// unknown element or bad pattern: the default below
		}
		try {
			String pattern = OTAHelper.getDefaultDateFormatText(
					GlobalHelper.getApplicationContext().getResources());
			if (pattern != null && pattern.length() > 0) {
				return new SimpleDateFormat(pattern);
			}
		} catch (Exception e) {
			// no usable default: the locale's format
		}
		return new SimpleDateFormat();
	}

	/**
	 * Parses XML refusing DOCTYPE declarations, as the agents do; null when it can't be read.
	 */
	public static Document getDocument(InputStream is) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			return dbf.newDocumentBuilder().parse(is);
		} catch (IOException e) {
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		}
		return null;
	}

	/**
	 * Letters and digits only, so the result can serve as a file name and a list entry.
	 */
	public static String getRandomString(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}
}
