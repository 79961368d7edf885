package com.jalnono.android.app.jin.talk.db;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.util.CountryCodes;
import com.jalnono.android.app.jin.talk.util.FileSizeFormatter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * The app's one SQLite database: contacts, groups, talk rows (one per chat message) and
 * bookmarks. A talk's key is the other device's id for a one-to-one talk and the group id for a
 * group talk.
 */
public class TalkDatabase extends SQLiteOpenHelper {
    private static final String CONTACTS = "contacts";
    private static final String GROUPS = "talk_groups";
    private static final String TALK = "talk";
    private static final String BOOKMARKS = "bookmarks";

    /**
     * Shared by all callers; it holds the application context, never an Activity.
     */
    private static TalkDatabase instance;
    private final Context context;

    /** A contact: pending (from the phone book, no device yet), active or blocked. */
    public static class Message {
        public static final String ID_COLUMN = "_id";
        public static final int STATE_PENDING = 0;
        public static final int STATE_ACTIVE = 1;
        public static final int STATE_BLOCKED = 2;

        public int id;
        public String dId;
        public String name;
        public String nickname;
        /** The phone number as the list shows it. */
        public String preview;
        public String phoneHash;
        public String pubKey;
        public String uId;
        public String encodedAvatar;
        public String status;
        public int state;
        /** Counted from the talk rows, not stored. */
        public int unreadCount;
    }

    /** A group talk. */
    public static class ContactRecord {
        public static final String COLUMN_G_ID = "g_id";

        public int id;
        public String gId;
        public int gNum;
        public String name;
        public String nickname;
        public String encodedAvatar;
        public int category;
        /** Counted from the talk rows, not stored. */
        public int unreadCount;

        public ContactRecord(int id, String gId, int gNum, String name, String nickname, String encodedAvatar) {
            this.id = id;
            this.gId = gId;
            this.gNum = gNum;
            this.name = name;
            this.nickname = nickname;
            this.encodedAvatar = encodedAvatar;
        }
    }

    /** A talk as a whole. */
    public static class TalkGroup {
        public int unreadCount;
    }

    /** A talk row: one chat message, its raw JSON packet in body. */
    public static class Columns {
        public static final String COL_ROOM_ID = "talk_id";
        public static final String COL_MESSAGE_ID = "m_id";
        public static final String COL_BODY = "body";
        public static final String COLUMN_D_ID = "from_d_id";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_KIND = "kind";
        public static final String STATUS = "status";

        // type: what the row shows
        public static final int TYPE_TEXT = 0;
        public static final int TYPE_IMAGE = 1;
        public static final int TYPE_VIDEO = 2;
        public static final int TYPE_AUDIO = 3;
        public static final int TYPE_FILE = 4;
        public static final int TYPE_SECURITY_SIGN = 5;
        public static final int TYPE_NOTICE = 6;
        public static final int TYPE_INFO = 7;
        public static final int TYPE_CONTROL = 8;
        public static final int TYPE_RECEIVED = 9;
        public static final int TYPE_EXIT_GROUP = 10;
        // kind: the opt of the message that made the row
        public static final int KIND_TEXT = 0;
        public static final int KIND_VIDEO_REQUEST = 6;
        public static final int KIND_CANCEL_VIDEO = 7;
        public static final int KIND_EXIT_GROUP = 9;
        public static final int KIND_FILE = 16;
        public static final int KIND_SIGN = 18;
        // status: whether this user has read the row
        public static final int NOT_READ = 0;
        public static final int READ = 1;
        // receiveCheck: the other side's receive check of a row sent from here
        public static final int STATUS_RECEIVED = 1;
        public static final int STATUS_CHECKED = 2;
        public static final int FLAG_NONE = 0;
        public static final int NO_RETRY = -1;

        public int id;
        public String mId;
        public String talkId;
        public String fromDId;
        public String toDId;
        public String sharedKey;
        public String body;
        public int security;
        public int type;
        /** Milliseconds as text; filled in on insert when null. */
        public String date;
        public int kind;
        public String attachPath;
        public int flag;
        /** How many receivers have not yet read a row sent from here. */
        public int unreadCount;
        public int receiveCheck;
        public int status = NOT_READ;

        public Columns(int id, String mId, String talkId, String fromDId, String toDId, String sharedKey,
                       String body, int security, int type, String date, int kind, String attachPath, int flag,
                       int unreadCount, int receiveCheck) {
            this.id = id;
            this.mId = mId;
            this.talkId = talkId;
            this.fromDId = fromDId;
            this.toDId = toDId;
            this.sharedKey = sharedKey;
            this.body = body;
            this.security = security;
            this.type = type;
            this.date = date;
            this.kind = kind;
            this.attachPath = attachPath;
            this.flag = flag;
            this.unreadCount = unreadCount;
            this.receiveCheck = receiveCheck;
        }
    }

    /** A bookmark (type 1), a favourite (4) or a folder (5), inside folder folderId. */
    public static class BookmarkEntry {
        public static final String ID_COLUMN = "_id";
        public static final String ROOT_FOLDER = "0";

        public int id;
        public int type;
        public String title;
        public String subtitle;
        public String extra;
        public String folderId;
        public String date;
        public String path;
        public Bitmap thumbnail;
    }

    private TalkDatabase(Context context) {
        // Version 1. onUpgrade changes no table, so raising this number alone alters no schema.
        super(context, "jin_talk.db", null, 1);
        this.context = context;
    }

    /** One database per application. */
    public static synchronized TalkDatabase getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A different application context replaces the instance; any Activity passed in is reduced
        // to its application first.
        if (instance == null || instance.context != application) {
            instance = new TalkDatabase(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No unique index on any column: duplicate talk rows and contacts are kept out by lookups
        // in insertMessage and addPendingContact.
        db.execSQL("create table " + CONTACTS + " (_id integer primary key autoincrement, d_id text, name text,"
                + " nickname text, preview text, phone_hash text, pub_key text, u_id text, encoded_avatar text,"
                + " status text, state integer)");
        db.execSQL("create table " + GROUPS + " (_id integer primary key autoincrement, g_id text, g_num integer,"
                + " name text, nickname text, encoded_avatar text, category integer)");
        db.execSQL("create table " + TALK + " (_id integer primary key autoincrement, m_id text, talk_id text,"
                + " from_d_id text, to_d_id text, shared_key text, body text, security integer, type integer,"
                + " date text, kind integer, attach_path text, flag integer, unread_count integer,"
                + " receive_check integer, status integer)");
        db.execSQL("create table " + BOOKMARKS + " (_id integer primary key autoincrement, type integer,"
                + " title text, subtitle text, extra text, folder_id text, date text, path text, thumbnail blob)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ----- contacts -----

    private static ContentValues contactValues(Message m) {
        ContentValues v = new ContentValues();
        v.put("d_id", m.dId);
        v.put("name", m.name);
        v.put("nickname", m.nickname);
        v.put("preview", m.preview);
        v.put("phone_hash", m.phoneHash);
        v.put("pub_key", m.pubKey);
        v.put("u_id", m.uId);
        v.put("encoded_avatar", m.encodedAvatar);
        v.put("status", m.status);
        v.put("state", m.state);
        return v;
    }

    /** Contacts matching where (all when null). */
    public ArrayList<Message> queryMessages(Context context, String where, String[] args) {
        ArrayList<Message> list = new ArrayList<Message>();
        Cursor c = getReadableDatabase().query(CONTACTS, null, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                Message m = new Message();
                m.id = c.getInt(c.getColumnIndexOrThrow("_id"));
                m.dId = c.getString(c.getColumnIndexOrThrow("d_id"));
                m.name = c.getString(c.getColumnIndexOrThrow("name"));
                m.nickname = c.getString(c.getColumnIndexOrThrow("nickname"));
                m.preview = c.getString(c.getColumnIndexOrThrow("preview"));
                m.phoneHash = c.getString(c.getColumnIndexOrThrow("phone_hash"));
                m.pubKey = c.getString(c.getColumnIndexOrThrow("pub_key"));
                m.uId = c.getString(c.getColumnIndexOrThrow("u_id"));
                m.encodedAvatar = c.getString(c.getColumnIndexOrThrow("encoded_avatar"));
                m.status = c.getString(c.getColumnIndexOrThrow("status"));
                m.state = c.getInt(c.getColumnIndexOrThrow("state"));
                list.add(m);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The contact with this device id or, failing that, this phone hash; null if none. */
    public Message findContact(Context context, String dId, String phoneHash) {
        ArrayList<Message> found = new ArrayList<Message>();
        // A null dId skips the device lookup; with both arguments null the result is null.
        if (dId != null) {
            found = queryMessages(context, "d_id=?", new String[]{dId});
        }
        if (found.isEmpty() && phoneHash != null) {
            found = queryMessages(context, "phone_hash=?", new String[]{phoneHash});
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The contact under a list key (its device id, or its row id while it has none) or, failing
     * that, the one with this phone number (none when null).
     */
    public Message getMessage(Context context, String key, String phoneNumber) {
        // The key is matched against d_id or, only for rows without a device id, against the row
        // id. Example: key "17" finds row 17 while its d_id is null, but not after it gets one. A
        // null key throws, since Android rejects null selection args.
        ArrayList<Message> found = queryMessages(context, "d_id=? or (d_id is null and _id=?)", new String[]{key, key});
        if (found.isEmpty() && phoneNumber != null) {
            // Hashed as addPendingContact hashes, so the number must be in the same form
            // (international, no "+") for a pending contact to match.
            return findContact(context, null, FileSizeFormatter.hash(phoneNumber));
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /** Stores a new contact and writes its row id into m.id. */
    public void insertContact(Context context, Message m) {
        // insert returns -1 on failure, which then becomes m.id.
        m.id = (int) getWritableDatabase().insert(CONTACTS, null, contactValues(m));
    }

    /** Stores a changed contact (state, device id, keys, names) under its row id. */
    public void updateContact(Context context, Message m) {
        // m.id must be the row id. Every column is written, so a null field clears its column.
        getWritableDatabase().update(CONTACTS, contactValues(m), "_id=?", new String[]{"" + m.id});
    }

    public void deleteMessage(Context context, int id) {
        // Deletes only the contact row; its talk rows stay.
        getWritableDatabase().delete(CONTACTS, "_id=?", new String[]{"" + id});
    }

    /**
     * Adds the phone book's numbers not yet known as pending contacts, in the international form
     * that addContact keeps; none while READ_CONTACTS isn't granted.
     */
    public void migrateContacts(Context context) {
        // Without the permission nothing is added and no error is raised.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        // A content provider query can return null.
        if (c == null) {
            return;
        }
        String code = CountryCodes.getCountryCode(context);
        try {
            while (c.moveToNext()) {
                // A number listed twice in the phone book gives one contact under the first name,
                // because addPendingContact skips a known hash.
                addPendingContact(context, c.getString(0), FileSizeFormatter.international(code, c.getString(1)));
            }
        } finally {
            c.close();
        }
    }

    /**
     * Keeps a pending contact under the number in international form (the dial code, then the
     * digits) and that number's hash, by which the server finds it; none when the hash is kept.
     */
    public void addPendingContact(Context context, String name, String number) {
        Message m = new Message();
        m.name = name;
        // Example: number "15551234" is shown as "+15551234" and hashed without the "+".
        m.preview = "+" + number;
        m.phoneHash = FileSizeFormatter.hash(number);
        m.state = Message.STATE_PENDING;
        // A contact already holding this hash, in any state, is left unchanged.
        if (findContact(context, null, m.phoneHash) == null) {
            insertContact(context, m);
        }
    }

    // ----- groups -----

    /** Groups matching where (all when null). */
    public ArrayList<ContactRecord> queryContactRecords(Context context, String where, String[] args) {
        ArrayList<ContactRecord> list = new ArrayList<ContactRecord>();
        Cursor c = getReadableDatabase().query(GROUPS, null, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                ContactRecord g = new ContactRecord(c.getInt(c.getColumnIndexOrThrow("_id")),
                        c.getString(c.getColumnIndexOrThrow("g_id")), c.getInt(c.getColumnIndexOrThrow("g_num")),
                        c.getString(c.getColumnIndexOrThrow("name")), c.getString(c.getColumnIndexOrThrow("nickname")),
                        c.getString(c.getColumnIndexOrThrow("encoded_avatar")));
                g.category = c.getInt(c.getColumnIndexOrThrow("category"));
                list.add(g);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public ContactRecord findGroup(Context context, String gId) {
        // A null gId throws, since Android rejects null selection args.
        ArrayList<ContactRecord> found = queryContactRecords(context, ContactRecord.COLUMN_G_ID + "=?", new String[]{gId});
        return found.isEmpty() ? null : found.get(0);
    }

    public void insertGroup(Context context, ContactRecord g) {
        ContentValues v = new ContentValues();
        v.put("g_id", g.gId);
        v.put("g_num", g.gNum);
        v.put("name", g.name);
        v.put("nickname", g.nickname);
        v.put("encoded_avatar", g.encodedAvatar);
        v.put("category", g.category);
        g.id = (int) getWritableDatabase().insert(GROUPS, null, v);
    }

    public void deleteGroup(Context context, String gId) {
        // Deletes the group row only; its talk rows, keyed by gId, stay until deleteByKey.
        getWritableDatabase().delete(GROUPS, ContactRecord.COLUMN_G_ID + "=?", new String[]{gId});
    }

    // ----- talk rows -----

    /**
     * Stores the row and writes its new row id into columns.id. A message already stored in the
     * talk (the same m_id, come on two connections) is kept once: its row id is written instead.
     */
    public void insertMessage(Context context, Columns columns) {
        // mId and talkId must be non-null for this lookup. The same m_id in another talk is stored
        // as a separate row.
        ArrayList<Columns> stored = query(context, Columns.COL_MESSAGE_ID + "=? and " + Columns.COL_ROOM_ID + "=?",
                new String[]{columns.mId, columns.talkId}, null);
        if (!stored.isEmpty()) {
            // The stored row is left as it is; none of the other fields passed in are written.
            columns.id = stored.get(0).id;
            return;
        }
        // Only new rows get a date; on the duplicate path date stays as passed, possibly null.
        if (columns.date == null) {
            columns.date = "" + System.currentTimeMillis();
        }
        ContentValues v = new ContentValues();
        v.put("m_id", columns.mId);
        v.put("talk_id", columns.talkId);
        v.put("from_d_id", columns.fromDId);
        v.put("to_d_id", columns.toDId);
        v.put("shared_key", columns.sharedKey);
        v.put("body", columns.body);
        v.put("security", columns.security);
        v.put("type", columns.type);
        v.put("date", columns.date);
        v.put("kind", columns.kind);
        v.put("attach_path", columns.attachPath);
        v.put("flag", columns.flag);
        v.put("unread_count", columns.unreadCount);
        v.put("receive_check", columns.receiveCheck);
        v.put("status", columns.status);
        columns.id = (int) getWritableDatabase().insert(TALK, null, v);
    }

    /** Talk rows matching selection, in orderBy order (row order when null). */
    public ArrayList<Columns> query(Context context, String selection, String[] args, String orderBy) {
        ArrayList<Columns> list = new ArrayList<Columns>();
        Cursor c = getReadableDatabase().query(TALK, null, selection, args, null, null, orderBy);
        try {
            while (c.moveToNext()) {
                Columns row = new Columns(c.getInt(c.getColumnIndexOrThrow("_id")),
                        c.getString(c.getColumnIndexOrThrow("m_id")), c.getString(c.getColumnIndexOrThrow("talk_id")),
                        c.getString(c.getColumnIndexOrThrow("from_d_id")), c.getString(c.getColumnIndexOrThrow("to_d_id")),
                        c.getString(c.getColumnIndexOrThrow("shared_key")), c.getString(c.getColumnIndexOrThrow("body")),
                        c.getInt(c.getColumnIndexOrThrow("security")), c.getInt(c.getColumnIndexOrThrow("type")),
                        c.getString(c.getColumnIndexOrThrow("date")), c.getInt(c.getColumnIndexOrThrow("kind")),
                        c.getString(c.getColumnIndexOrThrow("attach_path")), c.getInt(c.getColumnIndexOrThrow("flag")),
                        c.getInt(c.getColumnIndexOrThrow("unread_count")), c.getInt(c.getColumnIndexOrThrow("receive_check")));
                row.status = c.getInt(c.getColumnIndexOrThrow("status"));
                list.add(row);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Returns how many talk rows changed. */
    public int update(Context context, ContentValues values, String selection, String[] args) {
        return getWritableDatabase().update(TALK, values, selection, args);
    }

    /** Counts talk rows; whereClause is the SQL from " where " on, or "". */
    public int count(Context context, String whereClause, String[] args) {
        // whereClause is appended right after the table name, so it must begin with a space, e.g.
        // " where talk_id=?"; "" counts all rows.
        Cursor c = getReadableDatabase().rawQuery("select count(*) from " + TALK + whereClause, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public void updateStatus(Context context, String mId, String talkId, int status) {
        ContentValues v = new ContentValues();
        v.put(Columns.STATUS, status);
        update(context, v, Columns.COL_MESSAGE_ID + "=? and " + Columns.COL_ROOM_ID + "=?", new String[]{mId, talkId});
    }

    /** A receiver's check of a row sent from here (talk_id carries the message id). */
    public void updateReceiveCheck(Context context, ChatMessage.ReceiveCheck check) {
        // Matched by m_id alone, in whichever talk the row sits. Each call takes one off
        // unread_count, never below 0. Example: sent to three receivers, count 3; three checks
        // give 0, a fourth leaves 0. receive_check becomes STATUS_RECEIVED, never STATUS_CHECKED,
        // here.
        getWritableDatabase().execSQL("update " + TALK + " set receive_check=?,"
                        + " unread_count=max(unread_count-1, 0) where m_id=?",
                new Object[]{Columns.STATUS_RECEIVED, check.talk_id});
    }

    /** Deletes one message (mId) of one talk. */
    public void deleteTalk(Context context, String mId, String talkId) {
        getWritableDatabase().delete(TALK, Columns.COL_MESSAGE_ID + "=? and " + Columns.COL_ROOM_ID + "=?",
                new String[]{mId, talkId});
    }

    /** Deletes every row of the talk with this key. */
    public void deleteByKey(Context context, String key) {
        getWritableDatabase().delete(TALK, Columns.COL_ROOM_ID + "=?", new String[]{key});
    }

    /** The talk with this key and its unread count; null when it has no rows. */
    public TalkGroup findTalkGroup(Context context, String talkId) {
        // A talk whose rows are all read yields a group with unreadCount 0, not null.
        if (count(context, " where " + Columns.COL_ROOM_ID + "=?", new String[]{talkId}) == 0) {
            return null;
        }
        TalkGroup group = new TalkGroup();
        // NOT_READ is bound as the text "0"; the integer column's affinity makes it compare as 0.
        group.unreadCount = count(context, " where " + Columns.COL_ROOM_ID + "=? and " + Columns.STATUS + "=?",
                new String[]{talkId, "" + Columns.NOT_READ});
        return group;
    }

    // ----- bookmarks -----

    private ArrayList<BookmarkEntry> queryBookmarks(String where, String[] args) {
        ArrayList<BookmarkEntry> list = new ArrayList<BookmarkEntry>();
        Cursor c = getReadableDatabase().query(BOOKMARKS, null, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                BookmarkEntry e = new BookmarkEntry();
                e.id = c.getInt(c.getColumnIndexOrThrow("_id"));
                e.type = c.getInt(c.getColumnIndexOrThrow("type"));
                e.title = c.getString(c.getColumnIndexOrThrow("title"));
                e.subtitle = c.getString(c.getColumnIndexOrThrow("subtitle"));
                e.extra = c.getString(c.getColumnIndexOrThrow("extra"));
                e.folderId = c.getString(c.getColumnIndexOrThrow("folder_id"));
                e.date = c.getString(c.getColumnIndexOrThrow("date"));
                e.path = c.getString(c.getColumnIndexOrThrow("path"));
                byte[] image = c.getBlob(c.getColumnIndexOrThrow("thumbnail"));
                if (image != null) {
                    // decodeByteArray returns null for bytes it can't decode, leaving the
                    // thumbnail null.
                    e.thumbnail = BitmapFactory.decodeByteArray(image, 0, image.length);
                }
                list.add(e);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Entries of one type (any type for -1) inside a folder. */
    public ArrayList<BookmarkEntry> queryEntries(int type, String folderId) {
        if (type == -1) {
            return queryBookmarks("folder_id=?", new String[]{folderId});
        }
        // type is bound as text and compared as an integer through the column's affinity.
        return queryBookmarks("folder_id=? and type=?", new String[]{folderId, "" + type});
    }

    /** The entry with this id, e.g. a folder; null if none. */
    public BookmarkEntry findEntry(Context context, String id) {
        ArrayList<BookmarkEntry> found = queryBookmarks(BookmarkEntry.ID_COLUMN + "=?", new String[]{id});
        return found.isEmpty() ? null : found.get(0);
    }

    public void moveEntry(Context context, BookmarkEntry entry, String toFolder) {
        ContentValues v = new ContentValues();
        v.put("folder_id", toFolder);
        getWritableDatabase().update(BOOKMARKS, v, BookmarkEntry.ID_COLUMN + "=?", new String[]{"" + entry.id});
        entry.folderId = toFolder;
    }

    public void deleteWhere(Context context, String where, String[] args) {
        // A null where deletes every bookmark, folders included.
        getWritableDatabase().delete(BOOKMARKS, where, args);
    }

    /** The bookmark of a page: the entry whose subtitle is the url; null if none. */
    public BookmarkEntry findBookmark(Context context, String url) {
        // Any type matches, folders and favourites too; with several matches the first in row
        // order is returned.
        ArrayList<BookmarkEntry> found = queryBookmarks("subtitle=?", new String[]{url});
        return found.isEmpty() ? null : found.get(0);
    }

    /** Adds the entry; its id becomes the new row's. */
    public void insertEntry(Context context, BookmarkEntry entry) {
        entry.id = (int) getWritableDatabase().insert(BOOKMARKS, null, entryValues(entry));
    }

    /** Writes the entry back under its id. */
    public void updateEntry(Context context, BookmarkEntry entry) {
        // Every column but the thumbnail is overwritten. A null thumbnail is not written, so the
        // stored one stays.
        getWritableDatabase().update(BOOKMARKS, entryValues(entry), BookmarkEntry.ID_COLUMN + "=?", new String[]{"" + entry.id});
    }

    /** The entry's columns, its thumbnail as PNG. */
    private static ContentValues entryValues(BookmarkEntry entry) {
        ContentValues v = new ContentValues();
        v.put("type", entry.type);
        v.put("title", entry.title);
        v.put("subtitle", entry.subtitle);
        v.put("extra", entry.extra);
        v.put("folder_id", entry.folderId);
        v.put("date", entry.date);
        v.put("path", entry.path);
        if (entry.thumbnail != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value is ignored.
            entry.thumbnail.compress(Bitmap.CompressFormat.PNG, 100, png);
            v.put("thumbnail", png.toByteArray());
        }
        return v;
    }
}
