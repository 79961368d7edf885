/*
 * Backs a contact list whose rows are either group records or message-based conversations. Rows
 * sit in an ordered list for display and in a map from each row's key to the same object, used for
 * duplicate checks and lookups. loadContacts fills both from TalkDatabase, with groups ahead of
 * conversations. Removal drops a row from both collections and deletes its database data too. Most
 * methods post notifyDataSetChanged to the activity's UI thread, but clearSelection and
 * refreshContact call it directly and so belong on the UI thread.
 */
package com.jalnono.android.app.jin.talk.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnono.android.app.jin.MainActivity;
import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.db.TalkDatabase.Columns;
import com.jalnono.android.app.jin.talk.db.TalkDatabase.ContactRecord;
import com.jalnono.android.app.jin.talk.db.TalkDatabase.Message;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactAdapter extends BaseAdapter {
    /**
     * A non-static inner class, so getAvatar can reach the adapter's groupIcon.
     */
    public class Contact {
        private String preview;
        private Bitmap avatar;
        public boolean group = false;
        public String groupId;

        public int category;
        public String label;
        public int unreadCount = 0;
        public String nickname;

        public String getPreview() {
            return preview;
        }

        public Bitmap getAvatar() {
            // A group row with no avatar takes the shared group icon on first access and keeps it
            // afterwards.
            if (avatar == null && group) {
                avatar = groupIcon;
            }
            return avatar;
        }

        public String getDetail() {
            return detail;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        private String detail;
        private String subtitle;
        private String key;

        private String name;
        private boolean checked = false;

        public int state;

        public String status;

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public void setPreview(String preview) {
            this.preview = preview;
        }

        public void setAvatar(Bitmap avatar) {
            this.avatar = avatar;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Display order; every add and remove in this class updates contactMap alongside it.
     */
    private ArrayList<Contact> contacts = new ArrayList<Contact>();

    private HashMap<String, Contact> contactMap = new HashMap<String, Contact>();

    public void addFromMessage(Bitmap avatar, Message msg) {
        Contact c = new Contact();
        c.setAvatar(avatar);
        c.setName(msg.name);
        c.setPreview(msg.preview);
        c.setDetail("" + msg.id);
        // A conversation without a dId is keyed by its numeric id, e.g. id 42 becomes "42".
        String keyValue = msg.dId;
        if (keyValue == null) {
            keyValue = "" + msg.id;
        }
        c.setKey(keyValue);
        c.setSubtitle(msg.name);
        c.unreadCount = msg.unreadCount;
        c.state = msg.state;
        c.status = msg.status;
        // On a duplicate key the new row is dropped and the existing one keeps its old data.
        if (!contactMap.containsKey(c.getKey())) {
            contacts.add(c);
            contactMap.put(c.getKey(), c);
        }
    }

    public void addFromRecordAtTop(Bitmap avatar, ContactRecord rec) {
        Contact c = new Contact();
        c.setAvatar(avatar);
        c.setName(rec.name);
        c.group = true;
        c.groupId = rec.gId;
        c.category = rec.category;
        c.label = rec.name;
        c.nickname = rec.nickname;
        c.setPreview(rec.nickname);
        c.setDetail("" + rec.gId);
        c.setKey(rec.gId);
        c.setSubtitle(rec.name);
        c.unreadCount = rec.unreadCount;
        if (!contactMap.containsKey(c.getKey())) {
            // Inserted at index 0, so groups read in order A, B, C appear as C, B, A, ahead of
            // rows appended by addFromMessage.
            contacts.add(0, c);
            contactMap.put(c.getKey(), c);
        }
    }

    /**
     * Checks or unchecks every row, group rows included, then redraws on the UI thread.
     */
    public void setAllSelected(boolean selected) {
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = contacts.get(i);
            c.setChecked(selected);
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Empties both collections without notifying the view.
     */
    public void clear() {
        contacts.clear();
        contactMap.clear();
    }

    public void removeSelected() {
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = contacts.get(i);
            if (c.isChecked()) {
                // Also deletes the row from the database, with one redraw after the loop instead
                // of one per row; stepping i back re-examines the index the next row shifted into.
                removeAt(i, false);
                i--;
            } else {
                c.setChecked(false);
            }
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Groups are deleted by group id; messages by the numeric id kept in detail, so detail must
     * parse as an int for non-group rows. Rows keyed by this contact's key are deleted in both
     * cases.
     */
    public void deleteFromDb(Contact c) {
        if (c.group) {
            db.deleteGroup(activity, c.groupId);
        } else {
            /** Id value for Message */
            db.deleteMessage(activity, Integer.parseInt(c
                    .getDetail()));
        }
        db.deleteByKey(activity, c.key);
    }

    /**
     * The constructor casts the context to MainActivity, and LoadRunnable reads this field as the
     * dialog's context.
     */
    MainActivity activity;

    private TalkDatabase db = null;

    public ContactAdapter(Context context) {
        this.activity = (MainActivity) context;
        this.db = TalkDatabase.getInstance(activity);
        // Each bundled icon is decoded once, kept in circular form, and the decoded bitmap is
        // recycled after toCircle returns; blankIcon is a grayscale of the circular contact icon.
        Bitmap original = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.contact_icon);
        this.contactIcon = ImageUtils.toCircle(original);
        original.recycle();
        this.blankIcon = ImageUtils.toGrayscale(contactIcon);
        original = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.group_icon);
        this.groupIcon = ImageUtils.toCircle(original);
        original.recycle();
    }

    Bitmap contactIcon = null;
    Bitmap blankIcon = null;
    Bitmap groupIcon = null;

    public int getCount() {
        return contacts.size();
    }

    public Object getItem(int position) {
        return contacts.get(position);
    }

    /**
     * Positions double as ids, so an id names a different row after any removal above it.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_contact_list_view,
                    parent, false);
        }
        ImageView iconView = convertView
                .findViewById(R.id.imageView1);
        ImageView iconChild = convertView
                .findViewById(R.id.imageView_child);
        TextView nameView = convertView.findViewById(R.id.textView1);
        TextView subtitleView = convertView
                .findViewById(R.id.textView2);
        final Contact contact = contacts.get(position);
        final CheckBox checkBox = convertView
                .findViewById(R.id.list_check_box);

        // Listeners are reattached on each bind because a recycled view may still carry one for an
        // earlier row; this one records the tap on this row's own Contact.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contact.setChecked(checkBox.isChecked());
            }
        });

        // A click listener is not fired by this programmatic setChecked, so restoring the state
        // writes nothing back.
        checkBox.setChecked(contact.isChecked());
        if (contact.state == Message.STATE_BLOCKED) {
            iconChild.setVisibility(View.VISIBLE);
            iconChild.setImageResource(R.drawable.ic_menu_block);
        }
        else {
            // Hidden explicitly so a recycled view does not keep another row's block badge.
            iconChild.setVisibility(View.GONE);
        }

        if (contact.group) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
        }
        iconView.setImageBitmap(contact.getAvatar());
        // Shown as the name plus unread count, e.g. "Ann (3)".
        nameView.setText(contact.getName() + " ("
                + contact.unreadCount + ")");
        subtitleView.setText(contact.getPreview());
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openContact(null, contact);
            }
        });

        return convertView;
    }

    /**
     * pos must be a valid index; the row is also deleted from the database, and notifyUI false
     * lets a loop batch the redraw.
     */
    public void removeAt(int pos, boolean notifyUI) {
        Contact c = contacts.get(pos);
        contacts.remove(pos);
        contactMap.remove(c.getKey());
        deleteFromDb(c);
        if (notifyUI) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * An unknown key is ignored; otherwise this behaves like removeAt with a redraw.
     */
    public void removeByKey(String key) {
        Contact c = contactMap.get(key);
        if (c != null) {
            contacts.remove(c);
            contactMap.remove(c.getKey());
            deleteFromDb(c);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    public ArrayList<Contact> getSelectedContacts() {
        ArrayList<Contact> nContact = new ArrayList<Contact>();
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = contacts.get(i);
            if (c.isChecked()) {
                // Checked rows without a key are left out.
                if (c.getKey() != null) {
                    nContact.add(c);
                }
            }
        }
        return nContact;
    }

    /**
     * A decodable Base64 avatar is cut to a circle, one that fails to decode falls back to
     * contactIcon, and with no avatar a row lacking a dId gets the grey blankIcon while others get
     * contactIcon.
     */
    public Bitmap loadAvatar(Message rec) {
        Bitmap retVal = null;
        String encoded = rec.encodedAvatar;
        if (encoded != null) {
            byte[] buffer = Base64.decode(encoded, Base64.DEFAULT);
            Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0,
                    buffer.length);
            // an avatar that does not decode gets the default icon
            if (bm != null) {
                retVal = ImageUtils.toCircle(bm);
                bm.recycle();
            } else {
                retVal = contactIcon;
            }
            bm = null;
        } else {
            if (rec.dId == null) {
                retVal = blankIcon;
            } else {
                retVal = contactIcon;
            }
        }

        return retVal;
    }

    public Contact getContact(String key) {
        return contactMap.get(key);
    }

    public void showProgress(View v, boolean showDialog) {
        // Posts the load to the UI thread; with showDialog true LoadRunnable first shows a
        // progress dialog and loading continues on a background thread.
        activity.runOnUiThread(new LoadRunnable(this, showDialog));
    }

    public void loadContacts(ProgressDialog progress, boolean showDialog) {
        try {
            if (showDialog) {
                // Migration runs only on the dialog path, and the flag is set only after
                // migrateContacts returns without throwing.
                db.migrateContacts(activity);
                AppPrefs.putBoolean(activity,
                        "MIGRATIONED_CONTACTS", true);
            }
            ArrayList<ContactRecord> crecs = db.queryContactRecords(activity, null,
                    null);
            for (int i = 0; i < crecs.size(); i++) {
                ContactRecord rec = crecs.get(i);
                // A group's unread count is the number of rows whose room id equals its gId and
                // whose status is NOT_READ.
                String criteria = Columns.COL_ROOM_ID + "=? and "
                        + Columns.STATUS + "=? ";
                String[] sql_param = new String[] {
                        rec.gId,
                        "" + Columns.NOT_READ };
                rec.unreadCount = db.count(
                        activity, " where " + criteria, sql_param);
                // Every group gets the shared group icon as its avatar.
                addFromRecordAtTop(groupIcon, rec);

            }
            ArrayList<Message> recs = db.queryMessages(activity, null,
                    null);

            for (int i = 0, s = recs.size(); i < s; i++) {
                Message rec = recs.get(i);
                Bitmap icon = loadAvatar(rec);
                // Conversations without a dId keep the unreadCount they were loaded with.
                if (rec.dId != null) {
                    String criteria = Columns.COL_ROOM_ID + "=? and "
                            + Columns.STATUS + "=? ";
                    String[] sql_param = new String[] {
                            rec.dId,
                            "" + Columns.NOT_READ };
                    rec.unreadCount = db.count(
                            activity, " where " + criteria, sql_param);
                }
                // Rows whose key is already present are skipped, so a reload needs clear first to
                // pick up changed data.
                addFromMessage(icon, rec);
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on success or failure, so a dialog handed in by ShowRunnable always closes;
            // rows added before a failure remain.
            if (progress != null) {
                progress.dismiss();
            }
        }
    }

    /**
     * Returns the first row in list order whose name contains key ignoring case; only if none
     * does, a second pass also ignores whitespace, so "annlee" finds "Ann Lee"; an empty key
     * matches the first row and no match gives null.
     */
    public Contact searchContact(String key) {
        Contact retVal = null;
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = contacts.get(i);
            if (c.getName().toLowerCase()
                    .indexOf(key.toLowerCase()) > -1) {
                retVal = c;
                break;
            }
        }
        if (retVal == null) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = contacts.get(i);
                if (retVal == null
                        && c.getName().toLowerCase()
                        .replaceAll("\\s", "")
                        .indexOf(key.toLowerCase().replaceAll("\\s", "")) > -1) {
                    retVal = c;
                    break;
                }
            }
        }
        return retVal;
    }

    public void clearSelection() {
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = contacts.get(i);
            if (c.isChecked()) {
                c.setChecked(false);
            }
        }
        // Called directly, so this method has to run on the UI thread.
        notifyDataSetChanged();
    }

    public boolean hasContact(String key) {
        return contactMap.containsKey(key);
    }

    public void refreshContact(String key) {
        Contact contact = null;
        if (contactMap.containsKey(key)) {
            contact = contactMap.get(key);
        }
        // An unknown key triggers a full reload without a dialog instead of a single-row update.
        if (contact == null) {
            clear();
            showProgress(null, false);
            return;
        }

        if (contact.group) {
            String whereClause = ContactRecord.COLUMN_G_ID + "=?";
            String[] whereArgs = new String[] { key };
            ArrayList<ContactRecord> crecs = db.queryContactRecords(activity,
                    whereClause, whereArgs);
            // Takes the first matching record; an empty result throws here.
            ContactRecord rec = crecs.get(0);
            contact.setName(rec.name);
            contact.group = true;
            contact.groupId = rec.gId;
            contact.category = rec.category;
            contact.label = rec.name;
            contact.nickname = rec.nickname;
            contact.setPreview(rec.nickname);
            contact.setDetail("" + rec.gId);
            contact.setKey(rec.gId);
            contact.setSubtitle(rec.name);
            contact.unreadCount = rec.unreadCount;
        } else {
            Message rec = db.getMessage(activity, key, null);
            contact.setName(rec.name);
            contact.setPreview(rec.preview);
            contact.setDetail("" + rec.id);
            contact.setKey(rec.dId);
            contact.setSubtitle(rec.name);
            contact.unreadCount = rec.unreadCount;
            contact.state = rec.state;
            contact.setAvatar(loadAvatar(rec));
        }
        // The database count replaces the unread value taken from the reloaded record.
        String criteria = Columns.COL_ROOM_ID + "=? and "
                + Columns.STATUS + "=? ";
        String[] sql_param = new String[] {
                key,
                "" + Columns.NOT_READ };
        contact.unreadCount = db.count(
                activity, " where " + criteria, sql_param);
        notifyDataSetChanged();
    }

    public void setUnreadCount(String key, int counter) {
        for (int i = 0, s = contacts.size(); i < s; i++) {
            final Contact c = contacts.get(i);
            if (c.getKey() != null && c.getKey().equals(key)) {
                // A negative counter resets to 0; only the first row with this key is updated.
                if (counter < 0) {
                    c.unreadCount = 0;
                } else {
                    c.unreadCount = counter;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
                break;
            }
        }
    }
}
