package com.ralrador.android.client;

import android.content.Context;
import android.util.Log;

import com.ralrador.android.client.interfaces.IVaultScheduleObserver;
import com.ralrador.android.client.interfaces.IWalletStoreObserver;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.client.model.ScheduleStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Class to contain common schedule management functions.
 */
public class VaultScheduleManager {
	/** The data source. */
	private ScheduleDbHelper alertDbUtil;
	/**
	 * These status lists are null until the matching prototype is found. Once set, they are kept
	 * for the life of this instance.
	 */
	String apptStatusList, medStatusList, refillStatusList, remStatusList;
	// Report schedule status  for the Interval and schedule creations.
	public Long reportStatusTime = 0l;	
	
	public VaultScheduleManager( Context pContext ){
		
		

		if (alertDbUtil == null) {
			alertDbUtil = new ScheduleDbHelper(pContext);
		}
	}
	
	/***
	 * Deletes the schedule database
	 * @param pContext
	 * @return 	true - delete was successful<br/>
	 * 			false - delete was not successful;
	 */
	static public boolean deleteDatabase(Context pContext){
	
		return  ScheduleDbHelper.deleteDatabase(pContext);
		
	}
	
	/**
	 * Handle schedules.
	 */
	public void handleSchedules(VaultClient vaultClient, String userUid, SimpleDateFormat metaInfoDateFormat, String defaultDateFormatText, IVaultScheduleObserver vaultScheduleObserver) {		
		// The local store is emptied only after both fetches. If either fails, the stored
		// schedules stay as they were.
		Map<String, Dataset> protoMap;
		List<Card> scheduleDocuments;
		try {
			protoMap = vaultClient.getAllDatasetsMap();
			scheduleDocuments = vaultClient.getScheduleDocuments(userUid);
		} catch (DvException e) {
			return;
		}
		alertDbUtil.deleteAllAlerts();
		List<Card> alertCards = scheduleDocuments ;
		
		// With no schedule documents the method also returns here without notifying the observer.
		if ( alertCards.size() == 0 ) return;

		for (Card eachScheduleCard : alertCards) {
			
			// The prototype name decides the alert type: ApptAlert 1, MedAlert 2, RefillAlert 0,
			// RemAlert 4. Any other name keeps type 0 and empty options.
			Dataset proto = protoMap.get(eachScheduleCard.getPrototypeUid());
			String options = "";
			int alertType = 0;
			
			if( proto.getName().equals("ApptAlert") ) {
				alertType = 1;
				options = removeDefaultStatus(getAppointmentStatusList(vaultClient));
			}else if( proto.getName().equals("MedAlert") ) {
				alertType = 2;
				options = removeDefaultStatus(getMedicationStatusList(vaultClient));

			}else if( proto.getName().equals("RefillAlert") ) {
				alertType = 0;
				options = removeDefaultStatus(getRefillStatusList(vaultClient));
			}else if( proto.getName().equals("RemAlert")) {
				alertType = 4;
				options = removeDefaultStatus(getReminderStatusList(vaultClient));
			}
			
			// This copy is kept because an ET pair below switches alertType to 3, and later pairs
			// of the same card must revert to the prototype's type.
			int alertTypeOrig = alertType;
			// Iterate through the reference first, because it takes a call to get the card,
			//  and it may be needed when processing the schedule element.
			String desc="";
			// Only the first Reference element is used. A null value or a failed fetch leaves desc
			// empty.
			for( CardElement eachCardElement : eachScheduleCard.getAllElements() ) {
				if( !eachCardElement.getName().equals(ElementName.ELEMENT_NAME_REF) )
					continue;
				if( eachCardElement.getValue() == null )
					break;
				
				Card refCard = null;
				try {
					refCard = vaultClient.getDocument(eachCardElement.getValue());
				} catch (DvException e) {
				}
				
				if( refCard == null ) break;
				
				// This takes the notification text matching the prototype. RemAlert has no match
				// here, so its desc stays empty.
				for( CardElement ce : refCard.getAllElements() ) {
					if( proto.getName().equals("RefillAlert")
					  && ce.getName().equals(ElementName.ELEMENT_NAME_REFILL_NOTIFICATION) ) {
						desc = ce.getValue();
						break;
					} else if( proto.getName().equals("MedAlert")
							 && ce.getName().equals(ElementName.ELEMENT_NAME_MED_NOTIFICATION) ) {
						desc = ce.getValue();
						break;
					} else if( proto.getName().equals("ApptAlert")
							 && ce.getName().equals(ElementName.ELEMENT_NAME_NOTIFICATION) ) {
						desc = ce.getValue();
						break;
					}
				}
				break;
			}
			
			for( CardElement elm : eachScheduleCard.getAllElements() ) {
				if( !elm.getName().equals(ElementName.ELEMENT_NAME_SCHEDULE)) continue;
				String eventTimeStr="";
				String complexStatus="";
				String[] dateList=new String[0];
				// Meta info holds semicolon-separated key=value pairs, e.g. "ET=<time>;
				// <key>=<time>". Pairs that do not split into exactly two parts are skipped.
				if( elm.getMetaInfo().length() > 0 ) {
					dateList = elm.getMetaInfo().split(";");
					for(int i=0;i<dateList.length;i++) dateList[i] = dateList[i].trim();
				}
				
				for(int i=0; i<dateList.length;i++) {
					String dateTimeStr = dateList[i];
					String[] t = dateTimeStr.split("=");
					if( t.length == 2 ) {
						// Entries keyed with "ET" carry the event time.
						if( t[0].startsWith("ET") ) {
							alertType = 3;
							// eventTimeStr is not reset between pairs. Once an ET pair is seen,
							// later pairs of the same element also show the event time in their
							// text.
							eventTimeStr = t[1];
						} else alertType= alertTypeOrig;
						
						try {
							Date schDateTime = metaInfoDateFormat.parse(t[1]);
							Schedule alert = new Schedule();
							alert.setTime(schDateTime.getTime());
							alert.setType(alertType);

							int status = 0;
							
							try {
								// A non-numeric element value leaves status at 0.
								status = Integer.parseInt(elm.getValue());
							} catch (Exception e) {
							}
							alert.setStatus(status);
							// complexStatus is never filled here, so reportScheduleStatus falls
							// back to getStatus for these rows.
							alert.setStatusList(complexStatus);
							alert.setCardUID(eachScheduleCard.getUid());
							alert.setCardElementUID(elm.getUid());
							
							// Template text from the first "${" on is dropped, e.g. "Take ${dose}"
							// becomes "Take ". desc itself is shortened, so later pairs find
							// nothing more to cut.
							int idx = desc.indexOf("${");
							if (idx != -1)
								desc = desc.substring(0, idx);

							// A NUL character separates the text from the date, e.g. "Take \0"
							// followed by the formatted time. An empty desc gets no separator.
							String notification = desc;
							if (desc.length() > 0)
								notification +=  (desc
										.endsWith("\0") ? ""
										: "\0");
							// If the date cannot be formatted, the description keeps only the text
							// part.
							try {
								SimpleDateFormat formatter = new SimpleDateFormat(defaultDateFormatText);
								if (eventTimeStr.length() > 0) {
									Date d = metaInfoDateFormat.parse(eventTimeStr);
									notification += formatter.format(d);
								} else {
									notification += formatter.format(schDateTime);
								}
							} catch (Exception e) {
							}							
							alert.setDescription(notification);
							alert.setOptions(options);
							
							// Only plain MedAlert rows (type 2) are merged with existing rows. ET
							// rows are type 3 and never merge.
							boolean merge = alert.getType() == 2;
							alertDbUtil.addAlert(alert, merge);
							
						} catch (ParseException e) {
							// An unparseable time skips just this pair, not the card.
							Log.e("g.java", "handleAlerts", e);
						}
					}
				}
			} // for all schedule elements
		}// foreach alert card
		// Observers are told once, after every card has been stored.
		vaultScheduleObserver.scheduleChanged();
	}

	
	/**
	 * Add to the schedule database.
	 * @param pSchedule the schedule object to insert.
	 */
	public void addSchedule( Schedule pSchedule ) {

		alertDbUtil.addAlert( pSchedule, false );
	}

	/**
	 * Update the status of all the documents using the current schedule status.
	 *  
	 * @return true if the status has changed, false if no changes have been made.
	 */
	public boolean reportScheduleStatus(long timeOfCall, VaultClient vaultClient) {
		boolean updated = false;
		
		// This waits up to 5 seconds, or until notified on this object. It then goes on only if
		// reportStatusTime still equals timeOfCall. A call whose time has been replaced in the
		// meantime returns false without reporting.
		synchronized(reportStatusTime) {
			try {
				reportStatusTime.wait(5000);
			} catch (InterruptedException e) {
			}
		}
		if( timeOfCall != reportStatusTime ) return false;

		
		/**
		 * Retrieve the status list
		 */
		processStatusList(vaultClient);
		
		/**
		 * Retrieve anything that has been changed.
		 */
		List<Schedule> alertList = alertDbUtil.getAllAlerts();
		List<Card> cardList = new ArrayList<Card>();
		List<CardElement> elmList = new ArrayList<CardElement>();
		
		for( int i=0, size=alertList.size(); i<size; i++ ) {
			Schedule alt = alertList.get(i);
			// Grouped rows hold comma-separated card and element uids paired by index, e.g.
			// "c1,c2" with "e1,e2". A non-empty status list is paired the same way.
			String[] cUidList = alt.getCardUID().split(",");
			String[] ceUidList = alt.getCardElementUID().split(",");
			String[] statusList=null;
			if( alt.getStatusList().length() > 0 ) {
				statusList = alt.getStatusList().split( ",");
			}
			for( int j=0; j<cUidList.length; j++ ) {
				Card eachCard = null;
				try {
					eachCard = vaultClient.getDocument(cUidList[j]);
				} catch (DvException e) {
				}
				// A card that cannot be fetched is skipped, and its status is not reported.
				if( eachCard == null ) continue;
				
				CardElement cardElement = eachCard.getCardElement(ceUidList[j]);
				// An element removed since the alert was stored has no status to report.
				if( cardElement == null ) continue;

				// Figure out what the current status is.
				int status;
				if( statusList == null || statusList.length == 0 ) status = alt.getStatus();
				else status = Integer.parseInt(statusList[j]);
				
				// Only elements whose stored value differs from the status are sent. The card list
				// and element list stay parallel, so a card can appear more than once.
				if( ("" + status).equals(cardElement.getValue()) == false ) {
						cardList.add( eachCard );
						cardElement.setValue(String.valueOf(status));
						elmList.add( cardElement );
				}
			}
		}
		
		// Make the updates in one fell swoop.
		if( cardList.size() > 0 ) {
			// The result is true as soon as changes are found, even if the update request then
			// throws.
			updated = true;
			try {
				vaultClient.requestUpdateDocumentElements(cardList, elmList);
			} catch (DvException e) {
				e.printStackTrace();
			}
		}
		
		return updated;
	}


	/**
	 * gets the appointment status list from the prototype.
	 * 
	 * @return the appointment status list
	 */
	public String getAppointmentStatusList(VaultClient vaultClient) {
		// This fills all missing lists on first use. A list stays null if its prototype is absent
		// or the fetch fails, so the next call fetches again.
		if( apptStatusList == null ) processStatusList(vaultClient);
		return apptStatusList;
	}

	/**
	 * gets the medication status list from the prototype.
	 * 
	 * @return the medication status list
	 */
	public String getMedicationStatusList(VaultClient vaultClient) {
		if( medStatusList == null ) processStatusList(vaultClient);
		return medStatusList;
	}

	/**
	 * gets the refill status list from the prototype.
	 * 
	 * @return the refill status list
	 */
	public String getRefillStatusList(VaultClient vaultClient) {
		if( refillStatusList == null ) processStatusList(vaultClient);
		return refillStatusList;
	}

	/**
	 * gets the reminder status list from the prototype.
	 * 
	 * @return the reminder status list
	 */
	public String getReminderStatusList(VaultClient vaultClient) {
		if( remStatusList == null ) processStatusList(vaultClient);
		return remStatusList;
	}

	/**
	 * Fetches the status list from the vault, and then parses them into the
	 * status lists
	 * @param vaultClient
	 */
	public void processStatusList(VaultClient vaultClient) {
		Map<String, Dataset> protoMap;
		try {
			protoMap = vaultClient.getAllDatasetsMap();
		} catch (DvException e) {
			return;
		}
		
		// Only lists that are still null are filled.
		if( apptStatusList == null ) {
			for( Dataset p : protoMap.values() ) {
				if( !p.getName().equals("ApptAlert")) continue;
				apptStatusList = retrieveStatus(p);				
				break;
			}
		}
		
		if( medStatusList == null ) {
			for( Dataset p : protoMap.values() ) {
				if( !p.getName().equals("MedAlert")) continue;
				medStatusList = retrieveStatus(p);				
				break;
			}
		}
		
		if( refillStatusList == null ) {
			for( Dataset p : protoMap.values() ) {
				if( !p.getName().equals("RefillAlert")) continue;
				refillStatusList = retrieveStatus(p);				
				break;
			}
		}
		
		if( remStatusList == null ) {
			for( Dataset p : protoMap.values() ) {
				if( !p.getName().equals("RemAlert")) continue;
				remStatusList = retrieveStatus(p);				
				break;
			}
		}
	}
	
	/**
	 * Retrieves the status list from the prototype.
	 * @param p
	 */
	String retrieveStatus(Dataset p) {
		StringBuffer result = new StringBuffer();
		
		// Only the first Schedule element is read. Under it, status lines come from every Status
		// under each Medication child, or from the first direct Status child, which ends the scan.
		for( DatasetElement elm : p.getElements() ) {
			if( !elm.getName().equals(ElementName.ELEMENT_NAME_SCHEDULE) ) continue;
			
			for( DatasetElement elm2 : elm.getElements() ) {
				if( elm2.getName().equals(ElementName.ELEMENT_NAME_MED) ) {
					for( DatasetElement elm3 : elm2.getElements() ) {
						if( !elm3.getName().equals(ElementName.ELEMENT_NAME_STATUS)) continue;
						generateStatusLine(result, elm3 );
					}
				} else if( elm2.getName().equals(ElementName.ELEMENT_NAME_STATUS)){
					generateStatusLine(result, elm2);
					break;
				}
			}
			break;
		}
		
		String ret=null;
		// This drops the trailing comma, e.g. "Taken:1:u1,Missed:0:u2," becomes
		// "Taken:1:u1,Missed:0:u2". An empty result gives null.
		if( result.length()>1 ) ret = result.substring(0,result.length()-1);
		
		return ret;
	}
	
	/**
	 * Removes the first status from the status list. 
	 * @param statusList
	 * @return the status list without its first entry
	 */
	String removeDefaultStatus(String statusList){
		if( statusList != null ) {
			// E.g. "A:0:u1,B:1:u2" becomes "B:1:u2". A list of one entry has no comma and is
			// returned unchanged, not emptied.
			int idx = statusList.indexOf(",");
			if( idx != -1 ) statusList = statusList.substring(idx+1);
		}
		return statusList;
	}
	
	/**
	 * Makes the status line. Each entry has the following format: <display name>:<default value>:<status uid>,
	 * @param sb
	 * @param elm
	 */
	void generateStatusLine( StringBuffer sb, DatasetElement elm ) {
		for( DatasetElement elm3 : elm.getElements() ) {
			sb.append(elm3.getDisplayName());
			sb.append(":");
			sb.append(elm3.getDefaultValue());
			sb.append(":");
			sb.append(elm3.getUid());
			// Every entry ends with a comma; retrieveStatus removes the last one.
			sb.append(",");
		}
	}
	
	/**
	 * Splits the comma delimited list of options into component parts.
	 * The options are of the format:
	 * (<name>:<defaultValue>:<uid>,)*
	 * <br/>
	 * If the list parameter is NULL, nothing is done. If there are no options then the list is empty. 
	 *
	 * @param options
	 * @param list the list of schedule status objects.
	 */
	public void splitOptions( String options, List<ScheduleStatus> list ) {
		if( list == null ) return;
		list.clear();
		if( options == null ) return;
		
		String[] opts = options.split( "," );
		for( String s : opts ) {
			String[] als = s.split(":");
			// Entries without exactly three colon-separated parts are dropped, so a display name
			// containing a colon loses its entry. An empty options string yields an empty list.
			if( als.length != 3 ) continue;
			
			list.add( new ScheduleStatus(als[0], als[1], als[2]) );
		}
	}
	
	/**
	 * Removes the schedule from the local Alert store.
	 * @param pSchedule The schedule to remove.
	 */
	public void removeSchedule( Schedule pSchedule ){
		
	   alertDbUtil.removeAlert( pSchedule );
	}
	
	/**
	 * Retrieves the schedule associated with the Android notification id.
	 * @param pId 
	 * @return The schedule retrieved, if there is one, null if not.
	 */
	public Schedule getScheduleByNotificationId( int pId ) {
		return alertDbUtil.getAlert(pId);
	}
	
	/**
	 * Update a schedule
	 * @param pSchedule
	 */
	public void updateSchedule( Schedule pSchedule ) {
		alertDbUtil.updateAlert( pSchedule );
	}
	
	/**
	 * Update a schedule status
	 * @param pSchedule
	 */
	public void updateScheduleStatus( Schedule pSchedule ) {
		alertDbUtil.updateAlertStatus( pSchedule  );
	}
	
	/**
	 * Update a schedule shown time & ind.
	 * @param pSchedule The schedule to update.
	 */
	public void updateScheduleShown( Schedule pSchedule ) {
		alertDbUtil.updateAlertShown( pSchedule  );
	}
	
	/**
	 * get all the schedules from the local Schedule store.
	 * @return A list of All schedules.
	 */
	public List<Schedule> getAllSchedules() {
		return alertDbUtil.getAllAlerts();
	}
	
	/**
	 * Get a list of schedules grouped by objects.
	 * @return The grouped list of schedules.
	 */
	public List<Schedule> getAllSchedulesGrouped() {
		return alertDbUtil.getAllAlertsGrouped();
	}
	
	/**
	 * Get the appointment scheduled for a particular time
	 * @param pEpochDate A Unix time to get the appointment.  
	 * @return The appointment scheduled, null if there is none.
	 */
	public Schedule getAppointment( long pEpochDate ) {
		return alertDbUtil.getAppointment( pEpochDate );
	}
	
	/***
	 * Gets all the appointments scheduled.
	 * @return the list of appointments, or an empty list if non exist.
	 */
	public List<Schedule> getAllAppointments() {
		return alertDbUtil.getAllAppointments();
	}
	
	/**
	 * Get the next Schedule
	 * @param pUseAppEventTime	TRUE - Use event time when comparing appointments
	 * 							FALSE - Use standard time when comparing appointments
	 * @return The next Schedule in the store.
	 */
	public Schedule getNextSchedule( boolean pUseAppEventTime ) {
		return alertDbUtil.getNextAlert( pUseAppEventTime );
		
	}
	
	/**
	 * Get a list of all the schedules that will notify at this time.
	 * @param pTime The time to get the schedules for.
	 * @param pUseApptEventTime TRUE - Use event time when comparing appointments
	 * 							FALSE - Use standard time when comparing appointments
	 * @return The list of schedules that will be processed now.
	 */
	public List<Schedule> getUpcomingSchedules( long pTime, boolean pUseApptEventTime ) {
		return  alertDbUtil.getUpcomingAlerts( pTime, pUseApptEventTime );
	}
	
	/**
	 * Get all the schedules that have been missed.
	 * @param pTime The time to compare schedules against to determine that they've been missed.
	 * @param pIgnoreShownFlag Ignore the already shown check.
	 * @return The list of missed schedules, null if there are none.
	 */
	public List<Schedule> getMissedSchedules( long pTime, boolean pIgnoreShownFlag ) {
		return alertDbUtil.getMissedAlerts( pTime, pIgnoreShownFlag);
	}
	
	/**
	 * Get all the schedules that have been missed.
	 * @param pTime The time to compare schedules against to determine that they've been missed.
	 * @return The list of missed schedules, null if there are none.
	 */
	public List<Schedule> getMissedSchedules( long pTime ) {
		return alertDbUtil.getMissedAlerts( pTime);
	}
	
	/**
	 * Register an observer for schedules.
	 * @param pObserver The observer to add to the store observer.
	 */
	public void addObserver( IWalletStoreObserver pObserver ) {
		alertDbUtil.addObserver(pObserver);
	}
	
	/**
	 * Unregister an observer for the schedule
	 * @param pObserver The observer to remove.
	 */
	public void removeObserver( IWalletStoreObserver pObserver ) {
		alertDbUtil.removeObserver(pObserver);
	}
	
	/**
	 * Element names are matched exactly and case-sensitively against card and prototype element
	 * names.
	 */
	private static class ElementName {
		public static final String ELEMENT_NAME_SCHEDULE = "Schedule";
		public static final String ELEMENT_NAME_MED = "Medication";
		public static final String ELEMENT_NAME_STATUS = "Status";
		public static final String ELEMENT_NAME_REF = "Reference";
		public static final String ELEMENT_NAME_REFILL_NOTIFICATION = "RefillNotification";
		public static final String ELEMENT_NAME_MED_NOTIFICATION = "MedicationNotification";
		public static final String ELEMENT_NAME_NOTIFICATION = "Notification";
	}
}
