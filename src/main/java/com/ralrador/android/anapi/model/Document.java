package com.ralrador.android.anapi.model;

import java.util.List;
import java.util.Map;

/**
 * A document (card) as the AppNucleusNative bridge gives it to the page. Gson writes it as
 * {id, datagroup, dataset, content, metainfo, resources}; the criteria of getDocuments are
 * dotted paths into that JSON, and a path may go on into the content when it holds JSON text
 * (for example "content.type").
 */
public class Document {

	private String id;
	private String datagroup;
	private String dataset;
	private String content;
	private Map<String, String> metainfo;
	private List<Resource> resources;

	public Document(String datagroupName, String datasetName, String content, Map<String, String> metainfo) {
		this.datagroup = datagroupName;
		this.dataset = datasetName;
		this.content = content;
		this.metainfo = metainfo;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDataset() {
		return dataset;
	}

	public String getContent() {
		return content;
	}

	public Map<String, String> getMetainfo() {
		return metainfo;
	}

	public void setMetainfo(Map<String, String> metainfo) {
		this.metainfo = metainfo;
	}

	public List<Resource> getResources() {
		return resources;
	}

	public void setResources(List<Resource> resources) {
		this.resources = resources;
	}
}
