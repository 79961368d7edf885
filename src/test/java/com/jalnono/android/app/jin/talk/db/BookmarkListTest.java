package com.jalnono.android.app.jin.talk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.jalnono.android.app.jin.talk.db.TalkDatabase.BookmarkEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bookmark folders as BookmarkFolderAdapter lists, moves and deletes their entries. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkListTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TalkDatabase db = TalkDatabase.getInstance(context);

    private String add(int type, String title, String folderId) {
        ContentValues row = new ContentValues();
        row.put("type", type);
        row.put("title", title);
        row.put("folder_id", folderId);
        return "" + db.getWritableDatabase().insert("bookmarks", null, row);
    }

    @Test
    public void entriesListedByFolderAndType() {
        String folder = add(5, "News", BookmarkEntry.ROOT_FOLDER);
        add(4, "Home", BookmarkEntry.ROOT_FOLDER);
        add(1, "Paper", folder);

        assertEquals(2, db.queryEntries(-1, BookmarkEntry.ROOT_FOLDER).size());
        assertEquals("Home", db.queryEntries(4, BookmarkEntry.ROOT_FOLDER).get(0).title);
        assertEquals("News", db.findEntry(context, folder).title);
        BookmarkEntry paper = db.queryEntries(1, folder).get(0);

        db.moveEntry(context, paper, BookmarkEntry.ROOT_FOLDER);
        assertTrue(db.queryEntries(-1, folder).isEmpty());
        db.deleteWhere(context, BookmarkEntry.ID_COLUMN + "=?", new String[]{"" + paper.id});
        assertEquals(2, db.queryEntries(-1, BookmarkEntry.ROOT_FOLDER).size());
    }
}
