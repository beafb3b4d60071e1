/*
 * Builds a log record from a Statistics snapshot, choosing the fields by the version number passed
 * in. Each higher version writes the fields of the lower ones plus more, from version 1 up to
 * version 5. All values are stored as strings, and the record time is the current wall-clock
 * second.
 */
package com.ixvoro.android.zview.manager.analysis;

import com.ixvoro.android.aliyun.sls.model.Log;
import com.ixvoro.android.zview.ZViewApp;

public final class Converts {
    /**
     * Any version other than 1 through 5 matches no case, so the returned Log has neither a time
     * nor any content, and no error is raised. The options argument is read only for version 5.
     */
    public static Log statisticsToLog(Statistics statistics, ZViewApp.Options options, int version) {
        Log log = new Log();
        switch (version) {
            case 5:
                // The time is seconds since the epoch: milliseconds are divided by 1000 and cast
                // to int, so 5,250 ms becomes 5.
                log.PutTime((int) (System.currentTimeMillis() / 1000L));
                log.PutContent("event", statistics.getEventName());
                log.PutContent("decoder", statistics.getDecoderId());
                // Numbers become strings by concatenation with an empty string, so a count of 7 is
                // stored as "7".
                log.PutContent("total", statistics.getTotalCount() + "");
                log.PutContent("decode", statistics.getDecodedCount() + "");
                log.PutContent("correct", statistics.getCorrectedCount() + "");
                log.PutContent("avgMillis", statistics.getAverageMillis() + "");
                log.PutContent("avgDecodedMillis", statistics.getAverageDecodedMillis() + "");
                // The stored version is the requested one, so versions 2 and 3 write the same
                // fields but stay distinguishable by this value.
                log.PutContent("version", version + "");
                log.PutContent("zview", "2.5.1-alpha1");
                // Only version 5 adds the host app's version from the options; version 4 stops
                // after the zview field.
                log.PutContent("app", options.appVersion);
                break;
            case 4:
                log.PutTime((int) (System.currentTimeMillis() / 1000L));
                log.PutContent("event", statistics.getEventName());
                log.PutContent("decoder", statistics.getDecoderId());
                log.PutContent("total", statistics.getTotalCount() + "");
                log.PutContent("decode", statistics.getDecodedCount() + "");
                log.PutContent("correct", statistics.getCorrectedCount() + "");
                log.PutContent("avgMillis", statistics.getAverageMillis() + "");
                log.PutContent("avgDecodedMillis", statistics.getAverageDecodedMillis() + "");
                log.PutContent("version", version + "");
                log.PutContent("zview", "2.5.1-alpha1");
                break;
            case 3:
            case 2:
                log.PutTime((int) (System.currentTimeMillis() / 1000L));
                log.PutContent("event", statistics.getEventName());
                log.PutContent("decoder", statistics.getDecoderId());
                log.PutContent("total", statistics.getTotalCount() + "");
                log.PutContent("decode", statistics.getDecodedCount() + "");
                log.PutContent("correct", statistics.getCorrectedCount() + "");
                log.PutContent("avgMillis", statistics.getAverageMillis() + "");
                log.PutContent("avgDecodedMillis", statistics.getAverageDecodedMillis() + "");
                log.PutContent("version", version + "");
                break;
            // Version 1 writes only the time, event, decoder and the three counts, with no
            // averages and no version field.
            case 1:
                log.PutTime((int) (System.currentTimeMillis() / 1000L));
                log.PutContent("event", statistics.getEventName());
                log.PutContent("decoder", statistics.getDecoderId());
                log.PutContent("total", statistics.getTotalCount() + "");
                log.PutContent("decode", statistics.getDecodedCount() + "");
                log.PutContent("correct", statistics.getCorrectedCount() + "");
                break;
        }
        return log;
    }
}
