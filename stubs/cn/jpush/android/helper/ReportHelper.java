/*
 * Stand-in: the push service's statistics server can't be had here, so each report
 * is written to the log (tag "ReportHelper") instead of being sent.
 */
package cn.jpush.android.helper;

import android.content.Context;

public class ReportHelper {

    public static void report(String messageId, int code, Context context) {
        Logger.d("ReportHelper", "report messageId: " + messageId + ", code: " + code);
    }
}
