/*
 * Lists the bookmark entries of one folder from TalkDatabase as rows of a list view. It keeps each
 * entry id at most once. loadHistory fills the list, adding an Up row first when the folder is not
 * the root, and refresh and reloadAll clear the list before calling it. removeCheckedItems and
 * moveCheckedItems act on the selected rows, changing both the list and the database. Every method
 * that changes the rows posts notifyDataSetChanged through the activity's UI thread. The context
 * passed in must be a MainActivity.
 */
package com.jalnono.android.app.jin.talk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalnono.android.app.jin.MainActivity;
import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.util.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 북마크 폴더 목록 어댑터 정의
 */
public class BookmarkFolderAdapter extends BaseAdapter {
    /**
     * Display order is insertion order; it stays in step with itemIds, so every add or remove here
     * is mirrored there.
     */
    private ArrayList<BookmarkFolderItem> items = new ArrayList<BookmarkFolderItem>();
    /**
     * Used as a set of entry ids in string form, with values always null; the Up row is recorded
     * under the key "0".
     */
    private HashMap<String, String> itemIds = new HashMap<String, String>();

    private MainActivity activity;

    private TalkDatabase historyDb = null;

    /**
     * One row; entry is null for the Up row, and path holds the folder id as a string for database
     * rows.
     */
    public class BookmarkFolderItem {
        public TalkDatabase.BookmarkEntry entry;

        private Bitmap thumbnail;
        private String title;
        private String subtitle;
        private String date;
        private String id;
        private String path;
        private int type;
        private boolean selected = false;

        public BookmarkFolderItem() {

        }

        public String getPath() {
            return path;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public Bitmap getThumbnail() {
            return thumbnail;
        }

        public String getId() {
            return id;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getDate() {
            return date;
        }

        public boolean isSelected() { return selected; }

        public void setSelected(boolean selected) { this.selected = selected; }

        public void setPath(String path) {
            this.path = path;
        }

        public void setExtra(String extra) {

        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setThumbnail(Bitmap thumbnail) {
            this.thumbnail = thumbnail;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Read on each getView call; the setter does not notify, so a change shows when rows are next
     * bound.
     */
    private boolean checkboxVisible = true;

    public BookmarkFolderAdapter(Context context) {
        // The cast throws ClassCastException for any context that is not a MainActivity.
        activity = (MainActivity) context;

        historyDb = TalkDatabase.getInstance(activity);
    }

    /**
     * Numeric fields become strings by concatenation, so an entry with id 42 in folder 7 gets id
     * "42" and path "7". If the id is already present, the new row is dropped and the first one
     * kept.
     */
    public void addItem(Bitmap icon, TalkDatabase.BookmarkEntry bookmarkEntry) {
        BookmarkFolderItem item = new BookmarkFolderItem();
        item.entry = bookmarkEntry;
        item.setThumbnail(icon);
        item.setTitle(bookmarkEntry.title);
        item.setSubtitle(bookmarkEntry.subtitle);
        item.setId("" + bookmarkEntry.id);
        item.setExtra(bookmarkEntry.extra);
        item.setType(bookmarkEntry.type);
        item.setPath("" + bookmarkEntry.folderId);
        item.setDate(bookmarkEntry.date);

        String id = "" + bookmarkEntry.id;
        if (!itemIds.containsKey(id)) {
            items.add(item);
            itemIds.put(id, null);
        }
    }

    /**
     * Covers the Up row too; the notify is posted to the UI thread, so this may be called from a
     * background thread.
     */
    public void setAllChecked(boolean checked) {
        for (int i = 0; i < items.size(); i++) {
            BookmarkFolderItem item = items.get(i);

            item.setSelected(checked);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Does not notify; refresh and reloadAll follow it with loadHistory, which does.
     */
    public void clearItems() {
        items.clear();
        itemIds.clear();
    }

    /**
     * Unselected rows and the Up row are skipped and deselected. A folder row that still has
     * entries stays in the list and stays selected.
     */
    public void removeCheckedItems() {
        for (int i = 0; i < items.size(); i++) {
            BookmarkFolderItem item = items.get(i);

            if (!item.isSelected() || item.getType() == 6) {
                item.setSelected(false);

                continue;
            }

            boolean allow = true;

            if (item.entry.type == 5) {
                // Asks with type -1 for entries under this folder's id, since entry paths are
                // folder ids; any result blocks the delete.
                ArrayList<TalkDatabase.BookmarkEntry> entriesInFolder = historyDb.queryEntries(-1, item.getId());

                if (entriesInFolder.size() > 0) {
                    allow = false;

                }
            }



            // non-empty folders are kept
            if (allow) {
                // After removal the next row shifts into index i, and i-- makes the loop look at
                // it. For example, removing index 2 moves the old row 3 to 2, which is checked
                // next.
                items.remove(i);
                itemIds.remove(item.getId());
                // The entry's files are deleted before its database row is removed.
                activity.deleteEntryFiles(item.entry.id, item.entry.path);

                deleteItem(item);

                i--;
            }
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Deletes the database row by its ID column, with the id as a bound argument; the in-memory
     * list is not touched here.
     */
    public void deleteItem(BookmarkFolderItem item) {
        String where = TalkDatabase.BookmarkEntry.ID_COLUMN + "=?";
        String[] args = { item.getId() };

        historyDb.deleteWhere(activity, where, args);


    }

    /**
     * Any exception is printed and swallowed. The list may then be partly filled and no notify is
     * posted.
     */
    public void loadHistory(final int type, String path) {
        try {
            // 최상위 폴더가 아닌 경우
            if (!path.equals(TalkDatabase.BookmarkEntry.ROOT_FOLDER)) {
                // Outside the root, an Up row of type 6 leads the list. Its date holds the id of the
                // folder above: the folder of the entry found by path, or ROOT_FOLDER if none is.
                BookmarkFolderItem upfolderItem = new BookmarkFolderItem();

                upfolderItem.entry = null;

                upfolderItem.setThumbnail(null);
                upfolderItem.setTitle("Up");
                upfolderItem.setSubtitle("");
                upfolderItem.setExtra("");
                upfolderItem.setType(6);
                upfolderItem.setPath(path);

                // Looks up the entry whose folder is shown, by the path string.
                TalkDatabase.BookmarkEntry folderEntry = historyDb.findEntry(this.activity, path);

                if (folderEntry != null) {
                    upfolderItem.setDate(folderEntry.folderId);

                } else {
                    upfolderItem.setDate(TalkDatabase.BookmarkEntry.ROOT_FOLDER);
                }

                // The "0" key keeps a second call without clearItems from adding another Up row.
                if (!itemIds.containsKey("0")) {
                    items.add(upfolderItem);
                    itemIds.put("0", null);
                }

            }

            // For type -1, rows come in the order type 4, then type 5, then type 1; any other type
            // loads just that type.
            if (type == -1) {
                ArrayList<TalkDatabase.BookmarkEntry> favoriteEntries = historyDb.queryEntries(4, path);

                for (int i = 0; i < favoriteEntries.size(); i++) {
                    addItem(favoriteEntries.get(i).thumbnail, favoriteEntries.get(i));
                }

                ArrayList<TalkDatabase.BookmarkEntry> dirEntries = historyDb.queryEntries(5, path);

                for (int i = 0; i < dirEntries.size(); i++) {
                    addItem(dirEntries.get(i).thumbnail, dirEntries.get(i));
                }

                ArrayList<TalkDatabase.BookmarkEntry> fileEntries = historyDb.queryEntries(1, path);

                for (int i = 0; i < fileEntries.size(); i++) {
                    addItem(fileEntries.get(i).thumbnail, fileEntries.get(i));
                }
            } else {
                ArrayList<TalkDatabase.BookmarkEntry> entries = historyDb.queryEntries(type, path);

                for (int i = 0; i < entries.size(); i++) {
                    addItem(entries.get(i).thumbnail, entries.get(i));
                }
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rows already in toFolder are skipped but stay selected. Moved rows leave this list because
     * they no longer belong to the folder shown.
     */
    public void moveCheckedItems(String toFolder) {
        for (int i = 0; i < items.size(); i++) {
            BookmarkFolderItem item = items.get(i);

            if (!item.isSelected() || item.getType() == 6) {
                item.setSelected(false);
                continue;
            }

            // path holds the entry's folder id as a string, so this compares folder ids.
            if (toFolder.equals(item.getPath())) {
                continue;
            }

            items.remove(i);
            itemIds.remove(item.getId());
            historyDb.moveEntry(activity, item.entry, toFolder);

            i--;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position is returned as the id, so ids are not stable across list changes.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Context context = parent.getContext();

        // adapter_history_list_view 레이아웃을 인플레이트함.

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The third argument is false so that the ListView, not the inflater, attaches the row
            // to parent.
            convertView = inflater.inflate(R.layout.adapter_history_list_view, parent, false);
        }

        ImageView thumbnail = convertView
                .findViewById(R.id.imageView1);

        ImageView pen = convertView
                .findViewById(R.id.imageView_pen);

        TextView titleTextView = convertView
                .findViewById(R.id.textView1);

        TextView subtitleTextView = convertView
                .findViewById(R.id.textView2);

        // position에 위치한 데이터 참조 획득
        final BookmarkFolderItem item = items.get(position);

        // 아이템 내 각 위젯에 데이터 반영
        final CheckBox checkBox = convertView.findViewById(R.id.list_check_box);
        // The listener is replaced on every bind, so a recycled view always updates the row it
        // currently shows.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.setSelected(checkBox.isChecked());
            }
        });

        // The check state is set after the listener is attached. A click listener does not fire on
        // setChecked, so binding does not change the selection.
        checkBox.setChecked(item.isSelected());

        if (!checkboxVisible) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
        }

        // Only type 4 rows show the pen. It is tinted with the accent color when the activity
        // reports the entry's id as a favorite, and left untinted otherwise.
        if (item.getType() == 4) {
            pen.setVisibility(View.VISIBLE);

            // The id string was built from a number in addItem, so parseInt reads it back. For
            // example, "42" becomes 42.
            if (this.activity.isFavorite(Integer.parseInt(item.getId()))) {
                pen.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent));
            } else {
                pen.setColorFilter(null);
            }
        } else {
            pen.setVisibility(View.GONE);
        }

        // A stored thumbnail wins. Otherwise type 5 gets the directory icon, type 6 the up icon,
        // and other rows a 45×45 avatar of the title's first letter; with an empty title no image
        // is set.
        if (item.getThumbnail() != null) {
            thumbnail.setImageBitmap(item.getThumbnail());

        } else {
            if (item.getType() == 5) {
                // The resource is decoded again on each bind of such a row.
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.directory_icon);

                thumbnail.setImageBitmap(bitmap);

            } else if (item.getType() == 6) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.directory_up);

                thumbnail.setImageBitmap(bitmap);

            } else if (item.getTitle().length() > 0){
                char letter = item.getTitle().charAt(0);

                Bitmap textImageBitmap = ImageUtils.makeLetterAvatar( letter, 45, 45, "#6699ff");
                thumbnail.setImageBitmap(textImageBitmap);
            }
        }

        titleTextView.setText(item.getTitle());

        subtitleTextView.setText(item.getSubtitle());

        return convertView;
    }

    /**
     * Call notifyDataSetChanged, or reload, for the change to show on rows already bound.
     */
    public void setCheckboxVisible(boolean state) {
        this.checkboxVisible = state;
    }

    /**
     * Reloads the folder with a chosen type; reloadAll does the same with type -1.
     */
    public void refresh(final int type, final String path) {
        clearItems();

        loadHistory(type, path);
    }

    public void reloadAll(final String path) {
        clearItems();

        loadHistory(-1, path);
    }

}
