/*
 * Static helpers that move files between the server and the app's local folders, using a
 * Configuration object for each transfer and a VaultClient for tokens, resources and local
 * encryption. One group reads OTA config items and fetches icons, text files and URL files by name
 * suffix. Another uploads card element files and card meta-info resources, then swaps temporary
 * resource ids for the ids the server returns, in the card and in Message attachments. A third
 * matches files in the encrypted folder against each card element's "uid_filename", deleting
 * unclaimed files or downloading missing ones. isInsideFolder guards every path built from a name
 * or a server-supplied id.
 */
package com.ralrador.android.client;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrador.android.sdk.Attachment;
import com.ralrador.android.sdk.Message;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.IconStruct;
import com.ralrador.android.client.model.OtaConfigItem;
import com.ralrador.android.client.model.Resource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;
import org.bouncycastle.util.encoders.Hex;

/**
 * Has no fields, so the methods share no state beyond the VaultClient, Configuration and folders
 * that callers pass in or that FileHelper and GlobalHelper resolve.
 */
public class NetHelper {

	/**
	 * Collects icons from config items that do not use defaults, have a non-empty value, and whose
	 * name ends in ".image" or ".icon". Background images are downloaded one by one, and all
	 * remaining icons go in a single batch.
	 */
	public static void downloadIcons(String requestUrl, Configuration test1 ) throws DvException {
		// Expects the global vault client to hold at least one token; the first one is used for
		// every download below.
		String token_id=GlobalHelper.getVaultClient().getTokenList()[0].getTokenId();

		List<IconStruct> icons = new LinkedList<IconStruct>();
		List<OtaConfigItem> configs = test1.getAllOtaConfigItem();
		if (configs != null) {
			for (OtaConfigItem config : configs) {
				// icon ....end with ".image" or .... ".icon"
				if (!config.isUseDefault() && !config.getValue().equals("")
						&& (config.getName().endsWith(".image") || config.getName().endsWith(".icon"))) {
					icons.add(new IconStruct(config.getValue(), config.getName()));
				}
			}
		}

		List<IconStruct> backGroundImages=new LinkedList<IconStruct>();
		// add two more field
		if(!icons.isEmpty()){
			for(IconStruct iconstruct:icons){
				// The size table is keyed by parameter name; an icon with no entry keeps the width
				// and height IconStruct already gave it.
				CachedDataHelper.IconSize size = CachedDataHelper.img_size_tab.get(iconstruct.parameterName);
				if (size != null){
					iconstruct.width=size._sizex;
					iconstruct.height=size._sizey;
				}

				// A name such as "main.background.image" also ends in ".image", so it is already
				// in icons and is split off here.
				if (iconstruct.parameterName.endsWith(".background.image")) {

					// Only a default format equal to "jpeg" (any case) sets "image-jpeg";
					// otherwise the mimetype is left as IconStruct set it.
					if (OTAHelper.getDefaultBackgroundImageFormat() != null
							&& OTAHelper.getDefaultBackgroundImageFormat().compareToIgnoreCase("jpeg") == 0) {
						iconstruct.mimetype="image-jpeg";
					}
					
					backGroundImages.add(iconstruct);
				}

			}

			//download backgroundimages separately
			for(IconStruct iconStruct:backGroundImages){
				// Looping over the separate list lets icons be modified safely, and removing each
				// background image first keeps it out of the batch download.
				icons.remove(iconStruct);
				test1.downloadOneImage(iconStruct,requestUrl,token_id);
			}

			// Also runs when every icon was a background image, and then passes an empty list.
			test1.downloadIcon(icons, requestUrl, token_id);
			
		}
	}

	/**
	 * Sends the values of non-default, non-empty ".textfile" items to the fixed text-file URL; no
	 * request is made when none match.
	 */
	public static void downloadTextFiles(Configuration configuration, VaultClient client) throws DvException {
		String token_id = client.getTokenList()[0].getTokenId();

		List<String> textfiles = new LinkedList<>();
		List<OtaConfigItem> configs = configuration.getAllOtaConfigItem();
		if (configs != null) {
			for (OtaConfigItem config : configs) {
				if (!config.isUseDefault() && !config.getValue().equals("") && config
						.getName().endsWith(".textfile")) {
					textfiles.add(config.getValue());
				}
			}
		}

		if (!textfiles.isEmpty()) {
			configuration.downloadTextFile(textfiles, GlobalHelper.SYNC_TEXT_FILE_URL, token_id);
		}
	}

	/**
	 * Uploads each element that has a file name from the plain application folder, tagging it with
	 * the card uid and element uid. The file is passed by path, with null data.
	 */
	public static void uploadFile(Card pCard, Context pContext, Configuration test1, VaultClient test2)  throws DvException{
		List<CardElement> elements = pCard.getAllElements();
		String tokenId=test2.getTokenList()[0].getTokenId();

		for (CardElement eachElement : elements) {
			if (eachElement.getFileName()!=null && eachElement.getFileName().length()>0){
				File root = FileHelper.getApplicationFileFolderPlain(pContext);
				String fname = eachElement.getFileName();
				File outputFile=new File(root,fname);
				// A name such as "../x" resolves outside root, so that element is skipped rather
				// than uploaded.
				if (!isInsideFolder(root, outputFile)) {
					continue;
				}

				test1.uploadEncryptedFile(outputFile.getAbsolutePath(), fname, null, GlobalHelper.getFILE_SECURE_URL(), pCard.getUid(), eachElement.getUid(), eachElement.getMimeType(), tokenId);
			}
		}
		
	}

	/**
	 * Each meta-info resource id found in the vault's resource map is treated as temporary. Its
	 * local file is decrypted, uploaded, re-encrypted under the server rid, and recorded as a new
	 * resource next to the old one flagged deleted. The card is then saved with the new ids.
	 */
	public static void uploadFileByMetaInfo(Card card, Context context, VaultClient vaultClient,
			Configuration configuration) throws DvException {
		Map<String, String> metaInfo = card.getMetaInfo();
		// With no meta info the card and resources are left untouched.
		if (metaInfo == null || metaInfo.isEmpty())
			return;

		Set<String> resourceIds = GlobalHelper.getResourceIDSetFromMetaInfo(metaInfo);
		// A working copy is taken so ids can be swapped while resourceIds is being iterated.
		Set<String> updatedResourceIds = new HashSet<String>(resourceIds);

		String tokenId = vaultClient.getTokenList()[0].getTokenId();

		List<Resource> uploadedResources = new ArrayList<Resource>();

		Map<String, String> temporaryToServerIdMapping = new HashMap<String, String>();

		for (Iterator<String> iterator = resourceIds.iterator(); iterator.hasNext();) {
			String temporaryRid = iterator.next();
			Resource res = vaultClient.getResourcesMap().get(temporaryRid);
			// A temporary id with no entry in the resource map is skipped and keeps its temporary
			// id in metaInfo.
			if (res == null)
				continue;
			String filePath = FileHelper.getUserResourcesFolder(context) + File.separator + temporaryRid;
			File src = new File(filePath);
			// The local copy is encrypted with the local key: the server gets the file's own bytes.
			byte[] data = null;
			try {
				data = vaultClient.decryptLocalData(FileHelper.loadFromFile(src));
			} catch (IOException e) {
				e.printStackTrace();
			}

			String resultData =
					configuration.uploadEncryptedFile(null, res.getName(), data, vaultClient.getSyncFileURL(),
					null, null, res.getMimeType(), tokenId);

			// The mapping is recorded even when rid is null; the attachment loop below ignores
			// null rids, so those attachments keep their ids.
			Map<String, String> map = GlobalHelper.getMapFromServerResponse(resultData);
			String rid = map.get("rid");
			String ruid = map.get("ruid");
			String lastUpdateStr = map.get("last-update");
			String SHA2 = map.get("SHA2");
			temporaryToServerIdMapping.put(temporaryRid, rid);

			File resourcesFolder = new File(FileHelper.getUserResourcesFolder(context) + File.separator);
			// The id is replaced only when the response carries both rid and ruid and the rid
			// stays inside the resources folder. Otherwise the temporary id remains in meta info.
			if (rid != null && ruid != null && isInsideFolder(resourcesFolder, new File(resourcesFolder, rid))) {
				updatedResourceIds.remove(temporaryRid);
				updatedResourceIds.add(rid);

				String destAbsolutePath = FileHelper.getUserResourcesFolder(context) + File.separator + rid;
				// if we need to create folders to the resource if they don't exist
				String destDirectoryPath = destAbsolutePath.substring(0, destAbsolutePath.lastIndexOf('/'));

				new File(destDirectoryPath).mkdirs();

				File dest = new File(destAbsolutePath);

				//now enc the file
				try {
					// The data is stored encrypted with the local key again, just as the temporary
					// copy was.
					byte[] encryptedData = vaultClient.encryptLocalData(data);
					FileHelper.saveToFile(encryptedData,dest);
				} catch (IOException e) {
					e.printStackTrace();
				}

				Resource resource = new Resource();
				resource.setId(rid);
				resource.setUid(ruid);
				resource.setName(res.getName());
				resource.setFilePath(rid);
				resource.setType(Resource.Type.USER);
				resource.setMimeType(res.getMimeType());
				resource.setSHA2(SHA2);
				// A server timestamp becomes the file's modification time; without one, the
				// resource takes its date from the file instead.
				if (lastUpdateStr != null) {
					resource.setLastUpdate(lastUpdateStr);
					dest.setLastModified(resource.getLastUpdateAsDate().getTime());
				} else
					resource.setLastUpdateAsDate(new Date(dest.lastModified()));

				uploadedResources.add(resource);

				//make the old resource deleted
				res.setDelete(true);

				uploadedResources.add(res);
			}

		}

		// Uploaded ids now hold their server rids, while skipped ones keep their temporary ids.
		metaInfo = GlobalHelper.updateResourceIDsInMetaInfo(metaInfo, updatedResourceIds);

		card.setMetaInfo(metaInfo);

		// if document is a Message card, we should update attached resource ids
		Datagroup datagroup = vaultClient.getDatagroupByUID(card.getCategoryUid());
		Dataset dataset = vaultClient.getDatasetByUid(card.getPrototypeUid());
		if (datagroup != null && dataset != null) {
			if ("Messaging".equals(datagroup.getName()) && "Message".equals(dataset.getName())) {
				String contentString = CardHelper.getCardData(card);
				if (contentString != null) {
					Gson gson = new GsonBuilder().disableHtmlEscaping().create();
					Message messageModel = gson.fromJson(contentString, Message.class);
					List<Attachment> attachments = messageModel.getAttachments();
					if (attachments != null) {
						for (Attachment attachment : attachments) {
							String rid = temporaryToServerIdMapping.get(attachment.getId());
							if (rid != null) {
								attachment.setId(rid);
							}
						}
					}
					contentString = gson.toJson(messageModel);
					// Only the first element named "data" (any case) receives the rewritten JSON.
					for (CardElement element : card.getAllElements()) {
						if (element.getName().equalsIgnoreCase("data")) {
							element.setValue(contentString);
							break;
						}
					}

					SHA256Crypto crypto = new SHA256Crypto();
					try {
						// The hash covers the UTF-8 bytes of the new content and is hex-encoded,
						// so the card's SHA2 matches the rewritten data.
						card.setSHA2(new String(Hex.encode(crypto.getHash(contentString.getBytes("UTF-8")))));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					card.setValidated(true);
					card.setDraft(true);
				}
			}
		}

		// The card is saved as a draft whether or not it is a message, and only after that are the
		// resources registered.
		vaultClient.updateDraftDocument(card);

		vaultClient.addAllResources(uploadedResources);
	}

	/**
	 * Uploads the given bytes, stores them locally encrypted under the returned rid, and registers
	 * the new Resource. Returns null when the response lacks rid or ruid, or when the rid would
	 * leave the resources folder.
	 */
	public static Resource uploadResourceAndSaveToFile(String name, String mimeType, byte[] bytes,
			Context context, Configuration configuration, VaultClient vaultClient) throws DvException {
		Resource resource = null;

		String tokenId = vaultClient.getTokenList()[0].getTokenId();

		String resultData = configuration.uploadEncryptedFile(null, name, bytes, GlobalHelper.getFILE_SECURE_URL(), null, null,
				mimeType, tokenId);

		Map<String, String> map = GlobalHelper.getMapFromServerResponse(resultData);
		String rid = map.get("rid");
		String ruid = map.get("ruid");
		String lastUpdateStr = map.get("last-update");
		String SHA2 = map.get("SHA2");

		File resourcesFolder = new File(FileHelper.getUserResourcesFolder(context) + File.separator);
		if (rid != null && ruid != null && isInsideFolder(resourcesFolder, new File(resourcesFolder, rid))) {
			String destAbsolutePath = FileHelper.getUserResourcesFolder(context) + File.separator + rid;
			// if we need to create folders to the resource if they don't exist
			String destDirectoryPath = destAbsolutePath.substring(0, destAbsolutePath.lastIndexOf('/'));
			
			File destDirectory = new File(destDirectoryPath);
			destDirectory.mkdirs();

			File dest = new File(destAbsolutePath);

			//now enc the file
			byte[] encryptedData = vaultClient.encryptLocalData(bytes);

			try {
				FileHelper.saveToFile(encryptedData,dest);
			} catch (IOException e) {
				e.printStackTrace();
			}

			resource= new Resource();
			resource.setId(rid);
			resource.setUid(ruid);
			resource.setName(name);
			resource.setFilePath(rid);
			resource.setType(Resource.Type.USER);
			resource.setMimeType(mimeType);
			resource.setSHA2(SHA2);
			resource.setLastUpdate(lastUpdateStr);
			dest.setLastModified(resource.getLastUpdateAsDate().getTime());

			List<Resource> uploadedResources = new ArrayList<Resource>();
			uploadedResources.add(resource);
			// Registration goes through the global vault client, not the vaultClient argument.
			GlobalHelper.getVaultClient().addAllResources(uploadedResources);
		}

		return resource;
	}

	/**
	 * Passes the values of non-default, non-empty ".url" items to downloadUrlFile; no token is
	 * involved.
	 */
	public static void downloadURLFiles(Configuration configuration) throws DvException {
		List<String> urlList=new LinkedList<String>();
		List<OtaConfigItem> configs = configuration.getAllOtaConfigItem();
		if (configs != null) {
			for (OtaConfigItem config : configs) {
				if (!config.isUseDefault() && !config.getValue().equals("") && config
						.getName().endsWith(".url")) {
					urlList.add(config.getValue());
				}
			}
		}
		
		if(!urlList.isEmpty()){
			configuration.downloadUrlFile(urlList);
		}
	}


	/**
	 * Deletes every file in the encrypted folder that no card element claims. It returns without
	 * deleting anything when the card list cannot be loaded or the folder is empty or unreadable.
	 */
	public static void cleanElementFiles(Context context,VaultClient vaultClient){
		
		//1.retrieve card element files
		List<Card> cards = new ArrayList<Card>();
		try {
			cards = vaultClient.getAllDocumentsWithoutIntegrityCheck();
		} catch (DvException e) {
			// without the card list no file can be matched, so nothing is deleted
			return;
		}

		//2.retrieve local files
	    File encRoot = FileHelper.getApplicationFileFolderEncrypted(context);
	    File[] encFiles = encRoot.listFiles();

		if (encFiles==null || encFiles.length==0)
			return;
		
		ArrayList<File> foundFiles = new ArrayList<File>();
		for(Card eachCard : cards) {
			List<CardElement> cardChilds = eachCard.getAllElements();
			if (cardChilds!=null) {
				for (CardElement eachChild:cardChilds) {
					if (eachChild.getFileName()!=null
							&& eachChild.getFileName().length()>0 
							&& eachChild.getUid()!=null 
							&& eachChild.getUid().length()>0) {
						for (File eachFile:encFiles) {
							// Matching is case-insensitive and by substring. For example, uid "AB"
							// with file name "doc.pdf" searches for "ab_doc.pdf", which also
							// matches "x_ab_doc.pdf.enc". Each element claims only the first file
							// that matches.
							String searchName = (eachChild.getUid()+"_"+eachChild.getFileName()).toLowerCase();
							if (eachFile.getName().toLowerCase().contains(searchName)) {
								if (!foundFiles.contains(eachFile)) {
									foundFiles.add(eachFile);
								}
								break;
							}
						}//end files cycle
					}
				} //end child cycle
			}
		}//end card element cycle
		
		// Any file left unclaimed is removed, and the result of delete is not checked.
		for (File eachFile:encFiles) {
			if (!foundFiles.contains(eachFile)) {
				eachFile.delete();
			}
		}
		
		
	}
	
	/**
	 * Each element that has a uid and file name but no matching encrypted file is downloaded into
	 * the plain folder as "uid_filename". It is then encrypted into the encrypted folder under the
	 * same name, and the plain copy is deleted.
	 */
	public static void downloadElementFiles(Context context,VaultClient vaultClient,Configuration configuration) throws DvException{
		
		List<Card> cards = vaultClient.getAllDocuments();
		
		File root = FileHelper.getApplicationFileFolderPlain(context);
	    root.listFiles();

	    File encRoot = FileHelper.getApplicationFileFolderEncrypted(context);
	    File[] encFiles = encRoot.listFiles();
	    
	    // A missing or unreadable encrypted folder counts as empty, so every qualifying element is
	    // downloaded.
	    if (encFiles==null) {
	    	encFiles = new File[0];
	    }
	    
		for(Card eachCard : cards) {
			List<CardElement> cardChilds = eachCard.getAllElements();
			if (cardChilds!=null) {
				for (CardElement eachChild:cardChilds) {
					if (eachChild.getFileName()!=null
							&& eachChild.getFileName().length()>0 
							&& eachChild.getUid()!=null 
							&& eachChild.getUid().length()>0) {
						
						boolean found = false;
						for (File eachFile:encFiles) {
							String searchName = (eachChild.getUid()+"_"+eachChild.getFileName()).toLowerCase();
							if (eachFile.getName().toLowerCase().contains(searchName)) {
								found = true;
								break;
							}
						}//end files cycle
						
						if (!found) {
						    String tokenId = vaultClient.getTokenId();

						    File rootPlain = FileHelper.getApplicationFileFolderPlain(context);
							File rootEnc = FileHelper.getApplicationFileFolderEncrypted(context);    
						    String fileName = eachChild.getUid()+"_"+eachChild.getFileName();
						    // The name must stay inside both the plain and the encrypted folder,
						    // because both copies are written.
						    if (!isInsideFolder(rootPlain, new File(rootPlain, fileName))
						    		|| !isInsideFolder(rootEnc, new File(rootEnc, fileName))) {
						    	continue;
						    }
						    
						    String fileDestUrl = new File(rootPlain, fileName).getAbsolutePath();
						    
						    //*.pdf resource file 
						    if(fileName.contains(".pdf")){
						    	String otp=null;
								try {
									// If the OTP cannot be generated, only this element is
									// skipped; the loop moves on to the next one.
									otp = vaultClient.generateOtp(tokenId);
								} catch (Exception e) {
									e.printStackTrace();
									continue;
								}
						    	
								String fileUrl=GlobalHelper.getFILE_URL()+"?token="+tokenId+"&otp="+otp+"&uid="+eachChild.getUid()+"&no-disp";

								downloadFromUrlToSD(fileUrl, rootPlain, fileName);

						    }
						    
						    else{
						    	// Non-PDF files are fetched by the configuration straight to the
						    	// plain path.
						    	configuration.downloadEncryptedFile(fileDestUrl, GlobalHelper.getFILE_SECURE_URL(), eachChild.getUid(), tokenId);
						    }
						    
							File plainFile = new File(rootPlain, fileName);
							File encFile = new File(rootEnc, fileName);
				    			
							FileHelper.encryptFile(plainFile, encFile);
							plainFile.delete();
						}
					}
				} //end child cycle
			}
		}//end card element cycle
		
	}
	
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. A separator is
	 * added to the prefix: for folder "/data/files", "/data/files2/x" is rejected, and so is
	 * "/data/files" itself. Any IOException counts as outside.
	 */
	static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * An existing file is kept and nothing is fetched. Otherwise the whole response is read into
	 * memory one byte at a time (5000 is only the starting capacity) and then written out in one
	 * go.
	 */
	private static void downloadFromUrlToSD(String pDownloadUrl, File downloadFolder, String pFileName) {
		try {
			File file = new File(downloadFolder, pFileName);
			if (file.exists()) {
				return;
			}
			
			// Starts the download of the document
			URL url = new URL(pDownloadUrl);

			/* Open a connection to that URL. */
			URLConnection ucon = url.openConnection();

			/*
			 * Define InputStreams to read from the URLConnection.
			 */
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			/*
			 * Read bytes to the Buffer until there is nothing more to read (-1).
			 */
			ByteArrayBuffer baf = new ByteArrayBuffer(5000);
			try {
				int current = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
			} finally {
				bis.close();
			}

			//save to internal file
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(baf.toByteArray());
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			// Errors are logged and any partial file is removed, so the caller finds no plain file.
			LogHelper.addErrorLog("",e);
			new File(downloadFolder, pFileName).delete();
		} catch (Exception e) {
		    // Other failures are logged too, but any partial file is left in place.
		    LogHelper.addErrorLog("",e);
		}

	}

}
