/*
 * Converts vault client model objects into the anapi models returned to callers: cards become
 * Documents, and client resources and users become their anapi counterparts. Document conversion
 * resolves the card's data group and data set names through the wrapped VaultClient, and attaches
 * the resources listed in the card's meta info.
 */
package com.ralrador.android.anapi;

import com.ralrador.android.anapi.model.Document;
import com.ralrador.android.anapi.model.Resource;
import com.ralrador.android.anapi.model.User;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VaultClientBridge {

    private VaultClient vaultClient;

    public VaultClientBridge(VaultClient vaultClient) {
        this.vaultClient = vaultClient;
    }

    /**
     * Throws DvException if the data group, data set or resource map lookup fails; the card's uid
     * becomes the document id.
     */
    public Document convertToDocument(Card card) throws DvException {
        Dataset dataset = getDataset(card);
        Datagroup dataGroup = getDatagroup(card);
        String documentUid = card.getUid();
        String content = CardHelper.getCardData(card);
        Map<String, String> metainfo = card.getMetaInfo();
        Document doc = new Document(dataGroup.getName(), dataset.getName(), content, metainfo);
        doc.setId(documentUid);
        List<Resource> resources = getResources(card.getMetaInfo());
        doc.setResources(resources);
        return doc;
    }

    private Datagroup getDatagroup(Card card) throws DvException {
        return vaultClient.getDatagroupByUID(card.getCategoryUid());
    }

    private Dataset getDataset(Card card) throws DvException {
        return vaultClient.getDatasetByUid(card.getPrototypeUid());
    }

    public Resource convertToResource(com.ralrador.android.client.model.Resource aResource) {
        Resource resource = new Resource();
        resource.setId(aResource.getId());
        resource.setName(aResource.getName());
        resource.setMimeType(aResource.getMimeType());
        resource.setSHA2(aResource.getSHA2());
        // Any client type other than SYSTEM, including null, maps to USER.
        if (aResource.getType() == com.ralrador.android.client.model.Resource.Type.SYSTEM) {
            resource.setType(Resource.Type.SYSTEM);
        } else {
            resource.setType(Resource.Type.USER);
        }

        return resource;
    }

    public User convertToUser(com.ralrador.android.client.model.User aUser) {
        User user = new User();
        user.setId(aUser.getUid());
        user.setLoginName(aUser.getLoginName());
        user.setDisplayName(aUser.getLegalName());
        return user;
    }

    /**
     * Returns an empty list, never null, when meta info is null or has no "_rsc" entry; the full
     * resource map is fetched only when there are ids to look up.
     */
    private List<Resource> getResources(Map<String, String> metainfo) throws DvException {
        String resourcesString = null;
        if (metainfo != null) {
            resourcesString = metainfo.get("_rsc");
        }
        Map<String, com.ralrador.android.client.model.Resource> allResources;

        List<Resource> documentResources = new ArrayList<Resource>();

        if (resourcesString != null) {
            // resource ids are stored comma separated
            String[] resourceUids = resourcesString.split(",");
            allResources = vaultClient.getResourcesMap();


            for (String uid : resourceUids) {
                com.ralrador.android.client.model.Resource res = allResources.get(uid);
                // Ids with no entry in the resource map are skipped, so the result can be shorter
                // than the id list; duplicate ids yield duplicate entries.
                if (res != null) {
                    documentResources.add(convertToResource(res));
                }
            }
        }
        return documentResources;
    }

}
