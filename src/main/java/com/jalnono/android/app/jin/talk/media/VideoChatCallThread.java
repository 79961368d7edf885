package com.jalnono.android.app.jin.talk.media;

import android.content.Context;

import com.jalnono.android.app.jin.talk.ByteCompressor;
import com.jalnono.android.app.jin.talk.net.ChatMessage;

/**
 * 화상통화를 하기위한 쓰레드
 */
public abstract class VideoChatCallThread extends Thread {

    private VideoChatActivity activity;

    public VideoChatCallThread(Context context) {
        this.activity = (VideoChatActivity) context;
    }


    /**
     * Returns null if building the message throws, so callers must check the result.
     */
    public ChatMessage createCallMessage(int type, boolean compressed, int sampleRate) {
        ChatMessage message = null;

        try {
            ChatMessage.TransferBin bin = new ChatMessage.TransferBin();

            bin.from_d_id = activity.chatRoomInfo.myDId;
            bin.from_u_nickname = activity.chatRoomInfo.myNickname;
            bin.to_d_id = activity.chatRoomInfo.otherDId;

            bin.g_id = activity.chatRoomInfo.groupId;
            bin.g_name = activity.chatRoomInfo.groupName;
            bin.g_num = activity.chatRoomInfo.groupMemberCount;

            bin.security = activity.chatRoomInfo.isSecurityMode;

            bin.title = "CameraImage.jpg";
            bin.complete = false;

            bin.type = type;
            bin.compressed = compressed;
            bin.sampleRate = sampleRate;
            // The front-camera setting makes the receiving view rotate frames by -90 degrees, the back one by 90.
            bin.opt = activity.cameraId == 1 ? ChatMessage.Option.SETTING_CAMERA_FRONT : ChatMessage.Option.SETTING_CAMERA_BACK;
            bin.message = "영상통화 신청 : [" + bin.from_u_nickname + "]님이 영상통화를 신청하였습니다.";

            // The nanoTime string serves as the message's second argument and differs per call.
            message = new ChatMessage(ChatMessage.CMD_TRANSFER_BIN, System.nanoTime() + "", bin);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Sends a frame built by createCallMessage: the data gzipped when the frame says compressed,
     * then, in security mode, encrypted with the agreement key salted with the frame's m_id. A frame
     * made while endCall ran is dropped: sent on the closed connection, it would reopen a socket
     * whose failure ends the call again and resets the audio of the call that came next.
     */
    protected void sendCallPacket(ChatMessage message, byte[] data) {
        try {
            ChatMessage.TransferBin bin = (ChatMessage.TransferBin) message.body;
            if (bin.compressed) {
                data = ByteCompressor.gzipCompress(data);
            }
            if (bin.security) {
                data = activity.encryptBytes(data, activity.chatRoomInfo.agreementKey, message.m_id);
            }
            synchronized (activity) {
                if (!activity.isClosed()) {
                    activity.connection.sendPacket(message.toJsonString(false).getBytes(), data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
