/*
 * Starts a download when the DOWN area of an attachment in TYPE_TEXT is clicked. It moves the
 * MediaInfo to TYPE_VIDEO, builds a TransferAttachment that describes the file and the group, and
 * picks a save path inside the talk directory. It then sends a download request whose chunks go to
 * a new DownloadCallback, and posts a redraw so the row shows Cancel.
 */
package com.jalnono.android.app.jin.talk;

import android.os.Environment;
import android.view.View;

import com.jalnono.android.app.jin.jni.SecurityHandler;
import com.jalnono.android.app.jin.talk.net.ChatMessage;

import java.io.File;
import java.io.IOException;

class DownloadClickListener implements View.OnClickListener {
    final ChatItem message;
    final ChatAdapter adapter;
    final ChatItem.MediaInfo media;
    final ChatAdapter.ViewHolder holder;

    DownloadClickListener(ChatAdapter adapter, ChatItem.MediaInfo media, final ChatItem message, ChatAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.media = media;
        this.message = message;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        int beforeState = ChatItem.MediaInfo.TYPE_TEXT;
        // After the first click the state is TYPE_VIDEO, so further clicks return here until a
        // cancel resets it.
        if(this.media.state != beforeState)
            return;
        media.state = ChatItem.MediaInfo.TYPE_VIDEO;
        final String messageId = message.getMessageId();
        final ChatMessage.TransferAttachment attachment = new ChatMessage.TransferAttachment();
        attachment.f_id = media.fileId;
        attachment.f_name = media.fileName;
        attachment.f_size = media.size;
        attachment.from_d_id = adapter.chatActivity.chatState.myDId;
        attachment.to_d_id = adapter.chatActivity.chatState.myDId;
        attachment.g_id = adapter.chatActivity.chatState.groupId;
        attachment.read_buffer_size = 262144;
        // When the message is secure, SecurityHandler.getCipherBlockSize adjusts the buffer size.
        if(message.isSecure()){
            attachment.read_buffer_size = SecurityHandler.getCipherBlockSize(attachment.read_buffer_size);
        }
        File talkRoomDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + AppConstants.TALK_DIR);
        if (!talkRoomDir.exists()) {
            talkRoomDir.mkdirs();
        }
        String filePath = talkRoomDir.getAbsolutePath() + "/" + media.fileName;
        // An existing file of that name is kept, and the new one gets a prefix: with messageId
        // 123, "a.jpg" becomes "(123)_a.jpg".
        if (new File(filePath).exists()) {
            filePath = talkRoomDir.getAbsolutePath() + "/" + "(" + messageId + ")_" + media.fileName;
        }
        // A name that resolves outside the talk directory, for example one containing "../",
        // restores TYPE_TEXT and sends nothing.
        if (!isInsideDir(talkRoomDir, filePath)) {
            media.state = beforeState;
            return;
        }
        ChatMessage requestDownload = new ChatMessage(ChatMessage.CMD_REQ_DOWNLOAD_FILE, messageId, attachment);
        String download_request_packet = requestDownload.toJsonString(false);
        // The callback is keyed by messageId, the same id that DownloadFinishCallback and
        // ChatAdapter's Cancel click pass to removeCallback.
        adapter.chatActivity.chatClient.sendPacketWithCallback(download_request_packet.getBytes(), null, new DownloadCallback(this, messageId, message, false, messageId, filePath, attachment));
        adapter.chatActivity.runOnUiThread(new RefreshRunnable(this));
    }

    /**
     * The same canonical-path prefix test as ChatAdapter.isInsideDir, taking the target as a path
     * string.
     */
    private static boolean isInsideDir(File dir, String path) {
        try {
            String base = dir.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
