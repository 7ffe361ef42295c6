/*
 * Pairs bytes transferred with total bytes, and getPercent turns them into a whole percent capped
 * at 100, e.g. 250 of 1000 gives 25.
 */
package com.quaviro.sled.http.file;

public class ProgressInfo {
    public long transferred;
    public long total;

    public ProgressInfo() {

    }

    public ProgressInfo(long transferred, long total) {
        this.transferred = transferred;
        this.total = total;
    }

    public int getPercent() {
        // A zero total returns 0 instead of dividing by zero.
        if(total == 0) {
            return 0;
        } else {
            int percent = (int)(transferred*100/total);
            if(percent > 100) {
                percent = 100;
            }
            return percent;
        }
    }
}
