/*
 * Checks that TalkConnection.parsePacket splits one binary packet into its JSON header and its
 * payload. The test builds the packet by hand as an 8-byte big-endian length, the JSON text, a
 * second 8-byte length and the payload bytes. It then reads the header fields and the payload
 * back.
 */
package com.jalnono.android.app.jin.talk.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import okio.ByteString;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A binary packet as sendPacketWithCallback lays it out: 8-byte big-endian lengths. */
@RunWith(RobolectricTestRunner.class)
public class PacketLayoutTest {

    @Test
    public void parsePacketReadsJsonAndPayload() throws Exception {
        byte[] json = "{\"cmd\":35,\"m_id\":\"m9\"}".getBytes("UTF-8");
        byte[] payload = {1, 2, 3, 4, 5};
        // For this JSON (22 bytes) and payload (5 bytes), the buffer holds 8 + 22 + 8 + 5 = 43
        // bytes; ByteBuffer writes each long big-endian by default.
        ByteBuffer packet = ByteBuffer.allocate(8 + json.length + 8 + payload.length);
        packet.putLong(json.length).put(json).putLong(payload.length).put(payload);

        // The callbacks are left empty because the test needs an instance only to call
        // parsePacket.
        TalkConnection connection = new TalkConnection(RuntimeEnvironment.getApplication()) {
            public void onBinaryMessage(ByteString byteString) {
            }

            public void onTextMessage(String string) {
            }

            public void onClosed(String reason) {
            }

            public void onFailure(String reason) {
            }

            public void onOpen(TalkConnection.ResponseCallback callback) {
            }
        };
        TalkConnection.ParsedPacket parsed = connection.parsePacket(packet.array());
        // The expected value must be 35L: assertEquals compares objects here, and a Long 35 does
        // not equal an Integer 35.
        assertEquals(35L, parsed.json.get("cmd"));
        assertEquals("m9", parsed.json.get("m_id"));
        assertArrayEquals(payload, parsed.payload);
    }
}
