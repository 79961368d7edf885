package com.jalnono.android.app.jin.talk;

/**
 * The chat screen: one talk room with another device, started by MainActivity.openChat with the
 * room's ChatState as Gson JSON in "MyChatState" and the mode in "StartOption".
 */
public class ChatActivity extends JinActivity {
    private static final int STATE_NONE = 0;
    private static final int STATE_WAITING = 1;
    public static final int STATE_ACCEPTED = 2;
    public static final int STATE_REJECTED = 3;

    /** The identity and keys of one talk room; travels as Gson JSON in the "MyChatState" extra. */
    public static class ChatState {
        public boolean isSecurityMode;
        public String myDId;
        public String myPhoneHash;
        public String myNickname;
        public String otherDId;
        public String otherPhoneHash;
        public String otherPubKey;
        public String otherNickname;
        public String talkId;
        public String otherImage;
        public byte[] agreementKey;
        public String groupId;
        public String groupName;
        public int groupMemberCount;

        public ChatState() {
        }
    }
}
