/*
 * Handles the response packets of one attachment download. Each chunk is decrypted if the message
 * is secure, appended to the target file through ChatAdapter.writeAttachmentChunk, and counted
 * both here and in the message's MediaInfo. When the file reaches its declared size, it sends a
 * delete request for the server copy, asks for a media scan of the saved file, and posts a
 * ProgressAnimationRunnable to finish the bar on the UI thread. The message is looked up by id on
 * each packet, so a message that has left the adapter fails the lookup and the catch prints the
 * error.
 */
package com.jalnono.android.app.jin.talk;

import android.content.Intent;
import android.net.Uri;

import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.net.TalkConnection;

class DownloadCallback extends TalkConnection.ResponseCallback {
    final String messageId;
    final String filePath;
    final ChatMessage.TransferAttachment attachment;
    final DownloadClickListener clickListener;
    /**
     * Counts only bytes received by this callback, after decryption. Each click in
     * DownloadClickListener creates a new callback, so the count starts again at zero.
     */
    private Long receivedBytes = new Long(0);

    DownloadCallback(DownloadClickListener clickListener, String callbackId, Object tag, boolean oneShot, String messageId, String filePath, ChatMessage.TransferAttachment attachment) {
        super(callbackId, tag, oneShot);
        this.clickListener = clickListener;
        this.messageId = messageId;
        this.filePath = filePath;
        this.attachment = attachment;
    }

    @Override
    public void onResponse(Object packet) {
        try {
            TalkConnection.ParsedPacket receivedPacket = (TalkConnection.ParsedPacket) packet;
            ChatItem message = clickListener.adapter.getMessage(messageId);
            byte[] payload = receivedPacket.payload;
            ChatItem.MediaInfo media = message.getMedia();
            System.out.println("ChatAdapter.downloading() >>> m_id:"+ message.getMessageId());
            // Secure messages are decrypted first, so the counters below count decrypted bytes.
            if ( message.isSecure()) {
                payload = this.clickListener.adapter.chatActivity.decryptBytes(payload, message.getSharedKey(), messageId);
            }
            receivedBytes = receivedBytes + payload.length;
            boolean fileTransferEnd = this.clickListener.adapter.writeAttachmentChunk(filePath, attachment, payload, true);
            // getView animates toward transferredBytes.
            message.getMedia().transferredBytes += payload.length;
            System.out.println("ChatAdapter.downloading() >>> ["+receivedBytes+"]["+payload.length+"]["+attachment.f_size+"]");
            // Either test ends the transfer. The file-length test counts every byte already on
            // disk, while receivedBytes counts only this callback's bytes.
            if (fileTransferEnd || receivedBytes >= attachment.f_size) {
                ChatMessage.DeleteDownloadFile deleteDownload = new ChatMessage.DeleteDownloadFile(clickListener.adapter.chatActivity.chatState.myDId, media.fileId, clickListener.adapter.chatActivity.chatState.groupId);
                ChatMessage deleteDownloadRequest = new ChatMessage(ChatMessage.CMD_DELETE_DOWNLOAD_FILE, messageId, deleteDownload);
                String delete_download_request_packet = deleteDownloadRequest.toJsonString(false);
                clickListener.adapter.chatActivity.chatClient.sendPacketWithCallback(delete_download_request_packet.getBytes(), null, null);
                clickListener.adapter.chatActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
                clickListener.adapter.chatActivity.runOnUiThread(new ProgressAnimationRunnable(this, message));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
