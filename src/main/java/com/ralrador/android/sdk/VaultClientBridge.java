/*
 * Converts vault client model objects into this package's Document, Resource and User types. Card
 * conversion fetches the card's dataset and datagroup through the wrapped VaultClient, uses their
 * names for the document and its context, and attaches the resources listed in the card's meta
 * info. Resource and user conversion only copy fields and never call the client.
 */
package com.ralrador.android.sdk;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class VaultClientBridge {

    private VaultClient vaultClient;

    public VaultClientBridge(VaultClient vaultClient) {
        this.vaultClient = vaultClient;
    }

    public Document convertToDocument(Card card) throws DvException {

        // Both lookups run before anything is built, so a DvException from either leaves no
        // partial Document. The datagroup's name names the context and the dataset's name goes to
        // the Document constructor.
        Dataset dataset = getDataset(card);
        Datagroup datagroup = getDatagroup(card);

        AppNucleusContext context = new AppNucleusContext(datagroup.getName());

        Document document = new Document(context, dataset.getName(), CardHelper.getCardData(card), card.getMetaInfo());
        document.setId(card.getUid());

        List<Resource> resources = getResources(card.getMetaInfo());
        document.setResources(resources);

        return document;
    }

    private Datagroup getDatagroup(Card card) throws DvException {
        String categoryUid = card.getCategoryUid();
        return this.vaultClient.getDatagroupByUID(categoryUid);
    }

    private Dataset getDataset(Card card) throws DvException {
        String prototypeUid = card.getPrototypeUid();
        return this.vaultClient.getDatasetByUid(prototypeUid);
    }

    public Resource convertToResource(com.ralrador.android.client.model.Resource resource) {
        Resource res = new Resource();
        res.setId(resource.getId());
        res.setName(resource.getName());
        res.setMimeType(resource.getMimeType());
        res.setSHA2(resource.getSHA2());
        // Any type other than SYSTEM, including null, maps to USER.
        if (resource.getType() == com.ralrador.android.client.model.Resource.Type.SYSTEM) {
            res.setType(Resource.Type.SYSTEM);
        } else {
            res.setType(Resource.Type.USER);
        }
        return res;
    }

    public User convertToUser(com.ralrador.android.client.model.User aUser) {
        User user = new User();
        user.setId(aUser.getUid());
        user.setLoginName(aUser.getLoginName());
        user.setDisplayName(aUser.getLegalName());
        return user;
    }

    /**
     * Splits the comma-separated ids under the "_rsc" meta key and keeps, in listed order, those
     * found in the client's resource map; a null map or absent key gives an empty list. Ids are
     * matched exactly as split, without trimming, and unknown ids are dropped, so "a,b" with only
     * "a" known yields one Resource.
     */
    private List<Resource> getResources(Map<String, String> metainfo) throws DvException {
        String resourcesString = null;
        if (metainfo != null) {
            resourcesString = metainfo.get("_rsc");
        }
        List<Resource> documentResources = new ArrayList<>();
        if (resourcesString != null) {
            String[] resourceIds = resourcesString.split(",");
            Map<String, com.ralrador.android.client.model.Resource> allResources = this.vaultClient.getResourcesMap();
            for (String resourceId : resourceIds) {
                com.ralrador.android.client.model.Resource res = allResources.get(resourceId);
                if (res != null) {
                    documentResources.add(convertToResource(res));
                }
            }
        }
        return documentResources;
    }
}
