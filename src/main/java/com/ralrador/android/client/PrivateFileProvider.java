package com.ralrador.android.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Lends a file of the app's own files folder to another app by a content Uri, with the read or
 * write grant that the intent carries: a decrypted PDF to a viewer, the file that a camera writes
 * its picture to. Files outside that folder are not served.
 */
public class PrivateFileProvider extends ContentProvider {

	public static Uri getUri(Context context, File file) {
		String root = context.getFilesDir().getAbsolutePath();
		return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".files")
				.path(file.getAbsolutePath().substring(root.length())).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File root = getContext().getFilesDir();
		File file = new File(root, uri.getPath());
		if (!NetHelper.isInsideFolder(root, file)) {
			throw new FileNotFoundException(uri.toString());
		}
		// A reader gets the file as it is; a writer, such as a camera, replaces its content.
		return ParcelFileDescriptor.open(file, "r".equals(mode) ? ParcelFileDescriptor.MODE_READ_ONLY
				: ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
	}

	@Override
	public String getType(Uri uri) {
		return URLConnection.guessContentTypeFromName(uri.getPath());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
