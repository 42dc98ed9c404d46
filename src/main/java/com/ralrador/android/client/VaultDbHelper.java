/*
 * Stores the wallet's data in an encrypted SQLCipher database whose password is the hex text of a
 * key byte array, and rebuilds the file from scratch when it is missing, cannot be opened, or
 * reports another schema version. Users, categories, prototypes, cards, trashed cards and
 * resources are kept as rows of a uid plus a serialized blob, read and written through the generic
 * inner Table, which holds a lazily filled in-memory map per table. The sync methods write batches
 * through those tables and then drop the caches so the next read reloads from disk. The document
 * queries filter the cached maps in Java rather than in SQL, while guest, import and export lists,
 * the header row, app update info and push info use direct SQL on their own tables. Registered
 * observers are told of changes through notifyAllObservers after many of the writes.
 */
package com.ralrador.android.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.ralrador.android.client.interfaces.IWalletStoreObserver;
import com.ralrador.android.client.model.AppUpdateInfo;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.client.model.GuestUser;
import com.ralrador.android.client.model.PushInfo;
import com.ralrador.android.client.model.Resource;
import com.ralrador.android.client.model.Updatable;
import com.ralrador.android.client.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * One instance owns one open database handle in _db, set by the constructor and used by every
 * method, so nothing may be called on it after close().
 */
class VaultDbHelper {

    /**
     * Written into the database by createWdb and compared by the constructor on every open; any
     * mismatch deletes and recreates the whole file rather than migrating it, so raising this
     * value discards all existing local data.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * These table names are used both in the SQL calls and by makeUpdatable, which picks the model
     * class to build from a row's blob by comparing against them.
     */
    static final String USER_TABLE = "user";
    static final String CAT_TABLE = "category";
    static final String PROTO_TABLE = "prototype";
    static final String CARD_TABLE = "card";
    static final String TRASH_TABLE = "trash";
    static final String GUEST_TABLE = "guest";
    static final String IMPORT_TABLE = "import";
    static final String EXPORT_TABLE = "export";
    static final String RESOURCE_TABLE = "resource";
    /**
     * Resolved to a path through Context.getDatabasePath, and also passed by name to
     * MascClientApi.deleteDatabase.
     */
    private static final String DATABASE_NAME = "wallet-crypt";
    private static final String HEADER_TABLE = "header";
    private static final String APP_UPDATE_TABLE = "swupdate";
    private static final String PUSH_INFO_TABLE = "push_info";
    /**
     * The header methods only read and write the row with rowid 1; lang is declared not null, so
     * every insert into this table has to supply it.
     */
    private static final String HEADER_CREATE = "create table header "
            + "(rowid integer primary key, last_update long"
            + ", lang text not null);";
    /**
     * The record tables share one shape: autoincrement rowid, a text uid used as the key in every
     * "uid=?" clause, and the serialized object as a blob. uid carries no unique constraint, so
     * one row per uid depends on the query-then-insert-or-update steps in the update methods.
     */
    private static final String USER_CREATE = "create table user "
            + "(rowid integer primary key autoincrement, uid text not null"
            + ", data blob);";
    private static final String CAT_CREATE = "create table category "
            + "(rowid integer primary key autoincrement, uid text not null"
            + ", data blob);";
    private static final String PROTO_CREATE = "create table prototype "
            + "(rowid integer primary key autoincrement, uid text not null"
            + ", data blob);";
    private static final String CARD_CREATE = "create table card "
            + "(rowid integer primary key autoincrement, uid text not null"
            + ", data blob);";
    private static final String TRASH_CREATE = "create table trash "
            + "(rowid integer primary key autoincrement, uid text not null"
            + ", data blob);";
    private static final String GUEST_CREATE = "create table guest "
            + "(rowid integer primary key autoincrement, uid text not null"
            + ", data blob);";
    private static final String IMPORT_CREATE = "create table import "
            + "(rowid integer primary key autoincrement, uid text not null"
            + ", data blob);";
    private static final String EXPORT_CREATE = "create table export "
            + "(rowid integer primary key autoincrement, uid text not null"
            + ", data blob);";
    private static final String RESOURCE_CREATE = "create table resource "
            + "(rowid integer primary key autoincrement, uid text not null"
            + ", data blob);";

    /**
     * Unlike the record tables, update info is stored as separate typed columns; getAppUpdateInfo
     * returns an object only when exactly one row exists, which saveAppUpdateInfo keeps by
     * deleting before it inserts.
     */
    private static final String APP_UPDATE_INFO_CREATE = "create table swupdate "
            + "(rowid integer primary key autoincrement, name text not null"
            + ", device text not null, major integer, minor integer, revision integer"
            + ", build integer, type integer, desc text not null, url text not null"
            + ", count integer, expiration integer);";

    /**
     * Read by getPushInfo, which likewise returns a value only when the table holds exactly one
     * row.
     */
    private static final String PUSH_INFO_CREATE = "create table push_info "
            + "(rowid integer primary key autoincrement, pushtoken text not null"
            + ", nonce text not null);";

    /**
     * Kept from the constructor, where it is needed to load the native libraries and locate the
     * database file.
     */
    Context _context;

    /**
     * Replaced by createWdb whenever the file is rebuilt; the Table instances reach it through the
     * outer instance, so they always use the current handle.
     */
    private SQLiteDatabase _db;

    /**
     * One Table per record table, each with its own cache; the guest, import and export tables
     * have no Table because their GuestUser rows are handled by direct SQL below.
     */
    Table<User> userTable = new Table<User>(USER_TABLE);
    Table<Datagroup> categoryTable = new Table<Datagroup>(CAT_TABLE);
    Table<Dataset> prototypeTable = new Table<Dataset>(PROTO_TABLE);
    Table<Card> cardTable = new Table<Card>(CARD_TABLE);
    Table<Card> trashCardTable = new Table<Card>(TRASH_TABLE);
    Table<Resource> resourceTable = new Table<Resource>(RESOURCE_TABLE);

    /**
     * Upper-case hex digits indexed by nibble value 0 to 15.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Two characters per byte, high nibble first, in upper case. For the bytes 0x0A and 0xFF the
     * loop yields '0','A' then 'F','F', giving "0AFF"; an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            // Masking turns the signed byte into 0..255 so the shifts below cannot index with a
            // negative value: a byte of -1 becomes 255, then 255 >>> 4 = 15 and 255 & 0x0F = 15,
            // both 'F'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    // ///////////////////////////////////////////////////////////////////
    // constructor
    // ///////////////////////////////////////////////////////////////////
    VaultDbHelper(Context ctx, byte[] key)
    {
        // cache context
        _context = ctx;
        // The database password is this hex text, not the raw bytes; a different key, or a
        // different encoding of it, makes the existing file fail to open, which sends the
        // constructor down the delete-and-rebuild path.
        String password = bytesToHex(key);
        
        // The SQLCipher native libraries must be loaded before the first SQLiteDatabase call
        // below.
        SQLiteDatabase.loadLibs(_context);
        
        File dbFile = ctx.getDatabasePath(DATABASE_NAME);

        // No file yet, so the schema is built directly with no version check.
        if (!dbFile.exists())
        {
            createWdb(dbFile, password);
        }
        else {
            try 
            {
                // A wrong password or a damaged file makes this open or the version read throw,
                // which lands in the catch below.
                _db = SQLiteDatabase.openOrCreateDatabase(dbFile, password, null);
                int ver = _db.getVersion();
                // Any version other than the current one closes the handle, removes the file and
                // builds a fresh one, then asks MascClientApi to recreate its OTA configuration; a
                // failure there is only printed, so the helper still ends with a usable empty
                // database.
                if (ver != DATABASE_VERSION) 
                {
                    _db.close();
                    dbFile.delete(); 
                    createWdb(dbFile, password);
                    try {
                        MascClientApi.getSingleton(ctx).recreateOtaConfig();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } 
            }
            catch (Exception ex)
            {
                // Any failure while opening or reading the version removes the file and rebuilds
                // it with createWdb on the same path.
                ex.printStackTrace();
                dbFile.delete();
                createWdb(dbFile, password);
            }
        }
    }

    /**
     * Opens or creates the file, runs every create statement, then stamps the version. The
     * statements have no "if not exists", so the file must not already hold these tables. The
     * version is set last, so a file left behind by a failed create keeps the default version 0
     * and is rebuilt on the next open.
     */
    void createWdb(File file, String password)
    {
        _db = SQLiteDatabase.openOrCreateDatabase(file, password, null);
        _db.execSQL(HEADER_CREATE);
        _db.execSQL(USER_CREATE);
        _db.execSQL(CAT_CREATE);
        _db.execSQL(PROTO_CREATE);
        _db.execSQL(CARD_CREATE);
        _db.execSQL(TRASH_CREATE);
        _db.execSQL(GUEST_CREATE);
        _db.execSQL(IMPORT_CREATE);
        _db.execSQL(EXPORT_CREATE);
        _db.execSQL(RESOURCE_CREATE);
        _db.execSQL(APP_UPDATE_INFO_CREATE);
        _db.execSQL(PUSH_INFO_CREATE);
        _db.setVersion(DATABASE_VERSION);
    }

    // ///////////////////////////////////////////////////////////////////
    // system calls
    // ///////////////////////////////////////////////////////////////////

    void close()
    {
        // Closes the shared handle; every later call on this instance would use a closed database.
        _db.close();
    }

    /**
     * Empties every table while keeping the schema and the file. Only the resource cache is
     * dropped here; resetCache() is what clears the card, category, prototype and user caches, so
     * without it those keep serving the old records.
     */
    void deleteRecords()
    {
        _db.delete(HEADER_TABLE, null, null);
        _db.delete(USER_TABLE, null, null);
        _db.delete(CAT_TABLE, null, null);
        _db.delete(PROTO_TABLE, null, null);
        _db.delete(CARD_TABLE, null, null);
        _db.delete(TRASH_TABLE, null, null);
        _db.delete(GUEST_TABLE, null, null);
        _db.delete(IMPORT_TABLE, null, null);
        _db.delete(EXPORT_TABLE, null, null);
        _db.delete(RESOURCE_TABLE, null, null);
        resourceTable.resetCache();
        _db.delete(APP_UPDATE_TABLE, null, null);
        _db.delete(PUSH_INFO_TABLE, null, null);
        _db.delete(GUEST_TABLE, null, null);
    }

    /**
     * Static, so the file can be removed without an open helper; the deletion itself is done by
     * MascClientApi using the file name.
     */
    static boolean deleteDatabase(Context ctx)
    {
        return MascClientApi.deleteDatabase(ctx, DATABASE_NAME);
    }

    // ///////////////////////////////////////////////////////////////////
    // header management
    // ///////////////////////////////////////////////////////////////////

    void updateLastUpdate()
    {
        // The query only tells whether row 1 exists, which decides between update and insert
        // below.
        Cursor c = _db.query(true, HEADER_TABLE,
                new String[] { "last_update" }, "rowid=1", null, null, null,
                null, null);

        // prepare update content
        ContentValues args = new ContentValues();
        // Stored as milliseconds since the epoch, the value getLastUpdate returns.
        args.put("last_update", System.currentTimeMillis());

        // check for present row
        if (c.getCount() > 0)
        {
            // update present row
            _db.update(HEADER_TABLE, args, "rowid=1", null);
        } else
        {
            // insert new row
            args.put("rowid", 1);
            // lang is not null in the schema, so a first insert from this path fills it with an
            // empty string until setWdbLang stores a real value.
            args.put("lang", "");
            _db.insert(HEADER_TABLE, null, args);
        }

        // clean up
        c.close();
    }

    /**
     * Returns -1 when the header row is absent, as on a fresh database or after deleteRecords.
     */
    long getLastUpdate()
    {
        Cursor c = _db.query(true, HEADER_TABLE,
                new String[] { "last_update" }, "rowid=1", null, null, null,
                null, null);
        long last_update = -1;
        if (c.moveToFirst())
        {
            last_update = c.getLong(0);
        }
        c.close();
        return last_update;
    }

    /**
     * Same upsert on row 1 as updateLastUpdate; when it inserts, last_update is left unset until
     * updateLastUpdate runs.
     */
    void setWdbLang(String lang)
    {
        Cursor c = _db.query(true, HEADER_TABLE,
                new String[] { "lang" }, "rowid=1", null, null, null,
                null, null);

        // prepare update content
        ContentValues args = new ContentValues();
        args.put("lang", lang);

        // check for present row
        if (c.getCount() > 0)
        {
            // update present row
            _db.update(HEADER_TABLE, args, "rowid=1", null);
        } else
        {
            // insert new row
            args.put("rowid", 1);
            _db.insert(HEADER_TABLE, null, args);
        }

        // clean up
        c.close();
    }

    /**
     * Returns an empty string when no header row exists.
     */
    String getWdbLang()
    {
        Cursor c = _db.query(true, HEADER_TABLE,
                new String[] { "lang" }, "rowid=1", null, null, null,
                null, null);
        String lang = "";
        if (c.getCount() > 0)
        {
            if (c.moveToFirst())
            {
                lang = c.getString(0);
            }
        }
        c.close();
        return lang;
    }


    // ///////////////////////////////////////////////////////////////////
    // document management
    // ///////////////////////////////////////////////////////////////////

    public void resetCache()
    {
        // Sets the four caches to null so the next getAll on each rereads its whole table; the
        // resource and trash caches are left as they are.
        cardTable.resetCache();
        categoryTable.resetCache();
        prototypeTable.resetCache();
        userTable.resetCache();
    }
    
    /**
     * The list is a fresh copy, so callers can sort or remove from it without touching the cache,
     * but the Card objects are the cached instances and changes to them show in later reads.
     */
    public List<Card> getAllDocuments()
    {
        List<Card> cardsList = new ArrayList<Card>();
        // Order follows the TreeMap behind the cache, that is ascending uid.
        cardsList.addAll(cardTable.getAll().values());
        return cardsList;
    }
    
    /**
     * Reads the trash table straight from disk on every call instead of going through
     * trashCardTable, so a card just moved by mv2Trash shows up at once.
     */
    List<Card> getTrashCards()
    {
        List<Card> trashCards = new ArrayList<Card>();

        Cursor c =
                _db.query(TRASH_TABLE, new String[] { "uid", "data"}, null, null,
                        null, null, null);

        if (c.moveToFirst())
        {
            do
            {
                byte[] data = c.getBlob(1);
                Card card = new Card(data);
                // The uid comes from the row's uid column and is set on the card after it is built
                // from the blob.
                card.setUid(c.getString(0));
                trashCards.add(card);

            } while (c.moveToNext());
        }

        c.close();

        return trashCards;
    }

    /**
     * Write-through insert: the cache is updated if loaded, the row is written and observers
     * notified. There is no uid check, so inserting an existing uid adds a second row.
     */
    public void insertCard(Card card)
    {
        cardTable.insert(card);
    }

    /**
     * Rewrites the row matching the card's uid and updates the cached entry; nothing is written if
     * no row has that uid.
     */
    public void updateCardLocal(Card card)
    {
        cardTable.update(card);
    }

    /**
     * Replaces the cached copy of one card with the version stored on disk, discarding unsaved
     * changes to the cached object.
     */
    public void recoverCardById(String cardUid) {
        cardTable.recoverById(cardUid);
    }
    
    /**
     * Applies a sync batch: users flagged for deletion are removed by uid, all others are inserted
     * or updated depending on whether a row with their uid exists. An empty map does nothing and
     * notifies no one.
     */
    void updateUsers(Map<String, User> syncUserMap)
    {
        if (!syncUserMap.isEmpty())
        {
            Collection<User> syncUsers = syncUserMap.values();
            for (User user : syncUsers)
            {
                if (user.isDelete())
                {
                    // Table.delete touches only the database, so the deleted user stays in the
                    // cache until the reset after the loop.
                    userTable.delete(user.getUid());
                }
                else
                {
                    // try update
                    Cursor c =
                            _db.query(USER_TABLE, new String[] { "uid" }, "uid=?",
                                    new String[] { user.getUid() }, null, null,
                                    "rowid");
                    try
                    {
                        // The count of rows with this uid decides insert versus update, keeping a
                        // single row per uid for users written through here.
                        if (c.getCount() == 0)
                        {
                            userTable.insert(user);
                        }
                        else
                        {
                            userTable.update(user);
                        }
                    }
                    finally
                    {
                        try
                        {
                            c.close();
                        }
                        catch(Exception e)
                        {
                        }
                    }
                }
            }

            if (!syncUsers.isEmpty())
            {
                // Dropping the cache after the batch makes the next read reload from disk, which
                // also removes users deleted above from later results.
                userTable.resetCache();
                notifyAllObservers();
            }
        }
    }

    /**
     * Same delete-or-upsert sync as updateUsers, applied to categories.
     */
    void updateCategories(Map<String, Datagroup> syncCategoryMap)
    {
        if (!syncCategoryMap.isEmpty())
        {
            Collection<Datagroup> syncCategoriesCollection = syncCategoryMap.values();
            for (Datagroup eachCategory : syncCategoriesCollection)
            {
                if (eachCategory.isDelete())
                {
                    categoryTable.delete(eachCategory.getUid());
                }
                else
                {
                    // try update
                    Cursor c =
                            _db.query(CAT_TABLE, new String[] { "uid" }, "uid=?",
                                    new String[] { eachCategory.getUid() }, null, null,
                                    "rowid");
                    try
                    {
                        if (c.getCount() == 0)
                        {
                            categoryTable.insert(eachCategory);
                        }
                        else
                        {
                            categoryTable.update(eachCategory);
                        }
                    }
                    finally
                    {
                        try
                        {
                            c.close();
                        }
                        catch(Exception e)
                        {
                        }
                    }
                }
            }

            if (!syncCategoriesCollection.isEmpty())
            {
                categoryTable.resetCache();
                notifyAllObservers();
            }
        }
    }

    /**
     * Same sync pattern for prototypes, except that deletions go through delProto, which also
     * removes the cards built on that prototype.
     */
    void updatePrototypes(Map<String, Dataset> syncPrototypeMap)
    {
        if (!syncPrototypeMap.isEmpty())
        {
            Collection<Dataset> syncPrototypes = syncPrototypeMap.values();
            for (Dataset proto : syncPrototypes)
            {
                if (proto.isDelete())
                {
                    delProto(proto);
                }
                else
                {
                    // try update
                    Cursor c =
                            _db.query(PROTO_TABLE, new String[] { "uid" }, "uid=?",
                                    new String[] { proto.getUid() }, null, null,
                                    "rowid");
                    try
                    {
                        if (c.getCount() == 0)
                        {
                            prototypeTable.insert(proto);
                        }
                        else
                        {
                            prototypeTable.update(proto);
                        }
                    }
                    finally
                    {
                        try
                        {
                            c.close();
                        }
                        catch(Exception e)
                        {
                        }
                    }
                }
            }

            if (!syncPrototypes.isEmpty())
            {
                prototypeTable.resetCache();
                notifyAllObservers();
            }
        }
    }

    /**
     * Syncs cards like the other update methods, but first carries the local read state over. For
     * example, if local message card m1 is read and the batch contains m1 with read false, the
     * incoming copy is set read before it is written, so a sync does not turn read messages
     * unread.
     */
    void updateCards(Map<String, Card> syncCardsMap)
    {
        if (!syncCardsMap.isEmpty())
        {
            // First, get all cards from the database
            Map<String, Card> curCardsMap = cardTable
                    .getAll();
            // Copy the isRead flag
            Collection<Card> curCards = curCardsMap.values();
            for (Card card : curCards)
            {
                // Only message cards that are already read locally are copied over; other incoming
                // cards keep the read state they arrived with.
                if (card.isMessage() && card.isRead())
                {
                    Card syncCard = syncCardsMap.get(card.getUid());
                    if (syncCard != null)
                    {
                        syncCard.setRead(true);
                    }
                }
            }
            // Then, add all cards to the DB
            Collection<Card> syncCards = syncCardsMap.values();
            for (Card card : syncCards)
            {
                if (card.isDelete())
                {
                    // This delete bypasses the cache; the reset after the loop is what removes the
                    // card from later reads.
                    cardTable.delete(card.getUid());
                }
                else
                {
                    // try update
                    Cursor c =
                            _db.query(CARD_TABLE, new String[] { "uid" }, "uid=?",
                                    new String[] { card.getUid() }, null, null,
                                    "rowid");
                    try
                    {
                        if (c.getCount() == 0)
                        {
                            cardTable.insert(card);
                        }
                        else
                        {
                            cardTable.update(card);
                        }
                    }
                    finally
                    {
                        try
                        {
                            c.close();
                        }
                        catch(Exception e)
                        {
                        }
                    }
                }
            }

            if (!syncCards.isEmpty())
            {
                cardTable.resetCache();
                notifyAllObservers();
            }
        }
    }
    
    /**
     * Removes every listed guest uid from whichever of the guest, import or export tables holds
     * it; each del_guest call notifies observers, once per uid.
     */
    void update_guests(List<String> del_guests)
    {
        if (!del_guests.isEmpty())
        {
            for (String guest : del_guests)
            {
                del_guest(guest);
            }
        }
    }

    /**
     * Deleting a prototype also deletes every stored card that uses it. These deletes go past the
     * card cache, so the card cache is reset afterwards.
     */
    private void delProto(Dataset proto)
    {
        prototypeTable.delete(proto.getUid());

        // delete all cards associated to that proto
        Map<String, Card> curCardsMap = cardTable
                .getAll();
        Collection<Card> curCards = curCardsMap.values();
        for (Card card : curCards)
        {
            // Every cached card must have a non-null prototype uid, since equals is called on it
            // here.
            if (card.getPrototypeUid().equals(proto.getUid()))
            {
                cardTable.delete(card.getUid());
            }
        }
        cardTable.resetCache();
    }

    /**
     * Same delete-or-upsert sync over a plain collection of resources; a resource deletion removes
     * only its own row.
     */
    void updateResources(Collection<Resource> resources)
    {
        if (!resources.isEmpty())
        {
            for (Resource resource : resources)
            {
                if (resource.isDelete())
                {
                    // Resources have no dependent records, so deletion removes only the row, and
                    // the cache reset below drops it from later reads.
                    delResource(resource);
                }
                else
                {
                    // try update
                    Cursor c =
                            _db.query(RESOURCE_TABLE, new String[] { "uid" }, "uid=?",
                                    new String[] { resource.getUid() }, null, null,
                                    "rowid");
                    try
                    {
                        if (c.getCount() == 0)
                        {
                            resourceTable.insert(resource);
                        }
                        else
                        {
                            resourceTable.update(resource);
                        }
                    }
                    finally
                    {
                        try
                        {
                            c.close();
                        }
                        catch(Exception e)
                        {
                        }
                    }
                }
            }

            if (!resources.isEmpty())
            {
                resourceTable.resetCache();
                notifyAllObservers();
            }
        }
    }

    private void delResource(Resource resource)
    {
        resourceTable.delete(resource.getUid());
    }

    /**
     * The card is first removed from the card table and its cache, then the same object is
     * inserted into the trash table; observers are notified by each of the two steps.
     */
    void mv2Trash(Card card)
    {
        delCard(card);
        trashCardTable.insert(card);
    }

    /**
     * Nothing in this class fills the trash cache, so in practice this deletes the trash row by
     * uid and notifies observers.
     */
    void delFromTrash(Card card)
    {
        trashCardTable.delWithCache(card);
    }

    /**
     * Removes the card from the cache, when loaded, and from the table by its uid, then notifies
     * observers.
     */
    void delCard(Card card)
    {
        cardTable.delWithCache(card);
    }

    void delCard(String cardUid)
    {
        cardTable.delWithCache(cardUid);
    }
    
    /**
     * Returns the categories the user lists, sorted by sequence; a null or unknown user gives an
     * empty list, and listed uids that have no category record are skipped.
     */
    List<Datagroup> getDatagroups(String userUid)
    {
        List<Datagroup> catList = new LinkedList<Datagroup>();
        if (userUid == null) return catList;

        Map<String, User> userMap = getAllUserMap();
        User user = userMap.get(userUid);
        if (user == null) return catList;

        Map<String, Datagroup> catMap = getAllDatagroupsMap();
        for (String catUid : user.getDatagroups())
        {
            Datagroup cat = catMap.get(catUid);
            if (cat != null)
            {
                catList.add(cat);
            }
        }

        // Collections.sort is stable, so categories with equal sequence keep the order in which
        // the user lists them.
        Collections.sort(catList, new CatComparatorBySeq());
        
        return catList;
    }

    /**
     * Prototypes are matched on their category uid alone; userUid only has to be non-null and
     * plays no part in the filtering.
     */
    List<Dataset> getDatasets(String userUid, String catUid)
    {
        List<Dataset> protoList = new LinkedList<Dataset>();
        if (userUid == null || catUid == null) return protoList;

        Map<String, Dataset> protoMap = prototypeTable.getAll();

        Collection<Dataset> protos = protoMap.values();
        for (Dataset proto : protos)
        {
            if (catUid.equals(proto.getCategoryUid()))
            {
                protoList.add(proto);
            }
        }

        Collections.sort(protoList, new ProtoComparatorBySeq());
        
        return protoList;
    }
    
    /**
     * Returns null when no prototype has this uid.
     */
    Dataset getDatasetByUid(String uid)
    {
        Map<String, Dataset> protoMap = prototypeTable.getAll();
        return protoMap.get(uid);
    }

    /**
     * The user's cards that use the given prototype; a null protoUid or a null user gives an empty
     * list.
     */
    List<Card> getDocumentsByDataset(String userUid, String protoUid)
    {
        List<Card> cards = getDocuments(userUid);
        ArrayList<Card> ret = new ArrayList<Card>();

        for (Card card : cards)
        {
            if (protoUid != null && protoUid.equals(card.getPrototypeUid()))
            {
                ret.add(card);
            }
        }

        return ret;
    }

    /**
     * Narrows getCards by prototype when one is given; a null protoUid returns every card of the
     * user in that category.
     */
    List<Card> getDocuments(String userUid, String catUid, String protoUid)
    {
        List<Card> catCards = getCards(userUid, catUid);

        // no proto filter?
        if (protoUid != null)
        {
            // apply proto filter
            ArrayList<Card> ret = new ArrayList<Card>();

            for (Card card : catCards)
            {
                if (protoUid.equals(card.getPrototypeUid()))
                {
                    ret.add(card);
                }
            }
            catCards = ret;
        }

        return catCards;
    }

    /**
     * All cards whose user uid matches; a null user gives an empty list. The message and type
     * queries below build on this and rescan every card on each call.
     */
    List<Card> getDocuments(String userUid)
    {
        List<Card> cards = getAllDocuments();
        ArrayList<Card> ret = new ArrayList<Card>();

        for (Card card : cards)
        {
            if (userUid != null && userUid.equals(card.getUserUid()))
            {

                ret.add(card);
            }
        }

        return ret;
    }
    
    /**
     * Same user filter as getDocuments(userUid), narrowed to cards whose getInfotype() equals the
     * constant compared below.
     */
    List<Card> getMedicationDocuments(String userUid)
    {
        List<Card> cards = getDocuments(userUid);
        ArrayList<Card> ret = new ArrayList<Card>();

        for (Card card : cards) {
            if (card.getInfotype() == 3)
                ret.add(card);
        }

        return ret;
    }
    
    /**
     * Same user filter, narrowed to cards whose getInfotype() equals the constant compared below.
     */
    List<Card> getAlertDocuments(String userUid)
    {
        List<Card> cards = getDocuments(userUid);
        ArrayList<Card> ret = new ArrayList<Card>();

        for (Card card : cards) {
            if (card.getInfotype() == 6)
                ret.add(card);
        }

        return ret;
    }

    /**
     * Returns the cached instance, or null when no card has this uid.
     */
    Card getDocument(String cardUid) {
        Map<String, Card> cardMap = cardTable.getAll();
        return cardMap.get(cardUid);
    }

    /**
     * Returns the uid of the first owner in ascending uid order, or null when no user is marked
     * owner.
     */
    String getOwnerId()
    {
        String uid = null;
        Map<String, User> userMap = userTable.getAll();
        Collection<User> users = userMap.values();
        for (User user : users) {
            if (user.isOwner()) {
                uid = user.getUid();
                break;
            }
        }
        
        return uid;
    }

    /**
     * Null when the uid is unknown; otherwise the user's legal name.
     */
    String getUserNameById(String userUid)
    {
        Map<String, User> userMap = userTable.getAll();

        User user = null;
        if (userMap != null)
        {
            user = userMap.get(userUid);
        }

        return user == null ? null : user.getLegalName();
    }

    /**
     * Null when the uid is unknown; otherwise the user's login name.
     */
    String getUserLoginNameById(String userUid)
    {
        Map<String, User> userMap = userTable.getAll();

        User user = null;
        if (userMap != null)
        {
            user = userMap.get(userUid);
        }

        return user == null ? null : user.getLoginName();
    }

    /**
     * A fresh list over the cached users, in ascending uid order.
     */
    List<User> getAllUsers()
    {
        Map<String, User> userMap = userTable.getAll();
        return new ArrayList<User>(userMap.values());
    }
    
    /**
     * Returns the cache map itself, not a copy: changes by the caller alter what later reads see,
     * and after resetCache the caller keeps a map that is no longer used.
     */
    Map<String, User> getAllUserMap()
    {
        return userTable.getAll();
    }

    List<Datagroup> getAllCats()
    {
        Map<String, Datagroup> map = categoryTable.getAll();
        return new ArrayList<Datagroup>(map.values());
    }
    
    /**
     * Live category cache, with the same sharing as getAllUserMap.
     */
    Map<String, Datagroup> getAllDatagroupsMap()
    {
        return categoryTable.getAll();
    }

    List<Dataset> getAllProtos()
    {
        Map<String, Dataset> map = prototypeTable.getAll();
        return new ArrayList<Dataset>(map.values());
    }
    
    /**
     * Live prototype cache, with the same sharing as getAllUserMap.
     */
    Map<String, Dataset> getAllDatasetsMap()
    {
        return prototypeTable.getAll();
    }
    
    List<Resource> getAllResources()
    {
        Map<String, Resource> resourceMap = resourceTable.getAll();
        return new ArrayList<Resource>(resourceMap.values());
    }

    /**
     * Live resource cache, with the same sharing as getAllUserMap.
     */
    Map<String, Resource> getAllResourceMap()
    {
        return resourceTable.getAll();
    }

    /**
     * Searches the element tree of every prototype, in ascending uid order, through
     * getProtoElement and returns the first match, or null when none matches.
     */
    DatasetElement searchDatasetElement(String uid)
    {
        DatasetElement result = null;
        List<Dataset> pList = getAllProtos();
        for (Dataset p : pList)
        {
            if (p.getElements() != null)
            {
                for (DatasetElement pe : p.getElements())
                {
                    // result is reassigned for each element, so the breaks below stop the loops
                    // before a later miss can overwrite a found match with null.
                    result = pe.getProtoElement(uid);
                    if (result != null)
                    {
                        break;
                    }
                }
                if (result != null)
                {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The card must exist; getDocument returns null for an unknown uid and setRead would then
     * throw. The cached object is changed and its row rewritten.
     */
    void setDocumentRead(String cardUid, boolean isRead)
    {
        Card card = getDocument(cardUid);
        card.setRead(isRead);
        updateCardLocal(card);
    }
    
    /**
     * userUid plays no part here: the first message prototype in uid order decides, and its
     * category uid is returned, or an empty string when no message prototype exists or its
     * category is missing.
     */
    String getMessageDatagroupUid(String userUid)
    {
        List<Dataset> protos = getAllProtos();
        for(Dataset proto : protos)
        {
            if(proto.isMessage())
            {
                Map<String, Datagroup> catMap = categoryTable.getAll();
                Datagroup cat = catMap.get(proto.getCategoryUid());
                return cat == null ? "" : cat.getUid();
            }
            
        }
        
        return "";
    }
    
    /**
     * True as soon as one message card of the user has not expired.
     */
    boolean hasMessageDocuments(String userUid)
    {
        List<Card> cards = getDocuments(userUid);

        for (Card card : cards)
        {
            if (card.isMessage() && !card.isExpired())
            {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Counts the user's message cards that are neither read nor expired; with three message cards
     * where one is read and one expired, the result is 1.
     */
    int getUnreadMessages(String userUid)
    {
        List<Card> cards = getDocuments(userUid);

        int num = 0;
        for (Card card : cards)
        {
            if (card.isMessage() && !card.isRead() && !card.isExpired())
            {
                ++num;
            }
        }

        return num;
    }
    
    /**
     * Same count limited to one prototype; protoUid must be non-null since equals is called on it.
     */
    int getUnreadMessages(String userUid, String protoUid)
    {
        List<Card> cards = getDocuments(userUid);

        int num = 0;
        for (Card card : cards)
        {
            if (card.isMessage() && protoUid.equals(card.getPrototypeUid()) && !card.isRead() && !card.isExpired())
            {
                ++num;
            }
        }

        return num;
    }
    
    /**
     * Unlike the counters above, this includes read and expired messages.
     */
    List<Card> getMessageDocuments(String userUid)
    {
        ArrayList<Card> ret = new ArrayList<Card>();
        List<Card> cards = getDocuments(userUid);

        for (Card card : cards)
        {
            if (card.isMessage())
            {
                ret.add(card);
            }
        }

        return ret;
    }

    /**
     * Same as above limited to one prototype; protoUid must be non-null.
     */
    List<Card> getMessageDocuments(String userUid, String protoUid)
    {
        ArrayList<Card> ret = new ArrayList<Card>();
        List<Card> cards = getDocuments(userUid);

        for (Card card : cards)
        {
            if (card.isMessage() && protoUid.equals(card.getPrototypeUid()))
            {
                ret.add(card);
            }
        }

        return ret;
    }
    
    /**
     * The card must exist, otherwise getDocument returns null and this call throws.
     */
    List<CardElement> getElementsByCard(String cardUid)
    {
        Card card = getDocument(cardUid);
        return card.getAllElements();
    }

    /**
     * Both arguments must be non-null because equals is called on them for every card.
     */
    List<Card> getCards(String userUid, String catUid)
    {
        List<Card> allCards = getAllDocuments();
        List<Card> cards = new ArrayList<Card>();
        for (Card card : allCards)
        {
            if (userUid.equals(card.getUserUid()) && catUid.equals(card.getCategoryUid()))
            {
                cards.add(card);
            }
        }
        return cards;
    }


    /**
     * Builds one flat element list for a prototype: header elements collected from the other cards
     * in the prototype's category, then the elements of this prototype's cards in sequence order,
     * then footer elements. The category comes from the prototype, not from categoryUid. The
     * prototype must exist; null is returned when the user has no cards in the category or none
     * use the prototype.
     */
    List<CardElement> getElementsByPrototype(String userUid, String categoryUid, String protoUid) {
    
        Map<String, Dataset> protoMap = prototypeTable.getAll();
        Dataset proto = protoMap.get(protoUid);
        String catUid = proto.getCategoryUid(); 
        
        Map<String, Datagroup> catMap = categoryTable.getAll();
        catMap.get(catUid);
        
        List<Card> cat_cards = getCards(userUid, catUid);
        if (cat_cards.isEmpty()) 
        {
            return null;
        }

        // move the cards of this prototype out of the category cards
        List<Card> proto_cards = new ArrayList<Card>();
        // Removing at index i shifts the next card into slot i, so i is stepped back to examine
        // it. For [A(p), B(p), C]: A is moved out at i=0, B slides to 0, i goes to -1 then back to
        // 0, and B is checked.
        for (int i = 0; i < cat_cards.size(); i++) 
        {
            Card card = cat_cards.get(i);
            if (protoUid.equals(card.getPrototypeUid())) 
            {
                proto_cards.add(card);
                cat_cards.remove(i);
                i--;
            }
        }
        
        if (proto_cards.isEmpty()) 
        {
            return null;
        }
    
        // sort proto cards by sequence field
        Collections.sort(proto_cards, new CardBySeqComparator());
        
        // Blank cards used only as element holders; elements are added through getAllElements,
        // which therefore has to hand back the card's own list.
        Card header = new Card();
        Card footer = new Card();
        
        for (Card card:cat_cards)
        {
            for (CardElement element : card.getAllElements())
            {
                // A negative header and footer position means the element belongs to neither; an
                // element with both at zero or above goes into both holders.
                if (element.getHeader() < 0 && element.getFooter() < 0)
                {
                    continue;
                }
                
                if (element.getHeader() >= 0)
                {
                    header.getAllElements().add(element);
                }
                
                if (element.getFooter() >= 0)
                {
                    footer.getAllElements().add(element);
                }
            }
        }
        
        // Header elements in ascending header position.
        Collections.sort(header.getAllElements(), new Comparator<CardElement>() {

            @Override
            public int compare(CardElement e1, CardElement e2) {
                return e1.getHeader() - e2.getHeader();
            }
        });
        
        // Footer elements in ascending footer position.
        Collections.sort(footer.getAllElements(), new Comparator<CardElement>() {

            @Override
            public int compare(CardElement e1, CardElement e2) {
                return e1.getFooter() - e2.getFooter();
            }
        });

        proto_cards.get(0);
        // Header first and footer last, so the flattening below yields header elements, the
        // prototype's cards by sequence, then footer elements.
        proto_cards.add(0, header);
        proto_cards.add(footer);

        // collapse elements of proto cards into a single array
        ArrayList<CardElement> proto_elements = new ArrayList<CardElement>();
        for (Card card : proto_cards) 
        {
            for (CardElement element : card.getAllElements()) 
            {
                proto_elements.add(element);
            }
        }
        
        return proto_elements;
    }
    
    /**
     * A copy of all users without the first owner found; removing from the copy leaves the cache
     * as it is.
     */
    List<User> getOtherUsers()
    {
        Map<String, User> userMap = userTable.getAll();
        List<User> userList = new ArrayList<User>(userMap.values());

        Iterator<User> it = userList.iterator();
        while(it.hasNext())
        {
            User u = it.next();
            
            if(u.isOwner())
            {
                // Removing from the list during iteration is followed at once by break, so the
                // iterator's next() is never called again and no ConcurrentModificationException
                // arises.
                userList.remove(u);
                break;
            }
        }
        return userList;
    }
    
    /**
     * Same search as getOwnerId: the first owner in ascending uid order, or null.
     */
    String getMyUserID()
    {
        Map<String, User> userMap = userTable.getAll();
        List<User> userList = new ArrayList<User>(userMap.values());

        Iterator<User> it = userList.iterator();
        while(it.hasNext())
        {
            User u = it.next();
            
            if(u.isOwner())
            {
                return u.getUid();
            }
        }
        return null;
    }

    // guest user management
    void insert_guest(GuestUser guest, int type)
    {
        // type picks the table through type2table: 0 guest, 1 import, 2 export.
        String table = type2table(type);

        Cursor c = _db.query(table, new String[]{"rowid"}, null , null, null, null, "rowid");
        try
        {
            int numRows = c.getCount();
            // The cursor is read below only when more than nine rows exist, so it is on a row
            // whenever getLong runs.
            c.moveToFirst();
            // Keeps the table near ten rows: with ten or more rows before the insert, the one with
            // the smallest rowid, the oldest, is removed. With ten rows, one goes and the insert
            // brings it back to ten.
            if (numRows > 9)
            {
                // remove oldest one
                long rowId = c.getLong(0);
                _db.delete(table, "rowid=?", new String[] {Long.toString(rowId)});
            }
        }
        finally
        {
            try
            {
                c.close();
            }
            catch(Exception e)
            {
            }
        }

        // write this new user
        ContentValues initialValues = new ContentValues();
        initialValues.put("uid", guest.getUid());
        // If serialization fails the error is printed and the row is still inserted with its uid
        // and no data blob.
        try
        {
            byte[] data = guest.getBytes();
            initialValues.put("data", data);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        _db.insert(table, null, initialValues);

        notifyAllObservers();
    }

    /**
     * Tries the guest, import and export tables in that order and stops at the first one that
     * deleted a row; observers are notified even when no table held the uid.
     */
    void del_guest(String guest_uid)
    {
        int[] types = {0, 1, 2};
        for (int type : types)
        {
            boolean done = __del_guest(guest_uid, type);
            if (done)
            {
                break;
            }
        }
        
        notifyAllObservers();
    }

    /**
     * Returns false when no row matched or the delete threw; a true result stops del_guest from
     * trying the remaining tables.
     */
    boolean __del_guest(String guest_uid, int type)
    {
        boolean deleted = true;

        String table_name = type2table(type);

        try
        {
            int rows = _db.delete(table_name, "uid=?", new String[] { guest_uid });
            
            if (rows <= 0) 
            {
                deleted = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            deleted = false;
        }

        return deleted;
    }
    
    List<GuestUser> get_guests()
    {
        return getGuests(0);
    }

    List<GuestUser> get_imports()
    {
        return getGuests(1);
    }

    List<GuestUser> get_exports()
    {
        return getGuests(2);
    }

    /**
     * Maps the guest list type to its table: 0 guest, 1 import, 2 export; any other value yields
     * an empty name, which is not a table in this schema.
     */
    String type2table(int type)
    {
        String table = "";

        switch (type)
        {
        case 0:
            table = GUEST_TABLE;
            break;
        case 1:
            table = IMPORT_TABLE;
            break;
        case 2:
            table = EXPORT_TABLE;
            break;
        }

        return table;
    }
    
    /**
     * Reads every data blob of the chosen table, in the order the query returns them, and builds a
     * GuestUser from each; the loop runs once per counted row, so an empty table gives an empty
     * list.
     */
    List<GuestUser> getGuests(int type)
    {
        String table = type2table(type);

        // create guest list
        ArrayList<GuestUser> guest_list = new ArrayList<GuestUser>();

        Cursor c = _db.query(table, new String[]{"data"}, null , null, null, null, null);
        try
        {
            int numRows = c.getCount();
            c.moveToFirst();
            for (int i=0; i < numRows; ++i)
            {
                byte[] data = c.getBlob(0);
                GuestUser guest = new GuestUser(data);
                guest_list.add(guest);

                c.moveToNext();
            }
        }
        finally
        {
            try
            {
                c.close();
            }
            catch(Exception e)
            {
            }
        }

        return guest_list;
    }

    /**
     * The modification time of the database file, from File.lastModified, which is 0 when the file
     * does not exist.
     */
    long getLastModified() {
        
        return new File(_db.getPath()).lastModified();
    }

    /**
     * Returns null unless the table holds exactly one row; the cursor columns are read in the
     * order of the projection array.
     */
    AppUpdateInfo getAppUpdateInfo()
    {
        AppUpdateInfo updateInfo = null;
        Cursor c = _db.query(APP_UPDATE_TABLE,
                new String[] { "name", "device", "major", "minor", "revision", "build", "type", "desc", "url", "count", "expiration" }, null, null, null, null, "rowid");

        try
        {
            int numRows = c.getCount();
            c.moveToFirst();
            if (1 == numRows)
            {
                updateInfo = new AppUpdateInfo();
                updateInfo.setName(c.getString(0));
                updateInfo.setDevice(c.getString(1));
                updateInfo.setMajor(c.getInt(2));
                updateInfo.setMinor(c.getInt(3));
                updateInfo.setRevision(c.getInt(4));
                updateInfo.setBuild(c.getInt(5));
                updateInfo.setUpdateType(c.getInt(6));
                updateInfo.setDescription(c.getString(7));
                updateInfo.setDownloadUrl(c.getString(8));
                updateInfo.setCount(c.getInt(9));
                updateInfo.setExpiration(c.getLong(10));
            }
        }
        catch (SQLException e)
        {
            // An SQL error is logged and null is returned.
            Log.e("booga", e.toString());
        }
        finally
        {
            c.close();
        }

        return updateInfo;
    }

    /**
     * Replaces the stored info by deleting every row before inserting, keeping the single row that
     * getAppUpdateInfo expects.
     */
    void saveAppUpdateInfo(AppUpdateInfo info)
    {
        deleteAppUpdateInfo();

        ContentValues initialValues = new ContentValues();
        initialValues.put("name", info.getName());
        initialValues.put("device", info.getDevice());
        initialValues.put("major", info.getMajor());
        initialValues.put("minor", info.getMinor());
        initialValues.put("revision", info.getRevision());
        initialValues.put("build", info.getBuild());
        initialValues.put("type", info.getUpdateType());
        initialValues.put("desc", info.getDescription());
        initialValues.put("url", info.getDownloadUrl());
        initialValues.put("count", info.getCount());
        initialValues.put("expiration", info.getExpiration());
        _db.insert(APP_UPDATE_TABLE, null, initialValues);
    }

    public void deleteAppUpdateInfo()
    {
        _db.delete(APP_UPDATE_TABLE, null, null);
    }

    /**
     * Returns null unless exactly one push info row exists; an SQL error is logged and also gives
     * null.
     */
    PushInfo getPushInfo()
    {
        PushInfo pushInfo = null;
        Cursor c = _db.query(PUSH_INFO_TABLE,
                new String[] { "pushtoken", "nonce" }, null, null, null, null, "rowid");

        try
        {
            int numRows = c.getCount();
            c.moveToFirst();
            if (1 == numRows)
            {
                pushInfo = new PushInfo();
                pushInfo.setAppPushToken(c.getString(0));
                pushInfo.setAppPushNonce(c.getString(1));
            }
        }
        catch (SQLException e)
        {
            Log.e("", e.toString());
        }
        finally
        {
            c.close();
        }

        return pushInfo;
    }

    // ///////////////////////////////////////////////////////////////////
    // observer pattern
    // ///////////////////////////////////////////////////////////////////

    private List<IWalletStoreObserver> _wdbObservers = new LinkedList<IWalletStoreObserver>();

    /**
     * A LinkedList allows duplicates, so an observer added twice is notified twice; rmWdbObserver
     * removes one occurrence per call.
     */
    public void addWdbObserver(IWalletStoreObserver observer)
    {
        _wdbObservers.add(observer);
    }

    public void rmWdbObserver(IWalletStoreObserver observer)
    {
        _wdbObservers.remove(observer);
    }

    /**
     * Calls every observer synchronously on the caller's thread; an observer must not add or
     * remove observers inside storeChanged, because that changes the list during this iteration.
     */
    private void notifyAllObservers()
    {
        for (IWalletStoreObserver observer : _wdbObservers)
        {
            observer.storeChanged();
        }
    }

    /**
     * Chooses the model class by table name; any other name, such as the trash, guest, import or
     * export tables, gives null.
     */
    static Updatable makeUpdatable(String tableName, byte[] data)
    {
        // null for tables without an updatable type
        Updatable value = null;

        if (tableName.equals(CAT_TABLE))
        {
            value = new Datagroup(data);
        }
        else if (tableName.equals(PROTO_TABLE))
        {
            value = new Dataset(data);
        }
        else if (tableName.equals(USER_TABLE))
        {
            value = new User(data);
        }
        else if (tableName.equals(CARD_TABLE))
        {
            value = new Card(data);
        }
        else if (tableName.equals(RESOURCE_TABLE))
        {
            value = new Resource(data);
        }

        return value;
    }
    
    /**
     * Inner, non-static class, so it uses the outer _db and notifyAllObservers. records is null
     * until getAll loads it, then a TreeMap keyed by uid. insert, update and delWithCache write
     * through to the cache when it is loaded; delete touches only the database, so callers reset
     * the cache afterwards.
     */
    class Table<T extends Updatable>
    {
        private String name;
        
        T record;
        Map<String, T> records;
        
        public Table(String name)
        {
            this.name = name;
        }
        
        public void resetCache()
        {
            records = null;
        }
        
        /**
         * Returns null when reading the uid or serializing throws; insert and update then skip the
         * database write and the notification, although their cache put has already run.
         */
        public ContentValues makeContent(T record)
        {
            ContentValues initialValues = new ContentValues();
            try
            {
                initialValues.put("uid", record.getUid());
                byte[] data = record.getBytes();
                initialValues.put("data", data);
            }
            catch(Exception e)
            {
                Log.e("VaultDbHelper", e.getMessage());
                initialValues = null;
            }
           return initialValues;
        }
        
        /**
         * With the cache loaded the record is put in first, replacing any cached entry with the
         * same uid.
         */
        void insert(T record)
        {
            if (records != null)
            {
                records.put(record.getUid(), record);
            }

            ContentValues initialValues = makeContent(record);
            if (initialValues != null)
            {
                _db.insert(name, null, initialValues);
                notifyAllObservers();
            }
        }

        void update(T record)
        {
            if (records != null)
            {
                records.put(record.getUid(), record);
            }

            ContentValues initialValues = makeContent(record);
            if (initialValues != null)
            {
                // Matches rows by uid; when none matches, nothing is written and no error is
                // raised, which is why the sync methods query before choosing update.
                _db.update(name, initialValues, "uid=?", new String[] { record.getUid() });
                notifyAllObservers();
            }
        }

        /**
         * Database only: a loaded cache keeps the record until resetCache.
         */
        void delete(String uid)
        {
            _db.delete(name, "uid=?", new String[] { uid });
        }

        /**
         * Removes the record from the cache, when loaded, and every row with its uid, then
         * notifies observers.
         */
        void delWithCache(T record)
        {
            if (records != null)
            {
                records.remove(record.getUid());
            }
            _db.delete(name, "uid=?", new String[] { record.getUid() });
            notifyAllObservers();
        }
        
        void delWithCache(String uid)
        {
            if (records != null)
            {
                records.remove(uid);
            }
            _db.delete(name, "uid=?", new String[] { uid });
            notifyAllObservers();
        }

        /**
         * With no cache loaded, loading the whole table already picks up the stored row; otherwise
         * just this uid is reread. When the count is not exactly one, the cached entry is left as
         * it is. Observers are notified in every case.
         */
        void recoverById(String uid)
        {
            if (records == null)
            {
                getAll();
            }
            else
            {
                Cursor c = _db.query(name, new String[] { "uid", "data" }, "uid=?", new String[] { uid }, null, null, null);
                try
                {
                    if(c.getCount() == 1)
                    {
                        if (c.moveToFirst())
                        {
                            records.remove(uid);
                            byte[] data = c.getBlob(1);
                            // The unchecked cast relies on makeUpdatable returning the model class
                            // that matches this table name.
                            T record = (T) makeUpdatable(name, data);
                            record.setUid(c.getString(0));
                            records.put(record.getUid(), record);
                        }
                    }
                }
                finally
                {
                    try
                    {
                        c.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            
            notifyAllObservers();
        }
        
        /**
         * Loads the whole table once and then returns the same live map until resetCache. Rows
         * sharing a uid collapse into one entry, the one read last.
         */
        Map<String, T> getAll()
        {
            if (records != null)
            {
                return records;
            }
            
            records = new TreeMap<String, T>();
            
            Cursor c = _db.query(name, new String[] { "uid", "data" }, null, null, null, null, null);
            try
            {
                if (c.moveToFirst())
                {
                    do
                    {
                        byte[] data = c.getBlob(1);
                        T record = (T) makeUpdatable(name, data);
                        record.setUid(c.getString(0));
                        records.put(record.getUid(), record);
                        
                    } while (c.moveToNext());
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch(Exception e)
                {
                }
            }
            return records;
        }
    }// EOF Table<T extends Updatable>
    
    /**
     * Orders categories by name with String.compareTo, so comparison is case-sensitive.
     */
    static class CatComparator implements Comparator<Datagroup>
    {
        @Override
        public int compare(Datagroup cat0, Datagroup cat1)
        {
            return cat0.getName().compareTo(cat1.getName());
        }
    }
    
    /**
     * Ascending sequence using explicit comparisons, which cannot overflow the way subtracting two
     * ints can.
     */
    static class CatComparatorBySeq implements Comparator<Datagroup>
    {
        @Override
        public int compare(Datagroup cat0, Datagroup cat1)
        {
            int seq0 = cat0.getSequence();
            int seq1 = cat1.getSequence();
            return (seq0 < seq1 ? -1 : (seq0 == seq1 ? 0 : 1));
        }
    }
    
    /**
     * Orders prototypes by name with String.compareTo.
     */
    static class ProtoComparator implements Comparator<Dataset>
    {
        @Override
        public int compare(Dataset proto0, Dataset proto1)
        {
            return proto0.getName().compareTo(proto1.getName());
        }
    }

    /**
     * Ascending prototype sequence, with the same explicit comparisons as CatComparatorBySeq.
     */
    static class ProtoComparatorBySeq implements Comparator<Dataset>
    {
        @Override
        public int compare(Dataset proto0, Dataset proto1)
        {
            int seq0 = proto0.getSequence();
            int seq1 = proto1.getSequence();
            return (seq0 < seq1 ? -1 : (seq0 == seq1 ? 0 : 1));
        }
    }
    
    /**
     * Orders cards by uid with String.compareTo.
     */
    class CardComparatorByUid implements Comparator<Card>
    {
        @Override
        public int compare(Card card1, Card card2)
        {
            return card1.getUid().compareTo(card2.getUid());
        }
    }
    
    /**
     * Ascending card sequence; used to order a prototype's cards in getElementsByPrototype.
     */
    class CardBySeqComparator implements Comparator<Card>
    {
        @Override
        public int compare(Card card0, Card card1)
        {
            int seq0 = card0.getSequence();
            int seq1 = card1.getSequence();
            return (seq0 < seq1 ? -1 : (seq0 == seq1 ? 0 : 1));
        }
    }
    
    /**
     * Orders users by uid with String.compareTo.
     */
    class UserComparator implements Comparator<User>
    {
        @Override
        public int compare(User user0, User user1)
        {
            return user0.getUid().compareTo(user1.getUid());
        }
    }
}
