package com.jalnono.android.app.jin.talk.util;

import com.jalnono.android.app.jin.jni.SecurityHandler;

import java.util.Locale;

/**
 * Phone numbers (digits only, and their hash as it travels on the wire) and readable file sizes.
 */
public class FileSizeFormatter {

    /** Keeps only the digits: "+82 10-1234-5678" gives "821012345678". */
    public static String format(String phoneNumber) {
        // Throws on null.
        return phoneNumber.replaceAll("[^0-9]", "");
    }

    /**
     * A number in international form, as the login's u_pn takes it: the dial code (code), then the
     * digits without the trunk 0; a number written with "+" (or with no code known) keeps its own.
     */
    public static String international(String code, String phoneNumber) {
        if (code == null || phoneNumber.trim().startsWith("+")) {
            return format(phoneNumber);
        }
        // "+82" with "010-1234-5678" gives "82" + "1012345678" = "821012345678".
        return format(code) + format(phoneNumber).replaceFirst("^0+", "");
    }

    /** The phone hash sent as from_hash_p_num and looked up as u_pn: the hash of the digits. */
    public static String hash(String phoneNumber) {
        // Hashing the digits makes "+82 10-1234-5678" and "821012345678" give the same hash.
        return SecurityHandler.generateHash(format(phoneNumber));
    }

    /** 512 gives "512 B", 1536 gives "1.5 KB", 1258291 gives "1.2 MB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double size = bytes;
        int unit = -1;
        // unit starts at -1, so the first division selects K. The cap at 5 (E) is never passed by
        // a long. 1048575 shows as "1024.0 KB" through rounding.
        while (size >= 1024 && unit < 5) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %cB", size, "KMGTPE".charAt(unit));
    }
}
