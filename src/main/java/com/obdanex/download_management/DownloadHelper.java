package com.obdanex.download_management;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * The header checks and stream copies behind a ranged download.
 */
public class DownloadHelper {

    /**
     * True when an If-None-Match or If-Match header, a comma list or *, names the given ETag.
     */
    public static boolean matches(String matchHeader, String toMatch) {
        for (String value : matchHeader.split(",")) {
            value = value.trim();
            if (value.equals(toMatch) || value.equals("*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The number in that part of the text, or -1 where the part is empty.
     */
    public static long sublong(String value, int beginIndex, int endIndex) {
        String substring = value.substring(beginIndex, endIndex);
        return (substring.length() > 0) ? Long.parseLong(substring) : -1;
    }

    /**
     * True when an Accept or Accept-Encoding header takes the value. Parameters after ';' are
     * ignored, and type/* and * / * match any subtype and any type.
     */
    public static boolean accepts(String acceptHeader, String toAccept) {
        String anySubtype = toAccept.replaceAll("/.*$", "/*");
        for (String value : acceptHeader.split(",")) {
            value = value.split(";")[0].trim();
            if (value.equals(toAccept) || value.equals(anySubtype) || value.equals("*/*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies length bytes of the file, from start on, to the output.
     */
    public static void copy(RandomAccessFile input, OutputStream output, long start, long length) throws IOException {
        byte[] buffer = new byte[10240];
        input.seek(start);
        while (length > 0) {
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (read == -1) {
                break;
            }
            output.write(buffer, 0, read);
            length -= read;
        }
    }

    /**
     * Closes the resource, ignoring a failure to close.
     */
    public static void close(Closeable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (IOException ignore) {
            }
        }
    }

}
