/*
 * Mutable holder for the results of one sync: maps keyed by String for users, cats, protos, cards
 * and resources, a del_guests list, update, OTA config and push info, and an incomplete flag. Each
 * field starts as an empty collection, a default object or false, so it can be read before any
 * setter runs.
 */
package com.ralrador.android.client;

import com.ralrador.android.client.model.AppUpdateInfo;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.OtaConfigInfo;
import com.ralrador.android.client.model.PushInfo;
import com.ralrador.android.client.model.Resource;
import com.ralrador.android.client.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class SyncResponse {

	/**
	 * TreeMap keeps entries sorted by key, so iteration follows key order rather than the order
	 * entries were added.
	 */
	private Map<String, User> users = new TreeMap<String, User>();
	private Map<String, Datagroup> cats = new TreeMap<String, Datagroup>();
	private Map<String, Dataset> protos = new TreeMap<String, Dataset>();
	private Map<String, Card> cards = new TreeMap<String, Card>();
	private Map<String, Resource> resources = new TreeMap<String, Resource>();
	private List<String> del_guests = new ArrayList<String>();
	private AppUpdateInfo updateInfo = new AppUpdateInfo();
	private OtaConfigInfo configInfo = new OtaConfigInfo();
	private PushInfo pushInfo = new PushInfo();
	/**
	 * Stays false unless setIncomplete is called.
	 */
	private boolean incomplete = false;
	
	public void setUpdateInfo(AppUpdateInfo updateInfo) {
		this.updateInfo = updateInfo;
	}
	
	
	public AppUpdateInfo getUpdateInfo() {
		return updateInfo;
	}
	
	
	public void setConfigInfo(OtaConfigInfo configInfo) {
		this.configInfo = configInfo;
	}
	
	
	public OtaConfigInfo getConfigInfo() {
		return configInfo;
	}
	
	
	public void setDel_guests(List<String> del_guests) {
		this.del_guests = del_guests;
	}
	
	
	public List<String> getDel_guests() {
		return del_guests;
	}
	
	
	/**
	 * Setters store the caller's object itself with no copy, so later changes on either side are
	 * seen by both. Passing null replaces the empty default.
	 */
	public void setCards(Map<String, Card> cards) {
		this.cards = cards;
	}
	
	
	/**
	 * Returns the live map, so callers can add entries in place without calling setCards.
	 */
	public Map<String, Card> getCards() {
		return cards;
	}
	
	
	public void setProtos(Map<String, Dataset> protos) {
		this.protos = protos;
	}
	
	
	public Map<String, Dataset> getProtos() {
		return protos;
	}
	
	
	public void setCats(Map<String, Datagroup> cats) {
		this.cats = cats;
	}
	
	
	public Map<String, Datagroup> getCats() {
		return cats;
	}
	
	
	public void setUsers(Map<String, User> users) {
		this.users = users;
	}
	
	
	public Map<String, User> getUsers() {
		return users;
	}
	
	
	public void setResources(Map<String, Resource> resources) {
		this.resources = resources;
	}
	
	
	public Map<String, Resource> getResources() {
		return resources;
	}


	public void setIncomplete(boolean incomplete) {
		this.incomplete = incomplete;
	}


	public boolean isIncomplete() {
		return incomplete;
	}


	public PushInfo getPushInfo() {
		return pushInfo;
	}


	public void setPushInfo(PushInfo pushInfo) {
		this.pushInfo = pushInfo;
	}
	
	
}
