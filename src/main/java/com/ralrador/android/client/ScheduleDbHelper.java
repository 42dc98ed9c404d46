/*
 * Keeps scheduled alerts in one SQLite table and maps each row to a Schedule object and back. The
 * constructor opens the database file, and rebuilds it when it is missing or has another schema
 * version. Every query reads the same ten-column projection into a new Schedule by column
 * position. addAlert either inserts a row or merges a new alert into an existing row with the same
 * time and type. That merge and the update methods set the status and shown values that the
 * missed, next and upcoming queries filter on. addAlert, updateAlert, updateAlertStatus and
 * deleteAllAlerts end in notifyAllObservers, which wakes the thread waiting on the scheduler
 * service's shared thread object and then tells registered observers that the store changed.
 */
package com.ralrador.android.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ralrador.android.client.interfaces.IWalletStoreObserver;
import com.ralrador.android.client.model.Schedule;
// nativeapp's scheduler posts the notifications; it stands for this package's one.
import com.ralrador.android.nativeapp.SchedulerService;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Class for Schedule table
 *
 */

class ScheduleDbHelper {

    /////////////////////////////////////////////////////////////////////////
    // Table schema
    /////////////////////////////////////////////////////////////////////////

    private static final String DATABASE_NAME                               = "alert";
    /**
     * The database file and its only table share this name; deleteDatabase and the constructor's
     * existence check work on the file name, while every query and write names the table.
     */
    private static final String ALERT_TABLE                                 = "alert";

    /**
     * rowid is an explicit autoincrement primary key, so it is the notification id that getAlert,
     * removeAlert and the update methods key on, and SQLite does not reuse it after a delete.
     * Every query below reads the columns back in this order and reads them by position 0 to 9, so
     * adding or reordering columns means changing each projection and each index together.
     */
    private static final String ALERT_CREATE =
        "create table " + ALERT_TABLE + " ("
        + "rowid integer primary key autoincrement, "
        + "time long, type integer, status integer, statusList text, shown integer, cuid text, ceuid text, description text, options text);";

    /**
     * The index on time then type serves the time-range filters and the exact time-and-type
     * lookups in addAlert's merge and in getAppointment.
     */
    private static final String ALERT_CREATE_INDEX                      = "create index indexTimeType on alert ( time , type );";

    /**
     * When the file on the device reports another version, the constructor deletes it and creates
     * an empty one, so raising this value drops every stored alert instead of migrating it.
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * Opened by the constructor and used by every method; no method here reopens it after close().
     */
    private SQLiteDatabase db;

    private Context context;

    /**
     * Called in the order they were added; an observer added twice is called twice.
     */
    private List<IWalletStoreObserver> _wdbObservers = new LinkedList<IWalletStoreObserver>();

    /////////////////////////////////////////////////////////////////////////
    // Create accessor
    /////////////////////////////////////////////////////////////////////////

    private void createWdb() {
        db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        // Runs only when no file of this name exists or it was just deleted, because the plain
        // create table and create index statements fail if they already exist.
        db.execSQL(ALERT_CREATE);
        db.execSQL(ALERT_CREATE_INDEX);
        // Stamping the version is what lets the next construction treat this file as current
        // instead of rebuilding it.
        db.setVersion(DATABASE_VERSION);
    }

    /**
     * Deletes all records from db.
     */
    void deleteRecords() {
        // Empties the table but, unlike deleteAllAlerts, neither catches exceptions nor notifies
        // observers or the scheduler thread.
        db.delete(ALERT_TABLE, null, null);
    }

    /**
     * Deletes the database file. This has to be done after close().
     */
    public static boolean deleteDatabase(Context ctx) {
        return MascClientApi.deleteDatabase(ctx, DATABASE_NAME);
    }

    /**
     * Closes db file.
     */
    void close() {
        db.close();
    }

    /**
     * Opens or creates db file.
     */
    public ScheduleDbHelper(Context ctx){
        context = ctx;
        // databaseList gives the names of the app's private database files; the loop leaves i
        // equal to dbs.length exactly when none of them matches.
        String[] dbs = context.databaseList();
        int i = 0;
        for (; i < dbs.length; i++){
            if (dbs[i].equals(DATABASE_NAME)){
                break;
            }
        }
        if (i >= dbs.length){
            this.createWdb();
        }
        else{
            db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            // A file with any other version, including the 0 SQLite reports when no version was
            // ever set, is closed, deleted and rebuilt empty.
            if (db.getVersion() != DATABASE_VERSION) {
                db.close();
                context.deleteDatabase(DATABASE_NAME);
                this.createWdb();
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Alert accessor
    /////////////////////////////////////////////////////////////////////////

    /**
     * Removes records from table.
     * <br/>
     *
     * @param  alert  alert whose notification id is the key of the record
     */
    public void  removeAlert(Schedule alert){
        // A Schedule whose id matches no rowid deletes nothing; observers are not notified either
        // way.
        db.delete(ALERT_TABLE, "rowid = ?", new String[]{alert.getNotificationId() + ""});
    }

    /**
     * Queries alert with specified notification id.
     * <br/>
     *
     * @param  notificationId
     * @return Schedule object
     */
    public Schedule  getAlert(int notificationId){
        Schedule result = null;
        // rowid is the primary key, so at most one row matches; no match leaves result null.
        Cursor c = db.query(ALERT_TABLE, new String[]{"rowid", "time", "type", "status", "statusList", "shown", "cuid", "ceuid", "description", "options",}, "rowid = " + notificationId, null, null, null, null);
        try{
            if (c.moveToFirst()){
                result = new Schedule();
                result.setNotificationId(c.getInt(0));
                result.setTime(c.getLong(1));
                result.setType(c.getInt(2));
                result.setStatus(c.getInt(3));
                result.setStatusList(c.getString(4));
                result.setShown(c.getInt(5));
                result.setCardUID(c.getString(6));
                result.setCardElementUID(c.getString(7));
                result.setDescription(c.getString(8));
                result.setOptions(c.getString(9));
            }
        }
        finally {
            // The finally block releases the cursor even if a getter throws, and any error from
            // close itself is discarded.
            try{
                c.close();
            }
            catch(Exception e){

            }
        }
        return result;
    }

    /**
     * Queries next alert record.
     * <br/>
     *
     * @return Schedule object
     */
    public Schedule  getNextAlert(boolean useApptEventTime){
        Schedule result = null;
        // Rows at or after the current clock time come back sorted by time, so the first row that
        // passes the type filter is the nearest one still ahead.
        Cursor c = db.query(ALERT_TABLE, new String[]{"rowid", "time", "type", "status", "statusList", "shown", "cuid", "ceuid", "description", "options",}, "time >= " + System.currentTimeMillis(), null, null, null, "time");
        try{
            if (c.moveToFirst()){
                do{
                    int type = c.getInt(2);
                    // With useApptEventTime true, type 1 rows are skipped; with it false, type 3
                    // rows are. Example: rows due in 5 and 10 minutes with types 3 and 1 give the
                    // 10-minute row when the flag is false and the 5-minute row when it is true.
                    if ((useApptEventTime && ((type == 1))) ||
                        (!useApptEventTime && ((type == 3)))) {
                	    // In a do-while, continue jumps to the moveToNext test, so a skipped row
                	    // moves on to the next one instead of ending the loop.
                	    continue;
                    }
                    result = new Schedule();
                    result.setNotificationId(c.getInt(0));
                    result.setTime(c.getLong(1));
                    result.setType(type);
                    result.setStatus(c.getInt(3));
                    result.setStatusList(c.getString(4));
                    result.setShown(c.getInt(5));
                    result.setCardUID(c.getString(6));
                    result.setCardElementUID(c.getString(7));
                    result.setDescription(c.getString(8));
                    result.setOptions(c.getString(9));
                    // Stops at the first accepted row; if every row is skipped, the result stays
                    // null.
                    break;
                }
                while (c.moveToNext());
            }
        }
        finally {
            try{
                c.close();
            }
            catch(Exception e){

            }
        }
        return result;
    }

    /**
     * Queries all missed alert record.
     * <br/>
     *
     * @param Time to currentTime.
     * @return List<Schedule>
     */
    public List<Schedule>  getMissedAlerts(long currentTime){
    	// Filters on the shown flag instead of a one-week window, so only alerts never marked
    	// shown are returned.
    	return getMissedAlerts(currentTime, false);
    }

    /**
     * Queries all missed alert record.
     * <br/>
     *
     * @param Time to currentTime.
     * @param if ignore shown flag to check all missed alerts within a certain period.
     * 
     * @return List<Schedule>
     */
    public List<Schedule>  getMissedAlerts(long currentTime, boolean ignoreShownFlag){
        List<Schedule> alertList = new ArrayList<Schedule>();
        StringBuffer condition = new StringBuffer("time < ");
        condition.append(currentTime);
        if (ignoreShownFlag){
        	condition.append(" AND time > ");
        	// 1000 × 60 × 60 × 24 × 7 is 604,800,000 ms, one week, computed in long arithmetic;
        	// with currentTime 1,000,000,000 the clause becomes time < 1,000,000,000 AND time >
        	// 395,200,000, whatever the shown flag is.
        	condition.append(currentTime - 1000l * 60l * 60l * 24l * 7l);
        }
        if (!ignoreShownFlag){
            // Without the window, rows already marked shown are excluded, so a missed alert comes
            // back only until a caller sets its shown flag.
            condition.append(" AND shown = ");
        	condition.append(0);
        }
        // Both 0 and 99998 qualify: addAlert's merge sets 99998 when the merged statuses add up to
        // 0, so a merged row counts as missed under the same rule as a single row with status 0.
        condition.append(" AND (status = ");
        condition.append(0);
        condition.append(" OR status = ");
        condition.append(99998);
        condition.append(")");
        Cursor c = db.query(ALERT_TABLE, new String[]{"rowid", "time", "type", "status", "statusList", "shown", "cuid", "ceuid", "description", "options",}, condition.toString(), null, null, null, "time");
        try{
            if (c.moveToFirst()){
                do{
                    int type = c.getInt(2);
                    // Type 3 rows are dropped here rather than in SQL, so the list can be shorter
                    // than the cursor.
                    if ((type == 3)) {
                	    continue;
                    }
                    Schedule r = new Schedule();
                    r.setNotificationId(c.getInt(0));
                    r.setTime(c.getLong(1));
                    r.setType(type);
                    r.setStatus(c.getInt(3));
                    r.setStatusList(c.getString(4));
                    r.setShown(c.getInt(5));
                    r.setCardUID(c.getString(6));
                    r.setCardElementUID(c.getString(7));
                    r.setDescription(c.getString(8));
                    r.setOptions(c.getString(9));
                    alertList.add(r);
                }
                while (c.moveToNext());
            }
        }
        finally {
            try{
                c.close();
            }
            catch(Exception e){

            }
        }
        return alertList;
    }

    /**
     * Queries upcoming alert record.
     * <br/>
     *
     * @param Time to currentTime.
     * @return List<Schedule>
     */
    public List<Schedule>  getUpcomingAlerts(long currentTime, boolean useApptEventTime){
        List<Schedule> alertList = new ArrayList<Schedule>();
        // The window is one second wide, open at currentTime and closed at currentTime + 1000;
        // with currentTime 5,000, a row at 5,000 is excluded and one at 6,000 is included.
        String condition = "time > " + currentTime + " AND time <= " + (currentTime + 1000l);
        Cursor c = db.query(ALERT_TABLE, new String[]{"rowid", "time", "type", "status", "statusList", "shown", "cuid", "ceuid", "description", "options",}, condition, null, null, null, "time");
        try{
            if (c.moveToFirst()){
                do{
                    int type = c.getInt(2);
                    // Same type filter as getNextAlert, applied to every row instead of stopping
                    // at the first.
                    if ((useApptEventTime && ((type == 1))) ||
                        (!useApptEventTime && ((type == 3)))) {
                	    continue;
                    }
                    Schedule r = new Schedule();
                    r.setNotificationId(c.getInt(0));
                    r.setTime(c.getLong(1));
                    r.setType(type);
                    r.setStatus(c.getInt(3));
                    r.setStatusList(c.getString(4));
                    r.setShown(c.getInt(5));
                    r.setCardUID(c.getString(6));
                    r.setCardElementUID(c.getString(7));
                    r.setDescription(c.getString(8));
                    r.setOptions(c.getString(9));
                    alertList.add(r);
                }
                while (c.moveToNext());
            }
        }
        finally {
            try{
                c.close();
            }
            catch(Exception e){

            }
        }
        return alertList;
    }

    /**
     * Queries all alert record.
     * <br/>
     *
     * @return List<Schedule>
     */
    public List<Schedule> getAllAlerts(){
        List<Schedule> alertList = new ArrayList<Schedule>();
        // Every row is read in time order and type 3 rows are left out afterwards, so an empty
        // table, or one holding only type 3 rows, gives an empty list, never null.
        Cursor c = db.query(ALERT_TABLE, new String[]{"rowid", "time", "type", "status", "statusList", "shown", "cuid", "ceuid", "description", "options",}, null, null, null, null, "time");
        try{
            if (c.moveToFirst()){
                do{
                    Schedule r = new Schedule();
                    r.setNotificationId(c.getInt(0));
                    r.setTime(c.getLong(1));
                    r.setType(c.getInt(2));
                    r.setStatus(c.getInt(3));
                    r.setStatusList(c.getString(4));
                    r.setShown(c.getInt(5));
                    r.setCardUID(c.getString(6));
                    r.setCardElementUID(c.getString(7));
                    r.setDescription(c.getString(8));
                    r.setOptions(c.getString(9));
                    //Don't select appointments
                    if((r.getType() != 3)){
                    	alertList.add(r);
                    }
                }
                while (c.moveToNext());
            }
        }
        finally {
            try{
                c.close();
            }
            catch(Exception e){

            }
        }
        return alertList;
    }

    public List<Schedule> getAllAlertsGrouped(){
        List<Schedule> alertList = new ArrayList<Schedule>();
        // Grouping by cuid and ceuid gives one row per distinct pair; the other columns are not
        // aggregated, so SQLite takes them from a row of each group of its own choosing, and
        // groups are ordered by that row's time.
        Cursor c = db.query(ALERT_TABLE, new String[]{"rowid", "time", "type", "status", "statusList", "shown", "cuid", "ceuid", "description", "options",}, null, null, "cuid,ceuid", null, "time");
        try{
            if (c.moveToFirst()){
                do{
                    Schedule r = new Schedule();
                    r.setNotificationId(c.getInt(0));
                    r.setTime(c.getLong(1));
                    r.setType(c.getInt(2));
                    r.setStatus(c.getInt(3));
                    r.setStatusList(c.getString(4));
                    r.setShown(c.getInt(5));
                    r.setCardUID(c.getString(6));
                    r.setCardElementUID(c.getString(7));
                    r.setDescription(c.getString(8));
                    r.setOptions(c.getString(9));
                    //Don't select appointments
                    if((r.getType() != 3)){
                    	alertList.add(r);
                    }
                }
                while (c.moveToNext());
            }
        }
        finally {
            try{
                c.close();
            }
            catch(Exception e){

            }
        }
        return alertList;
    }

    /**
     * Queries all appointment record.
     * <br/>
     *
     * @return List<Schedule>
     */
    public List<Schedule> getAllAppointments(){
        List<Schedule> alertList = new ArrayList<Schedule>();
        // Keeps only type 3 rows, the inverse of getAllAlerts' filter, still in time order.
        Cursor c = db.query(ALERT_TABLE, new String[]{"rowid", "time", "type", "status", "statusList", "shown", "cuid", "ceuid", "description", "options",}, null, null, null, null, "time");
        try{
            if (c.moveToFirst()){
                do{
                    Schedule r = new Schedule();
                    r.setNotificationId(c.getInt(0));
                    r.setTime(c.getLong(1));
                    r.setType(c.getInt(2));
                    r.setStatus(c.getInt(3));
                    r.setStatusList(c.getString(4));
                    r.setShown(c.getInt(5));
                    r.setCardUID(c.getString(6));
                    r.setCardElementUID(c.getString(7));
                    r.setDescription(c.getString(8));
                    r.setOptions(c.getString(9));
                    if((r.getType() == 3)){
                    	alertList.add(r);
                    }
                }
                while (c.moveToNext());
            }
        }
        finally {
            try{
                c.close();
            }
            catch(Exception e){

            }
        }
        return alertList;
    }

    /**
     * Queries the appointment with a time. Return null if not found.
     * <br/>
     *
     * @param time
     * @return  Schedule object
     */
    public Schedule getAppointment(long time){
        Schedule result = null;
        // Needs an exact millisecond match on time; when several type 3 rows share that time, only
        // the first row the cursor yields is returned.
        String condition = "time = " + time + " AND type = 3";
        Cursor c = db.query(ALERT_TABLE, new String[]{"rowid", "time", "type", "status", "statusList", "shown", "cuid", "ceuid", "description", "options",}, condition, null, null, null, null);
        try{
            if (c.moveToFirst()){
                result = new Schedule();
                result.setNotificationId(c.getInt(0));
                result.setTime(c.getLong(1));
                result.setType(c.getInt(2));
                result.setStatus(c.getInt(3));
                result.setStatusList(c.getString(4));
                result.setShown(c.getInt(5));
                result.setCardUID(c.getString(6));
                result.setCardElementUID(c.getString(7));
                result.setDescription(c.getString(8));
                result.setOptions(c.getString(9));
            }
        }
        finally {
            try{
                c.close();
            }
            catch(Exception e){

            }
        }

        return result;
    }

    /**
     * Queries the alert using sponsor card uid and alert uid. Return null if not found.
     * <br/>
     *
     * @param cuid   card uid
     * @param ceuid  card element uid
     * @return Schedule object
     */
    public Schedule getAlertByUids(String cuid, String ceuid){
        Schedule result = null;
        // String.valueOf turns a null uid into the text "null", so a null argument matches only
        // rows holding that literal text, not SQL NULL. After addAlert merges rows, their uid
        // columns hold comma-joined lists, so a single uid no longer matches them here.
        Cursor c = db.query(ALERT_TABLE, new String[]{"rowid", "time", "type", "status", "statusList", "shown", "cuid", "ceuid", "description", "options",}, "cuid = ? AND ceuid = ?", new String[]{String.valueOf(cuid), String.valueOf(ceuid)}, null, null, null);
        try{
            if (c.moveToFirst()){
                result = new Schedule();
                result.setNotificationId(c.getInt(0));
                result.setTime(c.getLong(1));
                result.setType(c.getInt(2));
                result.setStatus(c.getInt(3));
                result.setStatusList(c.getString(4));
                result.setShown(c.getInt(5));
                result.setCardUID(c.getString(6));
                result.setCardElementUID(c.getString(7));
                result.setDescription(c.getString(8));
                result.setOptions(c.getString(9));
            }
        }
        finally {
            try{
                c.close();
            }
            catch(Exception e){

            }
        }
        return result;
    }

    /**
     * Inserts alert, or merges it into an existing alert with the same time and type.
     *
     * @param  alert  alert to add
     * @param  merge  whether to merge into an existing alert
     */
    public void addAlert(Schedule alert, boolean merge){
    	// Stays false only when a merge target was found and updated; every other path inserts a
    	// new row.
    	boolean addNew = false;
        if (merge){
            // The target is any row with the same time and type, whatever its uids; only the first
            // such row is merged.
            Cursor c = db.query(ALERT_TABLE, new String[]{"rowid", "time", "type", "status", "statusList", "shown", "cuid", "ceuid", "description", "options",}, "time = '" + alert.getTime() + "' AND type = '" + alert.getType() + "'", null, null, null, null);
            try{
                if (c.moveToFirst()){
                    Schedule alt = new Schedule();
                    alt.setNotificationId(c.getInt(0));
                    alt.setTime(c.getLong(1));
                    alt.setType(c.getInt(2));
                    alt.setStatus(c.getInt(3));
                    alt.setStatusList(c.getString(4));
                    alt.setShown(c.getInt(5));
                    alt.setCardUID(c.getString(6));
                    alt.setCardElementUID(c.getString(7));
                    alt.setDescription(c.getString(8));
                    alt.setOptions(c.getString(9));
                    // A row never merged before may have an empty statusList; seeding it with the
                    // row's own status keeps that status in the sum below.
                    if (alt.getStatusList() == null ||
                        alt.getStatusList().length() < 1){
                        alt.setStatusList(alt.getStatus() + "");
                    }
                    // Example: a stored row with status 0 and no list, merged with an alert of
                    // status 2, gets statusList "0,2"; cuid and ceuid likewise become the stored
                    // value, a comma, then the new value.
                    alt.setStatusList(alt.getStatusList() + "," + alert.getStatus());
                    alt.setCardUID(alt.getCardUID() + "," + alert.getCardUID());
                    alt.setCardElementUID(alt.getCardElementUID() + "," + alert.getCardElementUID());
                    // The new description is appended with "; " only when the stored one does not
                    // already contain it; before appending, everything from the last "\0" onward
                    // is cut off. A null description on either side throws here, before the
                    // update, so the row stays unchanged.
                    if (alt.getDescription().indexOf(alert.getDescription()) == -1){
                    	int idx = alt.getDescription().lastIndexOf("\0");
                    	if (idx != -1){
                    		alt.setDescription(alt.getDescription().substring(0, idx));
                    	}
                    	alt.setDescription(alt.getDescription() + "; " + alert.getDescription());
                    }
                    String[] statusArray = alt.getStatusList().split(",");
                    // Entries that are not integers, such as the empty piece in a list like ",1",
                    // are skipped instead of failing the merge.
                    int sum = 0;
                    for (String st : statusArray){
                        try{
                            sum += Integer.parseInt(st);
                        }
                        catch(NumberFormatException nfe){
                        }
                    }
                    // Example: "0,0" sums to 0 and becomes 99998, which getMissedAlerts accepts;
                    // "0,2" sums to 2 and becomes 99999, which it does not.
                    if (sum == 0){
                        alt.setStatus(99998);
                    }
                    else{
                    	alt.setStatus(99999);
                    }
                    ContentValues args = new ContentValues();
                    args.put("status", alt.getStatus());
                    args.put("statusList", alt.getStatusList());
                    args.put("cuid", alt.getCardUID());
                    args.put("ceuid", alt.getCardElementUID());
                    args.put("description", alt.getDescription());
                    // Only status, statusList, cuid, ceuid and description change; time, type,
                    // shown and options keep the stored values, so a row already shown stays shown
                    // after a merge.
                    db.update(ALERT_TABLE, args, "rowid = " + alt.getNotificationId(), null);
                    StringBuffer sb = new StringBuffer("Merged event: "); 
                    sb.append(alt.getNotificationId());
                    sb.append("|");
                    sb.append(alt.getCardUID());
                    sb.append("|");
                    sb.append(alt.getCardElementUID());
                    sb.append("|");
                    sb.append(alt.getStatus());
                    sb.append("|");
                    sb.append(alt.getStatusList());
                    sb.append("|");
                    sb.append(new Date(alt.getTime()));
                    Log.v(getClass().getSimpleName(), sb.toString());
                }
                else{
                	addNew = true;
                }
            }
            finally {
                try{
                    c.close();
                }
                catch(Exception e){

                }
            }
        }
        else{
        	addNew = true;
        }
        if (addNew){
            ContentValues initialValues = new ContentValues();
            initialValues.put("time", alert.getTime());
            initialValues.put("type", alert.getType());
            initialValues.put("status", alert.getStatus());
            initialValues.put("statusList", alert.getStatusList());
            initialValues.put("shown", alert.getShown());
            initialValues.put("cuid", alert.getCardUID());
            initialValues.put("ceuid", alert.getCardElementUID());
            initialValues.put("description", alert.getDescription());
            initialValues.put("options", alert.getOptions());
            // The returned rowid becomes the alert's notification id; insert returns -1 on
            // failure, and the log line still reports that value.
            long rowId = db.insert(ALERT_TABLE, null, initialValues);
            StringBuffer sb = new StringBuffer("Added event: "); 
            sb.append(rowId);
            sb.append("|");
            sb.append(alert.getCardUID());
            sb.append("|");
            sb.append(alert.getCardElementUID());
            sb.append("|");
            sb.append(alert.getStatus());
            sb.append("|");
            sb.append(alert.getStatusList());
            sb.append("|");
            sb.append(new Date(alert.getTime()));
            Log.v(getClass().getSimpleName(), sb.toString());
        }
        // Runs on both the merge path and the insert path.
        this.notifyAllObservers();
    }

    /**
     * Updates alert with specified notification id.
     *
     * @param alert     an alert object
     */
    public void updateAlert(Schedule alert){
        // Checks that the notification id exists before updating; time, shown, status and
        // statusList are overwritten, while type, uids, description and options keep their stored
        // values.
        Cursor c = db.query(true, ALERT_TABLE, new String[]{"time"}, "rowid = " + alert.getNotificationId(), null, null, null, null, null);
        ContentValues args = new ContentValues();
        args.put("time", alert.getTime());
        args.put("shown", alert.getShown());
        args.put("status", alert.getStatus());
        args.put("statusList", alert.getStatusList());
        if(c.getCount() > 0){
            db.update(ALERT_TABLE, args, "rowid = " + alert.getNotificationId(), null);
        }
        c.close();
        // Notifies even when no row matched.
        this.notifyAllObservers();
    }

    /**
     * Updates status with the specified card uid, card element uid or notification id.
     *
     * @param alert     an alert object 
     */
    public void updateAlertStatus(Schedule alert){
        ContentValues args = new ContentValues();
        args.put("status", alert.getStatus());
        args.put("statusList", alert.getStatusList());
        // Type 1 alerts are found by their card uid and card element uid, so every row holding
        // that exact pair gets the new status; other types are found by notification id alone.
        if (alert.getType() == 1){
            String[] uidArgs = new String[]{String.valueOf(alert.getCardUID()), String.valueOf(alert.getCardElementUID())};
            Cursor c = db.query(true, ALERT_TABLE, new String[]{"time"}, "cuid = ? AND ceuid = ?", uidArgs, null, null, null, null);
            if(c.getCount() > 0){
                db.update(ALERT_TABLE, args, "cuid = ? AND ceuid = ?", uidArgs);
            }
            c.close();
        }
        else{
            Cursor c = db.query(true, ALERT_TABLE, new String[]{"time"}, "rowid = " + alert.getNotificationId(), null, null, null, null, null);
            if(c.getCount() > 0){
                db.update(ALERT_TABLE, args, "rowid = " + alert.getNotificationId(), null);
            }
            c.close();
        }
        this.notifyAllObservers();
    }

    /**
     * Updates shown flag
     *
     * @param alert     an alert object
     */
    public void updateAlertShown(Schedule alert){
        // Unlike the other update methods, this one neither notifies observers nor wakes the
        // scheduler thread.
        Cursor c = db.query(true, ALERT_TABLE, new String[]{"time"}, "rowid = " + alert.getNotificationId(), null, null, null, null, null);
        ContentValues args = new ContentValues();
        args.put("shown", alert.getShown());
        if(c.getCount() > 0){
            db.update(ALERT_TABLE, args, "rowid = " + alert.getNotificationId(), null);
        }
        c.close();
    }

    /**
     * Deletes all alerts from database
     */
    public void deleteAllAlerts(){
        // A failing delete is printed and swallowed, and observers are notified whether or not it
        // succeeded.
        try{
        db.delete(ALERT_TABLE, null, null);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        this.notifyAllObservers();
    }

    @Override
    public void finalize() throws Throwable {
        // Closes the database when the helper is collected, before the superclass's finalizer
        // runs.
        this.close();
        super.finalize();
    }

    /**
     * Observers registered here are called only while the scheduler thread exists; see
     * notifyAllObservers.
     */
    public void addObserver(IWalletStoreObserver observer) {
        _wdbObservers.add(observer);
    }

    /**
     * Removes only the first occurrence, so an observer added twice must be removed twice.
     */
    public void removeObserver(IWalletStoreObserver observer) {
        _wdbObservers.remove(observer);
    }

    private void notifyAllObservers() {
        // This field belongs to the imported SchedulerService; while it is null, neither the
        // thread nor any observer is told of changes.
        if (SchedulerService.schedulerThread != null){
            synchronized (SchedulerService.schedulerThread) {
                // notifyAll must be called while holding the object's monitor or it throws
                // IllegalMonitorStateException; it wakes a loop waiting on that object so it reads
                // the table again at once.
                SchedulerService.schedulerThread.notifyAll();
            }
            // Observers run on the caller's thread, after the wake-up; an observer that adds or
            // removes observers inside storeChanged makes this loop throw
            // ConcurrentModificationException.
            for (IWalletStoreObserver observer: _wdbObservers) {
                observer.storeChanged();
            }
        }
    }

}
