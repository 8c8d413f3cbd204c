/*
 * Stores an inclusive byte span inside a resource whose full size is total.
 */
package com.obdanex.download_management;

public class ByteRange {

    public long start = 0;
    public long end = 0;
    public long length = 0;
    public long total = 0;

    public ByteRange(long start, long end, long total) {
        this.start = start;
        this.end = end;
        // Both ends count, so start 0 and end 99 give 100.
        this.length = end - start + 1;
        this.total = total;
    }

}
