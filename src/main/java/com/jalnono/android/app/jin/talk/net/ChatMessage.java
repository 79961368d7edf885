/*
 * Defines the chat protocol's command codes and the plain payload classes that travel as a message
 * body. ChatMessage adds no behaviour of its own: each constructor passes straight to MessageBase,
 * which holds the numeric cmd and a body that Gson turns into one of the nested classes here and
 * back. A sender puts a CMD_ constant in cmd and one of these objects in body, and the receiving
 * side converts the body to the matching class. Field names are the JSON keys, so renaming a field
 * changes what goes over the wire.
 */
package com.jalnono.android.app.jin.talk.net;

import com.google.gson.Gson;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.ArrayList;

public class ChatMessage extends MessageBase {

    /**
     * Command codes, carried in MessageBase.cmd as a Long. Values 0 to 44 run without gaps, then
     * 63 and 64 follow. Each value should stay unique, since cmd is the only field of MessageBase
     * that names the command.
     */
    public static final long CMD_LOGIN = 0;
    public static final long CMD_REGISTER_CLIENT = 1;
    public static final long CMD_UNREGISTER_CLIENT = 2;
    public static final long CMD_TRANSFER_TEXT = 3;
    public static final long CMD_TRANSFER_BIN = 4;
    public static final long CMD_RECEIVE_CHECK = 5;
    public static final long CMD_MAKE_GROUP = 6;
    public static final long CMD_INVITE_TO_GROUP = 7;
    public static final long CMD_ENTER_GROUP = 8;
    public static final long CMD_EXIT_GROUP = 9;
    public static final long CMD_BLOCK_CLIENT = 10;
    public static final long CMD_UNBLOCK_CLIENT = 11;
    public static final long CMD_GET_DEVICE_INFO = 12;
    public static final long CMD_TRANSFER_TEXT_TO_GATEWAY = 13;
    public static final long CMD_DEVICE_LOGIN = 14;
    public static final long CMD_GET_GROUP = 15;
    public static final long CMD_GET_CLIENT_IN_GROUP = 16;
    public static final long CMD_GET_CLIENT_BY_FAVORITE = 17;
    public static final long CMD_DUPLICATED_LOGIN = 18;
    public static final long CMD_ACCESS_DENY = 19;
    public static final long CMD_JOIN = 20;
    public static final long CMD_LOGOUT = 21;
    public static final long CMD_TRANSFER_ATTACH_FILE = 22;
    public static final long CMD_LOGIN_CHECK = 23;
    public static final long CMD_SERVER_REGISTER = 24;
    public static final long CMD_ALERT = 25;
    public static final long CMD_SETTING = 26;
    public static final long CMD_TRANSFER_PUSH = 27;
    public static final long CMD_GET_CLIENT_INFO = 28;
    public static final long CMD_SESSION_TIMEOUT = 29;
    public static final long CMD_REDIRECT_LOGIN = 30;

    public static final long CMD_INACTIVE_CHAT = 31;
    public static final long CMD_UPDATE_TALK_COUNT = 32;
    public static final long CMD_REFRESH_SERVER_INFO = 33;

    public static final long CMD_HANDSHAKE_KEY = 34;

    public static final long CMD_REQ_DOWNLOAD_FILE = 35;

    public static final long CMD_CANCEL_DOWNLOAD_FILE = 36;//파일 받기 취소
    public static final long CMD_CANCEL_UPLOAD_FILE = 37;//파일 보내기 취소

    public static final long CMD_REQUEST_AUTHENTICATE_CODE = 38;//인증번호 요청하기
    public static final long CMD_CONFIRM_AUTHENTICATE_CODE = 39;//인증번호 확인

    public static final long CMD_MESSAGE_PARSE_ERROR = 40;

    public static final long CMD_UPDATE_PROFILE = 41;//사용자 정보 수정

    public static final long CMD_GET_MUSIC_BROADCAST_LIST = 42;//음악 방송 리스트 조회
    public static final long CMD_GET_SECURITY_SIGNED_MESSAGE = 43;//보안전송시 기전송된 서명 데이터를 조회
    public static final long CMD_DELETE_MESSAGE = 44;//메시지 삭제

    /**
     * 63 stands apart from the 0 to 44 run, so codes 45 to 62 are not assigned in this class.
     */
    public static final long CMD_DELETE_DOWNLOAD_FILE = 63;//다운로드 파일 삭제 요청

    /**
     * 0x40 is 64, so this code comes right after CMD_DELETE_DOWNLOAD_FILE.
     */
    public static final long CMD_DL_REQUEST = 0x40;

    public ChatMessage() {
        //매개 변수가 없는 기본 생성자가 있어야 Deserialization 할수 있음
    }

    /**
     * Builds an outgoing message. code is one of the CMD_ constants, and body is a payload object
     * that is kept as given until it is serialised.
     */
    public ChatMessage(long code, String m_id, Object body) {
        super(code, m_id, body);
    }

    /**
     * Wraps an incoming message already parsed by json-simple, whose body is plain JSON.
     * MessageBase copies cmd, m_id, s_id and body out of it.
     */
    public ChatMessage(JSONObject jo) {
        super(jo);
    }

    /**
     * Like the constructor above, but for a message whose body may be encrypted. MessageBase
     * decrypts only when the message's encrypt flag is true and key is not null.
     */
    public ChatMessage(JSONObject jo, byte[] key) {
        super(jo, key);

    }
    /**
     * Stand-alone check of the JSON round trip. It builds a command object with a nested cmd_obj
     * and prints it. It then parses the printed text back with json-simple and lets Gson map
     * cmd_obj onto TransferText.
     */
    public static void main(String s[]) {
        JSONObject obj = new JSONObject();
        // The Integer 1 is stored as given here, but json-simple's parser returns whole numbers as
        // Long. That is why MessageBase casts cmd to Long.
        obj.put(CMD_KEY_NAME, 1);
        JSONObject fields = new JSONObject();
        fields.put("msg", "12345");
        fields.put("from_id", "ddd999");
        fields.put("to_id", "kkk999");
        obj.put("cmd_obj", fields);
        System.out.println(obj.toJSONString());

        try {

            JSONParser parser = new JSONParser();
            JSONObject cmdObj = null;
            {
                // Parsing the printed text, rather than reusing obj, goes through the same string
                // path as received data.
                Object result = parser.parse(obj.toJSONString());
                JSONObject jsonObject = (JSONObject) result;
                // The cast assumes cmd_obj is a JSON object. If the key were missing, cmdObj would
                // be null, the next line would throw, and control would end in the catch below.
                cmdObj = (JSONObject) jsonObject.get("cmd_obj");

                System.out.println("cmd_obj ==== " + cmdObj.toJSONString());
            }


            Gson conv = new Gson();

            // Gson fills fields by exact key name and ignores unknown keys. None of msg, from_id
            // and to_id matches a TransferText field, so message keeps its default.
            TransferText msg = conv.fromJson(cmdObj.toJSONString(), TransferText.class);
            System.out.println("msg.message = " + msg.message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Outcome flag plus a text, built through the constructor rather than filled field by field.
     */
    public static class RegisterClientResult {
        public boolean result;
        public String msg;

        public RegisterClientResult(boolean result, String msg) {
            this.result = result;
            this.msg = msg;
        }
    }

    /**
     * RegisterClient is a non-static inner class, so new RegisterClient() needs an enclosing
     * ChatMessage instance, unlike the static payloads around it.
     */
    public class RegisterClient {
        public String d_id; //device 아이디, 필수
        public String pub_key;
        public String rsa_pub_key;
        public String u_agent;
        public String u_pn; //단말 전화번호
        public String push_token;

    }

    //region [MakeGroup] 그룹생성
    //항목	이름	설명
    //필드명	owner_d_id	소유자 d_id
    //필드명	owner_u_id	소유자 u_id
    //필드명	g_id	그룹아이디,
    //필드명	g_name	그룹이름,
    //필드명	g_num	그룹원수,
    //필드명	d_id_list	디바이스 아이디 리스트
    // (추가된 멤버의 디바이스 아이디들)
    public static class MakeGroup {
        /**
         * Request to create a group. d_id_list holds member device ids and g_num a member count.
         * These are independent fields, so a sender sets both.
         */
        public String owner_d_id;
        public String owner_u_id;
        public String g_id;
        public String g_name;
        public int g_num;
        public String[] d_id_list;
        public int g_category;
    }

    public static class MakeGroupResult {
        /**
         * Stays false unless the reply carries the key. Gson runs the implicit no-argument
         * constructor, so an absent key leaves the field initialiser in place.
         */
        public boolean isMake = false;
        public String g_id;
        public String g_name;
        public int g_num;
    }
    //endregion


    //region  [group]그룹 정보
    //항목	이름	설명
    //입력	d_id	단말 아이디
    //입력	u_id	사용자 아이디
    //필드명	g_id	그룹아이디
    //필드명	g_name	그룹이름
    //필드명	description	그룹설명
    //필드명	g_num	그룹원수
    //필드명	admin_d_id	관리자디바이스
    //필드명	admin_u_id	관리자아이디
    public static class GetGroup {
        /**
         * Query for groups, identified by device id and user id.
         */
        public String d_id;
        public String u_id;
    }

    public static class GetGroupResult {
        /**
         * One entry of the reply list. It repeats MakeGroup's id, name, count and category, and
         * adds a description and admin ids.
         */
        public static class Group {
            public String g_id;
            public String g_name;
            public String description;
            public int g_num;
            public String admin_d_id;
            public String admin_u_id;
            public int g_category;
        }
        /**
         * Starts as an empty list, so a reply that omits the key still gives a list to iterate
         * rather than null.
         */
        public ArrayList<Group> groupList = new ArrayList<>();
    }
    //endregion

    //region [exitGroup]그룹 나가기
    public static class ExitGroup {
        /**
         * g_id names the group and d_id the device. The nested ExitGroupResult echoes the same
         * three fields and adds result.
         */
        public String g_id;
        public String d_id;
        public String u_nickname;

        public static class ExitGroupResult {
            public String g_id;
            public String d_id;
            public String u_nickname;
            public boolean result;
        }
    }
    //endregion

    //[GetClientInGroup] 그룹 맴버 정보 조회
    public static class GetClientInGroup {
        /**
         * Only the group id is sent. The matching result class lists members as ChatUser entries.
         */
        public String g_id;
    }

    public static class GetClientInGroupResult {
        /**
         * These three fields have package access, yet Gson still reads and writes them by
         * reflection. g_num is a String here while the other group classes use a number; Gson's
         * String adapter still reads a JSON number into it as text.
         */
        String g_id;
        String g_name;
        String g_num;
        /**
         * Empty by default, so a reply without clients yields an empty list.
         */
        public ArrayList<ChatUser> clients = new ArrayList<>();
    }

    public static class GetClientByFavorite {
        public String d_id; // 디바이스 아이디
    }

    /**
     * Same empty-list default as the group reply above.
     */
    public static class GetClientByFavoriteResult {
        public ArrayList<ChatUser> clients = new ArrayList<>();
    }

    /**
     * Connection details for one server: host and port to connect to, session id and timeout, app
     * notice and version, and a public key.
     */
    public static class ServerInfo {
        /**
         * Codes for the status field: 0 deny, 1 fine, 2 busy. Gson excludes static fields by
         * default, so these never appear in the JSON.
         */
        public static int FINE_STATE = 1;
        public static int BUSY_STATE = 2;
        public static int DENY_STATE = 0;
        public String name;
        public String dest_host;
        public int dest_port;
        public String app_notice;
        public int app_version;
        public String app_version_name;
        public String session_id;
        public int session_timeout;
        public int status;
        public String pub_key;
        /**
         * Stays false for an entry built through the constructor until a caller sets it, since
         * field initialisers run before the constructor body.
         */
        public boolean need_handshake = false;

        /**
         * Sets only name and pub_key. Host, port, session and version fields stay null or 0 until
         * filled.
         */
        public ServerInfo(String name, String pub_key) {
            this.name = name;
            this.pub_key = pub_key;
        }
    }

    public static class GetDeviceInfo {
        public String d_id; //device 아이디
        public String u_id; //계정 아이디

        /**
         * Device status codes 0 to 3. Because they are static, Gson leaves them out of the JSON.
         */
        public static int DEVICE_INACTIVE_STATUS = 0;//단말 전송 유저상태 값 - 접속하지 않은 유저
        public static int DEVICE_ACTIVE_STATUS = 1;//단말 전송 유저상태 값 - 활성 유저
        public static int DEVICE_BLOCKED_STATUS = 2;//단말 전송 유저상태 값 - 차단 유저
        public static int DEVICE_AUTHENTICATED_STATUS = 3;//단말 전송 유저상태 값 - 본인인증 유저
    }

    public static class GetDeviceInfoResult {
        /**
         * idx is a boxed Long, so it is null when the key is absent, whereas the primitive status
         * reads as 0.
         */
        public Long idx;
        public String d_id;
        public String u_pn; //단말 전화번호
        public String push_token;
        public String u_agent;
        public int status;

        public GetDeviceInfoResult(Long idx, String d_id, String u_pn, String push_token, String u_agent, int status) {
            this.idx = idx;
            this.d_id = d_id;
            this.u_pn = u_pn;
            this.push_token = push_token;
            this.u_agent = u_agent;
            this.status = status;
        }
    }

    public static class TransferAttachmentResult {
        public boolean result;
    }

    /**
     * Describes a file going from one device to another device or to a group. f_id identifies the
     * file and f_size gives its size.
     */
    public static class TransferAttachment {
        public String from_d_id;
        public String to_d_id;
        public String g_id;
        public String f_name;
        public String f_id;
        public long f_size;
        /**
         * security defaults to false when the key is absent.
         */
        public boolean security = false;
        public String from_u_nickname;
        public int read_buffer_size;
    }

    public static class TransferBinResult {
        public boolean result;
        public String msg;

        public TransferBinResult(boolean result, String msg) {
            this.result = result;
            this.msg = msg;
        }
    }

    public static class TransferBin {
        /**
         * Codes for the type field: 0 audio, 1 video, 2 image, 3 attachment. They are static, so
         * Gson does not send them.
         */
        public static int IMAGE_TYPE = 2;
        public static int AUDIO_TYPE = 0;
        public static int VIDEO_TYPE = 1;
        public static int ATTACH_TYPE = 3;
        public int opt;
        public String from_d_id;
        public String to_d_id;
        public String g_id;
        public String title;
        public String f_id;
        public String message;
        public String g_name;
        public long g_num;
        public String f_name;
        public int type;
        public boolean security = false;
        public boolean streamBuffered;
        public int sampleRate;
        public long f_size;
        public String u_agent;
        public String from_u_nickname;
        public String push_token;
        public boolean complete;
        /**
         * compressed starts true and security false. A received message keeps these values when
         * the keys are absent, because Gson runs the implicit constructor.
         */
        public boolean compressed = true;
    }

    public static class TransferTextResult {
        public boolean result;
        public String msg;
        public int opt;

        /**
         * Unlike most result classes here, this one also carries an opt code back.
         */
        public TransferTextResult(boolean result, String msg, int opt) {
            this.result = result;
            this.msg = msg;
            this.opt = opt;
        }
    }

    /**
     * Text message payload with sender details, destination device or group, and push data.
     */
    public static class TransferText {
        public String from_d_id;
        public String from_u_nickname;
        public String from_pub_key;
        public String to_d_id;
        public String g_id;
        public String title;
        public String message;
        public String g_name;
        public long g_num;
        public String from_hash_p_num;
        public boolean security = false;
        /**
         * opt is an int code that defaults to 0, which is also Option.DEFAULT.
         */
        public int opt = 0;
        public String u_agent;
        public String push_token;
    }

    public static class MusicBroadcast {
        public String title;
        public String url;
        public String img;
    }

    public static class MusicBroadcastList {
        /**
         * Not initialised, so it is null unless the JSON supplies it, unlike the client and group
         * lists above.
         */
        public ArrayList<MusicBroadcast> list;
    }

    public static class BlockClientResult {
        public boolean result;
        public String msg;
        public boolean block;
        public String blocked_d_id;
    }

    public static class BlockClient {
        /**
         * One class carries both directions through the block flag, and BlockClientResult echoes
         * block and the affected device id.
         */
        public boolean block;
        public String d_id; //device 아이디
        public String block_d_id; //차단할 device 아이디

        public BlockClient(boolean block, String d_id, String block_d_id) {
            this.block = block;
            this.d_id = d_id;
            this.block_d_id = block_d_id;
        }
    }

    /**
     * RequestAuthenticateResult returns a req_code, and ConfirmAuthenticate has a field of the
     * same name that ties the confirmation to that request.
     */
    public static class RequestAuthenticate {
        public String d_id;
        public String email;

        public RequestAuthenticate(String d_id, String email) {
            this.d_id = d_id;
            this.email = email;
        }

        public static class RequestAuthenticateResult {
            public boolean result;
            public String auth_code;
            public String req_code;

            /**
             * The argument order is result, req_code, auth_code, while the fields declare
             * auth_code first. Both are Strings, so swapped arguments still compile.
             */
            public RequestAuthenticateResult(boolean result, String req_code, String auth_code) {
                this.result = result;
                this.req_code = req_code;
                this.auth_code = auth_code;
            }
        }
    }

    public static class ConfirmAuthenticate {
        public String d_id;
        public String otp_code;
        public String req_code;

        /**
         * The parameter order is d_id, req_code, otp_code, which is not the field declaration
         * order.
         */
        public ConfirmAuthenticate(String d_id, String req_code, String otp_code) {
            this.d_id = d_id;
            this.req_code = req_code;
            this.otp_code = otp_code;
        }

        public static class ConfirmAuthenticateResult {
            public boolean result;

            public ConfirmAuthenticateResult(boolean result) {
                this.result = result;
            }
        }
    }

    public static class DeleteMessage {
        /**
         * A message is identified by group, talk_id and the two device ids, and f_id names a file.
         */
        public String g_id;
        public String talk_id;
        public String from_d_id;
        public String to_d_id;
        public String f_id;

        public static class DeleteMessageResult {
            public boolean result;
            public String msg;
        }
    }

    public static class ReceiveCheck {
        /**
         * Refers to one message by talk_id between two devices. The nested result reports the
         * outcome and a text.
         */
        public String talk_id;
        public String from_d_id;
        public String to_d_id;

        public static class ReceiveCheckResult {
            public boolean result;
            public String msg;
        }
    }

    /**
     * Login is a non-static inner class, so creating one with new needs an enclosing ChatMessage
     * instance.
     */
    public class Login {
        public String u_id; //사용자 아이디,
        public String u_pw; //사용자 비밀번호,
        public String u_agent; // Android or ios
        public String u_pn; //단말   전화번호
        public String d_id; //단말   아이디

        /**
         * The parameter order is u_agent, u_pn, u_id, u_pw, d_id, which differs from the field
         * order. All are Strings, so swapped arguments compile without error.
         */
        public Login(String u_agent, String u_pn, String u_id, String u_pw, String d_id) {
            this.u_agent = u_agent;
            this.u_pn = u_pn;
            this.u_id = u_id;
            this.u_pw = u_pw;
            this.d_id = d_id;
        }

    }

    public static class Setting {
        /**
         * These camera values, 0 and 1, differ from Option.SETTING_CAMERA_FRONT and
         * SETTING_CAMERA_BACK, which are 14 and 15. The two sets are not interchangeable.
         */
        public static final int SETTING_CAMERA_FACE_FRONT = 0;
        public static final int SETTING_CAMERA_FACE_BACK = 1;
        public int opt;
        public int value;

        public Setting(int opt, int value) {
            this.opt = opt;
            this.value = value;
        }
    }

    public static class Alert {
        public int opt;
        public String msg;

        public Alert(int opt, String msg) {
            this.opt = opt;
            this.msg = msg;
        }
    }

    public static class Join {
        public String d_id;
        public String u_id; //사용자 아이디,

        public String u_nickname; //사용자 닉네임
        public String u_address; //사용자 주소
        public String u_age; ///사용자 나이 : yyyymmdd
        public String u_sex; // 사용자 성별 : m, f
        public String u_agent; ///사용자 운영체제 : Android or iOS
        public String u_pn;//사용자 휴대전화

        /**
         * The constructor takes u_age and u_sex before u_address, and u_agent before u_pn, which
         * is not the field order. All are Strings, so a swap compiles silently.
         */
        public Join(String d_id, String u_id, String u_nickname, String u_age, String u_sex, String u_address, String u_agent, String u_pn) {
            this.d_id = d_id;
            this.u_id = u_id;
            this.u_nickname = u_nickname;
            this.u_age = u_age;
            this.u_sex = u_sex;
            this.u_address = u_address;
            this.u_pn = u_pn;
            this.u_agent = u_agent;
        }
    }

    public static class UpdateProfileResult {
        /**
         * Result codes 1 to 4 have the same values as JoinResult's codes and Option's JOIN_ codes.
         */
        public static final int UPDATE_DEVICE_NOT_REGISTER = 1;//단말아이디가 디비에 등록되어있지 않음
        public static final int UPDATE_USER_EXIST = 2;//사용자 아이디가 등록되어있음...
        public static final int UPDATE_SUCCESS = 3;//사용자 아이디가 등록 업데이트 성공
        public static final int UPDATE_FAIL = 4;//사용자 아이디가 등록 업데이트 실패
        public int result;
        public String msg;

        public UpdateProfileResult(int result, String msg) {
            this.result = result;
            this.msg = msg;
        }
    }

    public static class UpdateProfile {
        public String d_id;
        public String u_id; //사용자 아이디,

        public String u_pw; //사용자 비밀번호,
        public String u_nickname; //사용자 닉네임
        public String u_address; //사용자 주소
        public String u_age; ///사용자 나이 : yyyymmdd
        public String u_sex; // 사용자 성별 : m, f
        public String u_agent; ///사용자 운영체제 : Android or iOS
        public String u_pn;//사용자 휴대전화

        public String u_b64_img; //사용자 이미지 base64 형식의 문자열
        public String u_b64_thum_img; //사용자 이미지 base64 형식의 문자열

        /**
         * Same ordering as Join, with u_pw after u_id and the two Base64 image strings last.
         */
        public UpdateProfile(String d_id, String u_id, String u_pw,
                             String u_nickname, String u_age, String u_sex,
                             String u_address, String u_agent, String u_pn,
                             String u_b64_img, String u_b64_thum_img) {
            this.d_id = d_id;
            this.u_id = u_id;

            this.u_pw = u_pw;
            this.u_nickname = u_nickname;
            this.u_age = u_age;
            this.u_sex = u_sex;
            this.u_address = u_address;
            this.u_pn = u_pn;
            this.u_agent = u_agent;
            this.u_b64_img = u_b64_img;
            this.u_b64_thum_img = u_b64_thum_img;
        }
    }

    public static class DeviceLoginResult {
        public boolean result;
        public String msg;
        public String u_agent;
        public String push_token;

        /**
         * Echoes the device's agent and push token next to the outcome.
         */
        public DeviceLoginResult(boolean result, String msg, String u_agent, String push_token) {
            this.result = result;
            this.msg = msg;
            this.u_agent = u_agent;
            this.push_token = push_token;
        }
    }

    /**
     * DeviceLogin is a non-static inner class, so creating one with new needs an enclosing
     * ChatMessage instance.
     */
    public class DeviceLogin {
        public String c_hash;
        public String c_product_type;
        public String c_sign;
        public int c_version;
        public String c_version_name;
        public String d_id;
        public String u_pn;

        /**
         * Sets only d_id and u_pn. The c_ fields stay null, and c_version stays 0, until they are
         * assigned.
         */
        public DeviceLogin(String d_id, String u_pn) {
            this.d_id = d_id;
            this.u_pn = u_pn;
        }
    }

    public static class DLRequest {
        /**
         * The single input field. The nested result has an outcome flag and a text.
         */
        public String req_sentence;

        public static class DLRequestResult {
            public boolean result;
            public String msg;
        }
    }

    public static class DeleteDownloadFile {
        public String from_d_id;
        public String f_id;
        public String g_id;

        public DeleteDownloadFile(String from_d_id, String f_id, String g_id){
            this.from_d_id = from_d_id;
            this.f_id = f_id;
            this.g_id = g_id;
        }

        /**
         * Not static, so new DeleteDownloadFileResult() needs an enclosing DeleteDownloadFile
         * instance.
         */
        public class DeleteDownloadFileResult{
            public boolean result;
        }
    }


    /**
     * Message details as one record. send_date is kept as a String, not a date type.
     */
    public static class SignMessage {
        public String m_id;
        public String from_d_id;
        public String from_nickname;
        public String from_phone_number;
        public String message;
        public String to_nickname;
        public String send_date;
    }

    /**
     * Three String parts of a signed and enveloped message: signature, envelope key and message.
     */
    public static class SignAndEnvelopeData {
        public String enc_signature;
        public String envelope_key;
        public String enc_message;
    }

    public static class GetSecuritySignedMessage {
        public String d_id;
        public String m_id;
        /**
         * Defaults to false when the key is absent.
         */
        public boolean is_saved = false;

        public static class GetSecuritySignedMessageResult {
            /**
             * The reply carries the signed and enveloped data as one String, not as a
             * SignAndEnvelopeData object.
             */
            public String signAndEnvelopeMessage;
        }
    }

    public static class GetUser{
        public String g_id;
    }

    /**
     * Member record used in the client lists and as the base of LoginResult. status and u_status
     * are separate int fields.
     */
    public static class ChatUser {
        public String u_nickname;
        public String d_id; //device 아이디
        public String u_id;
        public String u_img;
        public int status;
        public String u_agent;
        public String u_pn;
        public int u_status;
        public String pub_key;
        public String u_sex;
        public String u_age;
        public String push_token;
        public String rsa_pub_key;
        public String u_address;
    }

    public static class LoginResult extends ChatUser {
        public ArrayList<String> clientsBlockMe;
        /**
         * secure and s_id are private, but Gson still serialises them by reflection. secure has
         * getSecure and setSecure, while s_id has no accessor.
         */
        private boolean secure = false;
        private String s_id;
        public boolean result;
        public String msg;

        /**
         * Fills the inherited ChatUser fields and fixes u_status at 1. The overload below takes
         * u_status as an argument instead.
         */
        public LoginResult(String s_id, boolean result, String msg, String u_id, String u_nickname, String u_age,
                           String u_sex, String u_address, String u_agent, String u_pn, String u_img, String d_id, String reserved,
                           int status) {
            this.s_id = s_id;
            this.result = result;
            this.msg = msg;
            this.u_id = u_id;
            this.u_nickname = u_nickname;
            this.u_age = u_age;
            this.u_sex = u_sex;
            this.u_address = u_address;
            this.u_pn = u_pn;
            this.u_img = u_img;
            this.u_agent = u_agent;
            this.d_id = d_id;
            this.status = status;
            u_status = 1;
        }

        public LoginResult(String s_id, boolean result, String msg, String u_id, String u_nickname, String u_age,
                           String u_sex, String u_address, String u_agent, String u_pn, String u_img, String d_id, String reserved,
                           int status, int u_status) {
            this.s_id = s_id;
            this.result = result;
            this.msg = msg;
            this.u_id = u_id;
            this.u_nickname = u_nickname;
            this.u_age = u_age;
            this.u_sex = u_sex;
            this.u_address = u_address;
            this.u_pn = u_pn;
            this.u_img = u_img;
            this.u_agent = u_agent;
            this.d_id = d_id;
            this.status = status;
            this.u_status = u_status;
        }

        public boolean getSecure() {
            return secure;
        }

        public void setSecure(boolean secure) {
            this.secure = secure;
        }
    }

    public static class GetClientInfo {
        public static int GET_USER_PROFILE_IMAGE = 1;
        public static int GET_USER_THUMBNAIL_IMAGE = 0;
        public static int NO_USER_IMAGE = -1;
        public String field;
        public int opt;
        public String value;
    }

    public static class JoinResult {
        /**
         * Codes 1 to 4, with the same values as Option's JOIN_ codes and UpdateProfileResult's
         * codes.
         */
        public static final int JOIN_DEVICE_NOT_REGISTER = 1;
        public static final int JOIN_USER_EXIST = 2;
        public static final int JOIN_SUCCESS = 3;
        public static final int JOIN_FAIL = 4;
        public int result;
        public String msg;

        public JoinResult(int result, String msg) {
            this.result = result;
            this.msg = msg;
        }
    }

    public static class Option {
        /**
         * Int codes 0 to 21 with no gaps. Several classes here carry an int opt field that can
         * hold such a code.
         */
        public static final int DEFAULT = 0;
        public static final int JOIN_DEVICE_NOT_REGISTER = 1;
        public static final int JOIN_USER_EXIST = 2;
        public static final int JOIN_SUCCESS = 3;
        public static final int JOIN_FAIL = 4;
        public static final int CHAT_REQ_FILE_BINARY = 5;
        public static final int REQUEST_VIDEO_CHAT = 6;
        public static final int CANCEL_VIDEO_CHAT = 7;
        public static final int ACCEPT_VIDEO_CHAT = 8;
        public static final int REJECT_VIDEO_CHAT = 9;
        public static final int STOP_VIDEO_CHAT = 10;

        public static final int ERROR_DISCONNECT = 11;
        public static final int ERROR_MESSAGE_MAX_SIZE = 12;
        public static final int ERROR_SEND_PUSH_MESSAGE = 13;

        public static final int SETTING_CAMERA_FRONT = 14;
        public static final int SETTING_CAMERA_BACK = 15;

        public static final int CHAT_RECEIVED_ATTACHMENT = 16;
        /**
         * Values above 16 continue the same sequence, so a new code takes the next free number,
         * 22.
         */
        public static final int BLOCKED_BY_CLIENT = 17;//나를 차단한사용자에게 메시지 보낼때
        public static final int SECURITY_SIGN_MESSAGE = 18;

        public static final int IDLE_TIME_OUT = 19;//기기 대기시간 초과일때

        public static final int MESSAGE_SEND_OK = 20;
        public static final int ON_THE_VIDEO_CHAT = 21;//동영상 채팅 진행중
    }

}
