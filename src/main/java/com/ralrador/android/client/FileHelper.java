/*
 * Collects static helpers for the app's file storage: stream copying, whole-file loading and
 * saving, chunked encryption and decryption through AesPkcs5Crypto keyed by the secret of the
 * token from SecurityHelper, and locating or wiping the plain and encrypted folders under the
 * app's files directory and external storage. Folder getters create their directory on each call,
 * so the clean methods delete a tree and then call the getter again to leave an empty folder. The
 * resource maps walk those folders recursively and key each file by its relative path.
 */
package com.ralrador.android.client;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

public class FileHelper {

	/**
	 * The destination is opened before the source, so a missing source still creates or truncates
	 * the destination; both streams are closed in the finally block even when copying throws.
	 */
	public static void copyFile(File fileSrc, File fileDest) throws IOException{
		FileOutputStream out = null;
		FileInputStream in = null;
		
		try{
			out = new FileOutputStream(fileDest);
			in = new FileInputStream(fileSrc);
			
			copyFile(in, out);

		} finally {
			if(in != null) {
				in.close();
			}
			if(out != null) {
				out.flush();
				out.close();	
			}
		}
		
		
	}
	
	/**
	 * Copies in 1024-byte steps until read returns -1, writing only the count actually read;
	 * neither stream is closed here, so the caller owns both.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException{
		byte[] buffer = new byte[1024];
		int size = 0;
		
			while(true){
				size = in.read(buffer);
				if(size == -1){
					break;
				}
				out.write(buffer, 0, size);
			}
			
		
		
	}
	
	/*设置文件加密*/

	
	private static void encryptFile(File fileSrc, File fileDest, boolean encryptFile) throws IOException, DvException{
			// A missing source makes the call a no-op and leaves any existing destination
			// untouched.
			if(fileSrc.exists()){
			FileOutputStream out = null;
			FileInputStream in = null;
			
			// The old destination is removed before the token is fetched, so it is already gone if
			// getToken throws.
			fileDest.delete();
			
			Token token = SecurityHelper.getToken();
			AesPkcs5Crypto mAesPcks5Crypto = new AesPkcs5Crypto(token.getSecret());
			
			try{
				out = new FileOutputStream(fileDest);
				in= new FileInputStream(fileSrc);
				
				byte[] buffer;
				byte[] result;
				
				// Encryption takes 1024-byte plaintext chunks while decryption reads 1040-byte
				// pieces, so a file decrypts chunk by chunk only if each full encrypted chunk is
				// 1040 bytes long, which is 1024 plus one 16-byte block.
				if(encryptFile) {
					buffer = new byte[1024];				
				} else {
					buffer = new byte[1040];
				}
				
				while(true){
					int len = in.read(buffer);
					if(len == -1){
						break;
					}else{
						// A full read reuses the buffer itself; a short read, such as the final
						// 300 bytes of a 2348-byte file, is trimmed with copyOf so stale bytes
						// from the previous chunk are not processed.
						byte[] chunk = len == buffer.length ? buffer : Arrays.copyOf(buffer, len);
						if(encryptFile){
							result = mAesPcks5Crypto.encrypt(chunk);
						} else {
							result = mAesPcks5Crypto.decrypt(chunk);
						}
						
						// Each chunk's result is written on its own, so the output is a
						// concatenation of per-chunk results rather than one continuous cipher
						// stream.
						out.write(result, 0, result.length);

					}
				}
					
				
			}finally{
				if(in != null){
					in.close();
				}
				if(out != null){
					out.flush();
					out.close();
				}
			}
			
			
		}
	}
	
	/*加密*/
	
	public static void encryptFile(File fileSrc, File fileDest){

		// Errors are printed and swallowed, so callers cannot tell a failed or skipped encryption
		// from a successful one.
		try {
			encryptFile(fileSrc,fileDest, true);
		} catch(IOException ioe){
			ioe.printStackTrace();
		} catch(DvException e){
			e.printStackTrace();
		} 
	}
	
	//解密
	
	public static void decryptFile(File fileSrc, File fileDest){
		// As with encryption, failures only print a stack trace and the caller gets no signal.
		try{
			encryptFile(fileSrc, fileDest, false);
		} catch (IOException ioe){
			ioe.printStackTrace();
		} catch (DvException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies the same chunked transform as the file variant but reads from the in-memory array; a
	 * null array writes nothing and leaves the destination as it was.
	 */
	private static void encryptDataToFile(byte[] data, File fileDest, boolean encryptFile) throws IOException, DvException{
		
		if(data != null){
			
			FileOutputStream out = null;
			ByteArrayInputStream in = null;
			
			fileDest.delete();
			
			Token token = SecurityHelper.getToken();
			AesPkcs5Crypto mAesPcks5Crypto = new AesPkcs5Crypto(token.getSecret());
			
			try{
				out = new FileOutputStream(fileDest);
				in= new ByteArrayInputStream(data);
				
				byte[] buffer;
				byte[] result;
				
				// The 1024 and 1040 chunk sizes match the file variant, so output of either
				// encrypt method has the chunk layout that either decrypt method expects.
				if(encryptFile) {
					buffer = new byte[1024];				
				} else {
					buffer = new byte[1040];
				}
				
				while(true){
					int len = in.read(buffer);
					if(len == -1){
						break;
					}else{
						byte[] chunk = len == buffer.length ? buffer : Arrays.copyOf(buffer, len);
						if(encryptFile){
							result = mAesPcks5Crypto.encrypt(chunk);
						} else {
							result = mAesPcks5Crypto.decrypt(chunk);
						}
						
						out.write(result, 0, result.length);

					}
				}
					
				
			}finally{
				if(in != null){
					in.close();
				}
				if(out != null){
					out.flush();
					out.close();
				}
			}
			
			
		}
	}
	
	public static void encryptDataToFile(byte[] data, File fileDest){

		// Exceptions are printed and swallowed here too, so a missing token or write error is
		// invisible to the caller.
		try {
			encryptDataToFile(data,fileDest, true);
		} catch(IOException ioe){
			ioe.printStackTrace();
		} catch(DvException e){
			e.printStackTrace();
		} 
	}
	
	//解密
	
	public static void decryptDataToFile(byte[] data, File fileDest){
		// Decryption failures are likewise printed and not rethrown.
		try{
			encryptDataToFile(data, fileDest, false);
		} catch (IOException ioe){
			ioe.printStackTrace();
		} catch (DvException e){
			e.printStackTrace();
		}
	}
	
	//使用byte sate infromation
	
	public static void saveToFile(byte[] data, File fileDest)throws IOException{

		// Null data is ignored; otherwise the destination is deleted and rewritten with the bytes
		// unchanged, and unlike the crypto helpers an IOException reaches the caller.
		if(data != null){
			
			FileOutputStream out = null;
			ByteArrayInputStream in = null;
			
			fileDest.delete();
			
			try{
				out = new FileOutputStream(fileDest);
				in= new ByteArrayInputStream(data);
				
				byte[] buffer = new byte[1024];
				
				while(true){
					int len = in.read(buffer);
					if(len == -1){
						break;
					}
						
						out.write(buffer, 0, len);
						

					
				}	
				
			}finally{
				if(in != null){
					in.close();
				}
				if(out != null){
					out.flush();
					out.close();
				}
				
			}
			
		}
	}
	
	/**
	 * Reads the whole file into memory; a missing or unreadable file propagates as IOException.
	 */
	public static byte[] loadFromFile(File src) throws IOException{
		
		FileInputStream in = null;
		ByteArrayOutputStream out = null;
		byte[] response = null;
		
		try{
			in = new FileInputStream(src);
			out = new ByteArrayOutputStream();
			
			byte[] buffer = new byte[1024];
			
			while(true){
				int len = in.read(buffer);
				if(len == -1){
					break;
				}
				out.write(buffer, 0, len);
				
			}
			
			out.flush();
			out.close();
			// Closing a ByteArrayOutputStream has no effect, so toByteArray after close still
			// returns all the collected bytes.
			response = out.toByteArray();
			
		}finally{
			if(in != null){
				in.close();
			}
			if(out != null){
				out.flush();
				out.close();
			}
		}
		
		return response;
		
	}
	
	/**
	 * Resolves to the private files directory plus AppNucleus, creating the folder on first use.
	 */
	public static File getApplicationFileFolderPlain(Context context){
		
		String path = context.getFilesDir().getPath() + File.separator + "AppNucleus" + File.separator;
		File dest = new File(path);
		if(!dest.exists()){
			dest.mkdirs();
		}
		
		return dest;
	}
	
	/*外存储卡操作*/
	
	public static File getSDCardApplicationFileFolderPlain(Context context){
		// Uses the shared external storage root plus the package name, so this folder lives
		// outside the app's private files directory.
		String path = Environment.getExternalStorageDirectory() + File.separator + context.getPackageName() + File.separator;
		File dest = new File(path);
		
		if(!dest.exists()){
			dest.mkdirs();
		}
		return dest;
	}
	
	/**
	 * Each folder is wiped and then requested again so it is recreated empty for later writes.
	 */
	public static void cleanPlainFolder(Context context){
		
		File internalSystemPlainFolder = FileHelper.getApplicationFileFolderPlain(context);
		FileHelper.deleteRecursive(internalSystemPlainFolder);
		FileHelper.getApplicationFileFolderPlain(context);
		
		File externalFile = FileHelper.getSDCardApplicationFileFolderPlain(context);
		FileHelper.deleteRecursive(externalFile);
		FileHelper.getSDCardApplicationFileFolderPlain(context);
	}
	
	/**
	 * Only the internal encrypted tree is cleared; the HTML_Resources and User_Resources
	 * subfolders sit inside it and are removed with it.
	 */
	public static void cleanEncryptedFolder(Context context){
		File internalApplicationEncryptedSystemPlainFolder = FileHelper.getApplicationFileFolderEncrypted(context);
		FileHelper.deleteRecursive(internalApplicationEncryptedSystemPlainFolder);
		FileHelper.getApplicationFileFolderEncrypted(context);
	}
	
	/*子目录操作*/
	
	public static File getHTMLResourcesFolder(Context context){
		String path = context.getFilesDir().getPath() + File.separator + "AppNucleus_enc" + File.separator + "HTML_Resources";
		File dest = new File(path);
		
		if(!dest.exists()){
			dest.mkdirs();
		}
		
		return dest;
	}
	/**
	 * Resolves to the same HTML_Resources path as getHTMLResourcesFolder, so system and HTML
	 * resources share one directory.
	 */
	public static File getSystemResourcesFolder(Context context){
		
		String path = context.getFilesDir().getPath() + File.separator + "AppNucleus_enc" + File.separator + "HTML_Resources";
		File dest = new File(path);
		
		if(!dest.exists()){
			dest.mkdirs();
		}
		
		return dest;
	}
	
	public static File getUserResourcesFolder(Context context){
		String path = context.getFilesDir().getPath() + File.separator + "AppNucleus_enc" + File.separator + "User_Resources";
		File dest = new File(path);
		if(!dest.exists()){
			dest.mkdirs();
		}
		return dest;
	}
	
	/**
	 * Flattens a tree depth first into a list of plain files; directories themselves are not
	 * listed, and parentDir must be a listable directory since the listFiles result is iterated
	 * directly.
	 */
	private static List<File> getListFiles(File parentDir){
		
		ArrayList<File> inFiles = new ArrayList<File>();
		File[] files = parentDir.listFiles();
		
		for(File file:files){
			if(file.isDirectory()){
				inFiles.addAll(getListFiles(file));
			} else {
				inFiles.add(file);
			}
		}
		
		return inFiles;
	}
	
	/**
	 * Keys each file by its path relative to the starting folder with '/' separators: starting
	 * from "", a root file x.png maps to "x.png", while img/sub/c.png recurses with "img" then
	 * "img/sub" and is stored as "img/sub/c.png".
	 */
	private static Map<String, File> getListFiles(File parentDir, String pathToParentDir){
		
		Map<String, File> inFiles = new HashMap<String,File>();
		File[] files = parentDir.listFiles();
		
		for(File file:files){
			if(file.isDirectory()){
				if(pathToParentDir != null){
					if(!pathToParentDir.equals("")){
						inFiles.putAll(getListFiles(file, pathToParentDir + File.separator + file.getName()));
					} else {
						inFiles.putAll(getListFiles(file, file.getName()));
					}
				}else{
					inFiles.putAll(getListFiles(file, file.getName()));
				}
			} else {
				
				if(pathToParentDir != null){
					if(!pathToParentDir.equals("")){
						String path = pathToParentDir + File.separator + file.getName();
						path = path.replace(File.separatorChar, '/');
						inFiles.put(path, file);
					}else{
						inFiles.put(file.getName(), file);
					}
				}else {
					inFiles.put(file.getName(), file);
				}
			
			}
		}
		return inFiles;
		
	}
	
	public static Map<String, File> getSystemResourceListFromFileNames(Context context){
		return getListFiles(FileHelper.getSystemResourcesFolder(context), "");
	}
	
	public static Map<String, File> getUserResourceListFromFileNames(Context context){
		return getListFiles(FileHelper.getUserResourcesFolder(context),"");
	}
	
	/**
	 * Children are deleted before their parent because File.delete fails on a non-empty directory;
	 * delete results are ignored.
	 */
	public static void deleteRecursive(File fileOrDirectory){
		
		if(fileOrDirectory.isDirectory()){
			for(File child : fileOrDirectory.listFiles()){
				deleteRecursive(child);
			}
		}
		
		fileOrDirectory.delete();
		
	}
	
	public static File getApplicationFileFolderEncrypted(Context context){
		
		context.getResources();
		String path = context.getFilesDir().getPath() + File.separator + "AppNucleus_enc" + File.separator;
		File dest = new File(path);
		if(!dest.exists()){
			dest.mkdirs();
		}
		
		return dest;
	}
	
	/**
	 * Returns "" when the file is missing or on any exception, so that result looks the same as an
	 * empty file.
	 */
	public static String getFileIntoBase4(String pFileName){
		String fileStringImgB64="";
		
		try{
			File filePDFTmp1 = new File(pFileName);
			if (filePDFTmp1.exists()) {
				byte[] filePDFByteArray= readFile(filePDFTmp1);
				// Base64 output bytes are ASCII, so building a String with the platform charset
				// yields the encoded text.
				fileStringImgB64= new String(Base64.encode(filePDFByteArray));					
			}
			
		}catch(Exception ex){
			
		}
		
		return fileStringImgB64;
	}
	
	public static byte[] readFile(File file) throws IOException {
	    // Open file
	    RandomAccessFile f = new RandomAccessFile(file, "r");
	    try {
	        // Get and check length
	        long longlength = f.length();
	        // A length above Integer.MAX_VALUE, such as 3 GB, changes when cast to int, which this
	        // comparison catches before an array is allocated.
	        int length = (int) longlength;
	        if (length != longlength)
	            throw new IOException("File size >= 2 GB");
	        // Read file and return data
	        byte[] data = new byte[length];
	        // readFully blocks until the array is full and throws EOFException if the file ends
	        // first.
	        f.readFully(data);
	        return data;
	    } finally {
	        f.close();
	    }
	}
}
