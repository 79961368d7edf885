/*
 * Static helpers that convert between a long and its 8-byte big-endian form, copy bytes into a
 * ByteBuffer, and gzip-compress or gzip-decompress whole byte arrays in memory; both gzip methods
 * report an IOException by returning an empty array.
 */
package com.jalnono.android.app.jin.talk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ByteCompressor {
    /**
     * Fills the array from the last index backwards, taking the low 8 bits each round, so the most
     * significant byte comes first: 0x0102 gives 0,0,0,0,0,0,1,2, and -1 gives eight 0xFF bytes
     * because the shift keeps the sign.
     */
    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) (255 & value);
            value >>= 8;
        }
        return bytes;
    }

    /**
     * Reads exactly the first eight bytes, most significant first; the mask turns each signed byte
     * back into 0..255 before it is ORed in.
     */
    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (bytes[i] & 255);
        }
        return value;
    }

    /**
     * After the copy, flip and then clear leave position 0 and limit equal to size, so the caller
     * can read all size bytes; data must hold at least size bytes.
     */
    public static ByteBuffer toByteBuffer(int size, byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.put(data, 0, size);
        buffer.flip();
        buffer.clear();
        return buffer;
    }

    public static byte[] gzipCompress(byte[] data) {
        GZIPOutputStream gzipStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream(data.length);
            gzipStream = new GZIPOutputStream(outputStream);
            gzipStream.write(data);
            // Closing the gzip stream writes the remaining deflated data and the gzip trailer, so
            // the output bytes are complete only after this call.
            gzipStream.close();
            return outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        } finally {
            try {
                gzipStream.close();
                outputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Inflates in 4096-byte chunks until read returns -1; input that is not valid gzip ends in the
     * catch and yields an empty array.
     */
    public static byte[] gzipDecompress(byte[] data) {
        GZIPInputStream gzipStream = null;
        ByteArrayOutputStream outputStream = null;
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(data);
            outputStream = new ByteArrayOutputStream();
            gzipStream = new GZIPInputStream(inputStream);
            byte[] buffer = new byte[4096];
            while (true) {
                int read = gzipStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        } finally {
            try {
                gzipStream.close();
                outputStream.close();
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
