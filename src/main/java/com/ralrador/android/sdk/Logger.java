/*
 * Keeps log and audit entries in memory and saves each list as a JSON array in its own document in
 * the AuditLogs data group. logEvent drops entries below the current level, creates the Log
 * document on first use, appends the entry and rewrites the whole list into that document.
 * auditEvent does the same for the Audit document without any level filter. restart discards both
 * documents and lists, so the next call starts new documents. An AppNucleusException from storage
 * is printed and swallowed, so callers never see it.
 */
package com.ralrador.android.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrador.android.client.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps log and audit entries in memory and rewrites the whole list as a JSON array into a stored
 * document on every call, one document per sync.
 */
public class Logger {
    
    /**
     * Filtering compares these numeric values, so a level passes when its value is at least the
     * threshold's value.
     */
    public enum LogLevel {
        VERBOSE(0),
        DEBUG(1),
        INFO(2),
        WARNING(3),
        ERROR(4),
        ASSERTION(5);
        
        private final int value;
        
        private LogLevel(int value) { this.value = value; }
        
        public int getValue() { return value; }
    }
    
    public final static String LOGS_DATASET = "Log";
    public final static String AUDITS_DATASET = "Audit";
    public final static String AUDITS_LOGS_DATA_GROUP = "AuditLogs";
    
    
    private AppNucleus appNucleus;
    
    private Gson gson;
    
    private LogLevel logLevel;
    
    private Document logsDocument;
    
    private List<Map<String, Object>> logs;
    
    private Document auditsDocument;
    
    private List<Map<String, Object>> audits;
    
    public Logger(AppNucleus anAppNucleus) {
        appNucleus = anAppNucleus;
        // With the ERROR default, only ERROR (4) and ASSERTION (5) entries are kept until
        // setLogLevel lowers the threshold.
        logLevel = LogLevel.ERROR;
        gson = new GsonBuilder().create();
        logs = new ArrayList<Map<String, Object>>();
        audits = new ArrayList<Map<String, Object>>();
    }
    
    
    public void logEvent(int anEventIdentifier, LogLevel aLogLevel, String anExtraInfo) {
        
        // With a WARNING (3) threshold, an INFO (2) event is dropped and an ERROR (4) event is
        // kept.
        if (aLogLevel.getValue() >= logLevel.getValue()) {
            
            try {
                // This must run first because logsDocument is null at construction and again after
                // restart.
                setupLogging();
                Map<String, Object> log = new HashMap<String, Object>();
                log.put("date", DateUtil.GetUTCdatetimeAsString());
                log.put("level", aLogLevel.getValue());
                log.put("event", anEventIdentifier);
                log.put("extraInfo", anExtraInfo);
                // Each update writes every entry logged since the last sync.
                logs.add(log);
                // The list only grows until restart, so each write serializes every entry; if
                // updateDocument throws, the entry stays in the list and goes out with the next
                // write.
                String logsAsJSONString = gson.toJson(logs);
                logsDocument.setContent(logsAsJSONString);
                appNucleus.updateDocument(logsDocument);
            } catch (AppNucleusException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private void setupLogging() throws AppNucleusException {
        
        // A failed createDocument leaves the field null, so the next logEvent call tries again.
        if (logsDocument == null) {
            AppNucleusContext context = appNucleus.createContext(AUDITS_LOGS_DATA_GROUP);
            logsDocument = appNucleus.createDocument(context, LOGS_DATASET, null, "");
        }
    }
    
    public void auditEvent(int anEventIdentifier, String anExtraInfo) {
        
        try {
            setupAuditing();
            Map<String, Object> audit = new HashMap<String, Object>();
            audit.put("date", DateUtil.GetUTCdatetimeAsString());
            audit.put("event", anEventIdentifier);
            audit.put("extraInfo", anExtraInfo);
            // Unlike logEvent, no level check applies, so every audit call appends an entry.
            audits.add(audit);
            String auditsAsJSONString = gson.toJson(audits);
            auditsDocument.setContent(auditsAsJSONString);
            appNucleus.updateDocument(auditsDocument);
        } catch (AppNucleusException ex) {
            ex.printStackTrace();
        }
    }
    
    private void setupAuditing() throws AppNucleusException {
        
        if (auditsDocument == null) {
            AppNucleusContext context = appNucleus.createContext(AUDITS_LOGS_DATA_GROUP);
            auditsDocument = appNucleus.createDocument(context, AUDITS_DATASET, null, "");
        }
    }
    
    /**
     * A sync replaces the drafts holding the entries with the server's documents, so the entries
     * after it go into new documents.
     */
    void restart() {
        // Each document and its list are reset together, so the next document never gets entries
        // that were written to the old one.
        logsDocument = null;
        logs.clear();
        auditsDocument = null;
        audits.clear();
    }

    /**
     * Only later logEvent calls are affected; entries already stored stay, and auditing ignores
     * the level.
     */
    public void setLogLevel(LogLevel aLogLevel) {
        logLevel = aLogLevel;
    }
}
