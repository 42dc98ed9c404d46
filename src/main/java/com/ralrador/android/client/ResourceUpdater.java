/*
 * Keeps local resource files in line with a catalog list. It deletes local files the catalog no
 * longer lists, then finds resources that are missing or older locally and splits them into system
 * and user sets. syncResources is the entry point; for each set it tries one batch download
 * through MascClientApi and, on IOException, downloads each resource separately. Each zip entry
 * received is checked to lie inside the target directory, passed through encryptLocalData and
 * written. The file is then stamped with the resource's last update time, so the next sync treats
 * it as current.
 */
package com.ralrador.android.client;

import android.content.Context;

import com.ralrador.android.client.model.Resource;
import com.ralrador.android.client.model.TokenInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResourceUpdater {

	/**
	 * Supplies the token list, downloads resource data and encodes bytes before they are written.
	 */
	private MascClientApi mMascApi;
	
	private final Context context;

	public ResourceUpdater(MascClientApi mascApi, Context context) {
		mMascApi = mascApi;
		this.context = context;
	}

	public void syncResources(List<Resource> allResources, String syncFileURL) {

		// Only the first token's id is used; when the list is null, tokenId stays null and is
		// passed on as is.
		TokenInfo tokens[] = this.mMascApi.getTokenInfoList();
		String tokenId = null;
		
		if ( tokens != null ){
			tokenId = tokens[0].getTokenId();
		}
		
		Map<String, Resource> resources = getResourcesAsHashMap(allResources);
		Map<String, File> localFiles = FileHelper.getSystemResourceListFromFileNames(this.context);
		// User files are added over system ones, so a user file with the same key as a system file
		// replaces it in this map.
		localFiles.putAll(FileHelper.getUserResourceListFromFileNames(this.context));

		// Remove files which are not in catalog 
		HashSet<String> filesToDelete = new HashSet<String>();
		// Local keys minus catalog keys leaves the files the catalog no longer lists; each is
		// deleted from disk and from localFiles, so the loop below never compares against it.
		filesToDelete.addAll(localFiles.keySet());
		filesToDelete.removeAll(resources.keySet());
		Iterator<String> deleteIterator = filesToDelete.iterator();
		while (deleteIterator.hasNext())
		{
			String key = deleteIterator.next();
			File tempFile = localFiles.get(key);
			tempFile.delete();
			localFiles.remove(key);
		}
		
		// Loop through all catalog resources, and mark the oness that needs updating
		HashMap<String, Resource> systemResourcesNeedDownload = new HashMap<String, Resource>();		
		HashMap<String, Resource> userResourcesNeedDownload = new HashMap<String, Resource>();
		Iterator<Map.Entry<String, Resource>> it = resources.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<String, Resource> pairs = it.next();
	        
	        File localFile = localFiles.get(pairs.getKey());
	        Resource resource = pairs.getValue();
	        // Both times are truncated to whole seconds, so a file stamped by
	        // setupFileLastModifiedProperty compares equal, not older: local 1500 ms gives 1 and
	        // catalog 1999 ms gives 1, so no download.
	        if ( localFile == null || (localFile.lastModified()/1000 < resource.getLastUpdateAsDate().getTime()/1000))
			{ 
	        	if ( resource.getType() == Resource.Type.SYSTEM )
	        		systemResourcesNeedDownload.put(pairs.getKey(), resource);
	        	else
	        		userResourcesNeedDownload.put(pairs.getKey(), resource);
			} //end if
	    } // end while


		// Download system resources.
	    if ( systemResourcesNeedDownload.size() > 0 ){
	    	String systemResourcesDirectory = FileHelper.getSystemResourcesFolder(this.context).getAbsolutePath();
	    	
	    	// Only an IOException reaches this fallback; updateResourcesInOneBatch handles
	    	// DvException itself, so that case is not retried.
	    	try {
				this.updateResourcesInOneBatch(tokenId, systemResourcesNeedDownload, systemResourcesDirectory, syncFileURL);
			} catch (IOException e) {
				this.updateResourcesOneByOne(tokenId, systemResourcesNeedDownload, systemResourcesDirectory, syncFileURL);
			}
	    } 
		
	    // Download user resources.
	    if ( userResourcesNeedDownload.size() > 0 ){
	    	String userResourcesDirectory = FileHelper.getUserResourcesFolder(this.context).getAbsolutePath();
	    	
	    	try {
				this.updateResourcesInOneBatch(tokenId, userResourcesNeedDownload, userResourcesDirectory, syncFileURL);
			} catch (IOException e) {
				this.updateResourcesOneByOne(tokenId, userResourcesNeedDownload, userResourcesDirectory,syncFileURL);
			}
	    } 
	}

	/**
	 * Creates the dictionary containing Resource file path as key and the resource itself as value.
	 * @param allResources The resources to map
	 * @return A dictionary which maps file path to the resource.
	 */
	private static Map<String, Resource> getResourcesAsHashMap(List<Resource> allResources) {
		HashMap<String, Resource> resources =  new HashMap<String, Resource>();
		for (Resource item : allResources){
			resources.put(item.getFilePath(), item);
		}
		
		return resources;
	}

	/**
	 * A null stream, from an empty uid list, skips unpacking.
	 */
	private void updateResourcesInOneBatch(String tokenId, HashMap<String, Resource> resources, String destinationDirectoryPath, String syncFileURL) throws IOException{
		try {
			InputStream fileInputStream = this.downloadResources(resources, tokenId, syncFileURL);
			if ( fileInputStream != null)
				this.unpackMultipleResourcesZip(resources, fileInputStream, tokenId, destinationDirectoryPath);
		} catch (DvException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A failure on one resource is printed and the loop moves on, so the remaining resources are
	 * still tried.
	 */
	private void updateResourcesOneByOne(String tokenId, HashMap<String, Resource> resources, String destinationDirectoryPath, String syncFileURL){
		Iterator<Map.Entry<String, Resource>> it = resources.entrySet().iterator();
	    while (it.hasNext()) {
	    	Map.Entry<String, Resource> pairs = it.next();
	    	try {
		        
		    	InputStream fileInputStream = this.downloadResources(pairs.getValue().getUid(), tokenId, syncFileURL);
		        
		    	Resource resource = pairs.getValue();
				if ( fileInputStream != null)
					this.unpackSingleResourceZip(resource, fileInputStream, tokenId, destinationDirectoryPath);
		    } catch (DvException e) {
				e.printStackTrace();
		    } catch (IOException e) {
				e.printStackTrace();
		    }
	    }
	}
	
	/**
	 * Joins uids with commas and no trailing comma, in the map's iteration order: uids 7 and 9
	 * give "7,9".
	 */
	private InputStream downloadResources(Map<String, Resource> downloadList, String tokenId, String syncFileURL)
			throws DvException, IOException {

		StringBuffer ruids = new StringBuffer();

		Iterator<Map.Entry<String, Resource>> it = downloadList.entrySet().iterator();
	    while (it.hasNext()) {
	    	Map.Entry<String, Resource> pairs = it.next();
	        if (it.hasNext()){
                ruids.append(pairs.getValue().getUid() + ",");
            } else{
                ruids.append(pairs.getValue().getUid());
            }
	    }

		return downloadResources(ruids.toString(), tokenId, syncFileURL);
	}
	
	private InputStream downloadResources(String ruids, String tokenId, String syncFileURL)
			throws DvException, IOException {

		ByteArrayInputStream byteArrayInputStream = null;
		// A null or empty list makes no request and returns null, which callers check before
		// unpacking.
		if (ruids != null && !ruids.equals("")) {
			byte[] byteData = this.mMascApi.getEncryptedResourceData(syncFileURL, ruids, tokenId);
			byteArrayInputStream = new ByteArrayInputStream(byteData);
		}

		return byteArrayInputStream;
	}
	
	/**
	 * Reads only the first entry and writes it to the resource's own file path, ignoring the entry
	 * name. Returns false for an empty zip, a path outside the directory, or an IOException.
	 */
	private boolean unpackSingleResourceZip(Resource resource, InputStream is, String tokenId, String destinationDirectoryPath) {
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze = zis.getNextEntry();
			if ( ze == null ){
				return false;
			}

			String fileAbsolutePath =  destinationDirectoryPath + "/" + resource.getFilePath();
			if ( !isInsideDirectory(destinationDirectoryPath, fileAbsolutePath) ){
				return false;
			}
			if ( ze.isDirectory() ){
				(new File(fileAbsolutePath)).mkdirs();
			} else {
				this.saveToFile(zis, fileAbsolutePath, tokenId);
				this.setupFileLastModifiedProperty(fileAbsolutePath, resource);
				zis.closeEntry();
			}
			
		} catch (IOException ex) {
			ex.printStackTrace();
			return  false;
		} catch (DvException ex ) {
			ex.printStackTrace();
		} finally {
			if ( zis != null)
				try {
					zis.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
		}

		return true;
	}
	
	private boolean unpackMultipleResourcesZip(Map<String, Resource> resources, InputStream is, String tokenId, String destinationDirectoryPath){
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;

			while ((ze = zis.getNextEntry()) != null) {
				
				// Drops the first two path segments so the name matches catalog file paths:
				// "a/b/res/img.png" becomes "res/img.png". A name with fewer than two slashes is
				// left as is.
				String fileRelativePath = ze.getName().replaceFirst("[^\\/]*\\/[^\\/]*\\/", "");
				String fileAbsolutePath =  destinationDirectoryPath + "/" + fileRelativePath;
				// An entry that resolves outside the destination, for example through "..", is
				// skipped, and the rest of the zip is still unpacked.
				if ( !isInsideDirectory(destinationDirectoryPath, fileAbsolutePath) ){
					zis.closeEntry();
					continue;
				}
				Resource resource = resources.get(fileRelativePath);
				
				if (ze.isDirectory()){
					(new File(fileAbsolutePath)).mkdirs();
				} else {
					this.saveToFile(zis, fileAbsolutePath, tokenId);					
					// An entry not in the requested set is still written, but it keeps the time it
					// was written as its modification time.
					if ( resource != null)
						this.setupFileLastModifiedProperty(fileAbsolutePath, resource);
					zis.closeEntry();
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return  false;
		} catch (DvException ex ) {
			ex.printStackTrace();
		} finally {
			if ( zis != null)
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return true;
	}
	
	/**
	 * Buffers the rest of the current entry in memory, passes it with tokenId to encryptLocalData,
	 * and writes only the returned bytes, replacing any existing file.
	 */
	private void saveToFile(ZipInputStream zis, String filePath, String tokenId) throws IOException, DvException {
		this.makeSureDirectoryForFileExists(filePath);
		int BUFFER_SIZE = 8192;
		byte[] buffer = new byte[BUFFER_SIZE];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int count;
		
		while((count=zis.read(buffer)) != -1){
			baos.write(buffer, 0, count);
		}
		
		baos.close();	
		byte[] decryptedBytes = mMascApi.encryptLocalData(tokenId,  baos.toByteArray());
		FileOutputStream fout = new FileOutputStream(filePath);
		try {
			fout.write(decryptedBytes);
		} finally {
			fout.close();
		}
		
	}

	/**
	 * Canonical paths resolve ".." and links first. The separator is added before the prefix test,
	 * so /data/res2/x is not taken as inside /data/res.
	 */
	private static boolean isInsideDirectory(String directoryPath, String filePath) throws IOException {
		String base = new File(directoryPath).getCanonicalPath();
		String target = new File(filePath).getCanonicalPath();
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	private void makeSureDirectoryForFileExists(String filePath) {
		// Paths here are built with "/", so the text before the last slash is the parent
		// directory.
		String directoryPath = filePath.substring(0, filePath.lastIndexOf('/'));
		(new File(directoryPath)).mkdirs();
	}
	
	private void setupFileLastModifiedProperty(String fileAbsolutePath, Resource resource) {
		File file = new File(fileAbsolutePath);
		// syncResources reads this time back, so a freshly written file counts as current on the
		// next sync.
		file.setLastModified(resource.getLastUpdateAsDate().getTime());
	}
}
