package com.ralrador.android.sdk;

import java.util.List;
import java.util.Map;

/**
 * This class encapsulates persisted entity which is stored within the context and can contain an attachment.
 */
public class Document {

    private String id;
    private AppNucleusContext context;
    private String dataset;
    private String content;
    private Map<String, String> metainfo;
    private List<Resource> resources;

    /**
     * Creates a document entity that can be stored into the context.
     *
     * @param context  a context within which the entity is stored
     * @param dataset  a dataset within which the entity is stored
     * @param content  document content
     * @param metainfo metainfo that can be stored along the document
     */
    public Document(AppNucleusContext context, String dataset, String content, Map<String, String> metainfo) {
        // Stores the given references; a metainfo map changed later by the caller is seen through
        // getMetainfo.
        this.context = context;
        this.dataset = dataset;
        this.content = content;
        this.metainfo = metainfo;
    }

    /**
     * Retrieves an identificator of an entity assigned by AppNucleus. Available after saving, retrieving or updating it within the context.<br>
     * Do not set it manually. ID indicates that the document exists in AppNucleus data model.
     *
     * @return document ID
     */
    public String getId() {
        // Null until this package sets it, so a null id means the document has not been stored
        // yet.
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    /**
     * Retrieves a context of a document.
     */
    public AppNucleusContext getContext() {
        return context;
    }

    /**
     * Retrieves a dataset, within which the document is stored.
     */
    public String getDataset() {
        return dataset;
    }

    /**
     * Retrieves a content of a document (it is up to user to define the main payload of a document - it could be
     * a JSON, XML, just a name).
     */
    public String getContent() {
        return content;
    }

    /**
     * Sets a content of a document (it is up to user to define the main payload of a document - it could be JSON, XML, just a name).
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Retrieves a metainfo that can be stored along the document.
     */
    public Map<String, String> getMetainfo() {
        return metainfo;
    }

    /**
     * Sets a metainfo that can be stored along the document.
     */
    public void setMetainfo(Map<String, String> metainfo) {
        this.metainfo = metainfo;
    }

    /**
     * Resources related to this document.
     */
    public List<Resource> getResources() {
        // Null until this package sets it.
        return resources;
    }

    void setResources(List<Resource> resources) {
        this.resources = resources;
    }
}
