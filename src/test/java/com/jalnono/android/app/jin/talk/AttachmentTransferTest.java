/*
 * Moves attachments between the app's chat screen and the second device from ChatTestBase through
 * the talk server. Outgoing files enter through the attach button and a faked chooser result. The
 * test then reads the cmd 3 announcement B receives and compares the server's stored copy byte for
 * byte. Incoming files are uploaded by B in 262144-byte cmd 22 chunks, encrypted under the
 * agreement key when secure, then announced with option 16. The row's progress text moves through
 * DOWN, Cancel and OPEN. Named pipes made with mkfifo stand for files that block on read, so a
 * transfer can be caught mid-way and cancelled.
 */
package com.jalnono.android.app.jin.talk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.net.ChatMessage;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** Attachments: a picked file is uploaded and announced (or cancelled); B's file is downloaded (or cancelled). */
public class AttachmentTransferTest extends ChatTestBase {
    /**
     * At 262144 bytes a chunk, 300000 bytes are one full chunk plus 37856, so a full transfer
     * always takes two chunks.
     */
    private final byte[] data = new byte[300000];

    {
        // A fixed seed gives the same bytes on every run; the initializer runs for each test
        // instance.
        new Random(8).nextBytes(data);
    }

    /** Picks the file through the attach button, as the file chooser answers. */
    private void pick(File file) {
        // The shadow records the GET_CONTENT request instead of showing a chooser, and
        // receiveResult answers it with the file's URI as a pick.
        chat.findViewById(R.id.chat_attach_btn).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void pickedFileIsUploadedAndAnnounced() throws Exception {
        File file = new File(app.getCacheDir(), "report.bin");
        Files.write(file.toPath(), data);
        open(ChatMessage.Option.DEFAULT, false);
        pick(file);

        // B gets the announcement as cmd 3, whose message field is itself a JSON string holding
        // the file's name, size and id.
        JSONObject info = (JSONObject) new JSONParser().parse((String) TalkTestClient.body(other.next(3)).get("message"));
        assertEquals("report.bin", info.get("f_name"));
        assertEquals((long) data.length, info.get("f_size"));
        assertArrayEquals(data, server.storedFile((String) info.get("f_id")));
        // OPEN appears on row 0 only once the upload has finished.
        await(() -> "OPEN".equals(text(0, R.id.chat_progress_text)));
    }

    @Test
    public void cancelledUploadIsDropped() throws Exception {
        // a pipe is a file that is slow to read: the upload waits after the chunk written to it
        File pipe = new File(app.getCacheDir(), "slow.bin");
        // mkfifo must exist on the host; reading the pipe blocks until a writer supplies bytes, so
        // the upload stalls after what is written.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        open(ChatMessage.Option.DEFAULT, false);
        pick(pipe);
        // Both ids are read now, because cancelling removes the row they come from.
        String mId = chat.messageAdapter.getItem(0).getMessageId();
        String fId = chat.messageAdapter.getItem(0).getMedia().fileId;
        try (RandomAccessFile slow = new RandomAccessFile(pipe, "rw")) {
            slow.write(data, 0, 1000);
            // With the writer still open, the reader waits for more, so the upload holds at 1000
            // bytes with Cancel showing and a partial file on the server.
            await(() -> "Cancel".equals(text(0, R.id.chat_progress_text)) && server.storedFile(fId) != null);
            row(0, R.id.chat_progress_layout).performClick();
            // cmd 37: the server drops what it has of the file
            await(() -> server.storedFile(fId) == null);
        }
        // Cancelling removes the row and its stored message, not only the transfer.
        assertEquals(0, chat.messageAdapter.getCount());
        assertTrue(db.query(app, "m_id=?", new String[]{mId}, null).isEmpty());
    }

    /** B uploads the file up to the byte end (chunks encrypted when secure) and announces it with opt 16. */
    private void fileFromOther(boolean secure, int end) throws Exception {
        JSONObject upload = new JSONObject();
        upload.put("f_id", "f-b");
        upload.put("from_d_id", other.dId);
        upload.put("to_d_id", me);
        // With end 300000 the offsets are 0 and 262144, the second chunk 37856 bytes; with end
        // 262144 only the first chunk is sent.
        for (int offset = 0; offset < end; offset += 262144) {
            byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(offset + 262144, end));
            // Secure chunks use "f-1" as salt, the m_id of the announcing message that follows.
            other.sendPacket(22, "u-" + offset, upload, secure ? crypto.encrypt(chunk, agreementKey(), "f-1".getBytes()) : chunk);
        }
        // f_size is always the full length, so with one chunk uploaded the download must wait for
        // bytes the server does not yet hold.
        fromOther("f-1", 16, "{\"f_name\":\"photo.bin\",\"f_size\":" + data.length + ",\"f_id\":\"f-b\"}", secure);
        await(() -> "DOWN".equals(text(0, R.id.chat_progress_text)));
    }

    @Test
    public void secureFileIsDownloadedAndDecrypted() throws Exception {
        open(ChatMessage.Option.DEFAULT, true);
        fileFromOther(true, data.length);
        row(0, R.id.chat_progress_layout).performClick();
        // the finishing animation never holds the UI thread for a second
        long[] last = {System.currentTimeMillis(), 0};
        await(() -> {
            last[1] = Math.max(last[1], System.currentTimeMillis() - last[0]);
            last[0] = System.currentTimeMillis();
            return "OPEN".equals(text(0, R.id.chat_progress_text));
        });
        assertTrue(last[1] < 1000);
        File file = new File(Environment.getExternalStorageDirectory(), "JinTalk/photo.bin");
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The stored message's attachPath is set to the saved file's absolute path.
        assertEquals(file.getAbsolutePath(), db.query(app, "m_id=?", new String[]{"f-1"}, null).get(0).attachPath);
        // Once B's file has been downloaded, the server no longer holds it.
        assertNull(server.storedFile("f-b"));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        open(ChatMessage.Option.DEFAULT, false);
        // the download starts while B's upload has sent its first chunk only
        fileFromOther(false, 262144);
        File file = new File(Environment.getExternalStorageDirectory(), "JinTalk/photo.bin");
        row(0, R.id.chat_progress_layout).performClick();
        // Waits until the first chunk alone has been written, so the download is caught mid-way.
        await(() -> "Cancel".equals(text(0, R.id.chat_progress_text)) && file.length() == 262144);
        // an upload bound to this row's view, as the list recycles it, does not take its Cancel
        File pipe = new File(app.getCacheDir(), "slow.bin");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // No writer has opened this pipe, so this upload blocks on its first read.
        pick(pipe);
        await(() -> chat.messageAdapter.getCount() == 2);
        ListView list = chat.findViewById(R.id.chat_message_list);
        // Passing row 0's view as convertView binds the upload at position 1 onto the view that
        // showed the download, as list recycling does.
        View recycled = chat.messageAdapter.getView(1, list.getChildAt(0), list);
        recycled.findViewById(R.id.chat_progress_layout).performClick();
        // The click on the recycled view must not reach the download, whose state stays
        // TYPE_VIDEO.
        assertEquals(ChatItem.MediaInfo.TYPE_VIDEO, chat.messageAdapter.getItem(0).getMedia().state);
        // Opening and closing the write end gives the reader end of file, so the blocked upload
        // can end.
        new RandomAccessFile(pipe, "rw").close();
        // Rebinding puts the download back on row 0, which then shows Cancel again.
        chat.messageAdapter.notifyDataSetChanged();
        await(() -> "Cancel".equals(text(0, R.id.chat_progress_text)));
        // Cancelling the download returns the row to DOWN, deletes the partial file and resets the
        // transferred count to 0.
        row(0, R.id.chat_progress_layout).performClick();
        await(() -> "DOWN".equals(text(0, R.id.chat_progress_text)));
        assertFalse(file.exists());
        assertEquals(0, chat.messageAdapter.getItem(0).getMedia().transferredBytes);
    }
}
