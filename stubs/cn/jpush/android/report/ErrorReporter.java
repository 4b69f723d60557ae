/*
 * Stand-in: the push service's statistics server can't be had here, so each error
 * report is written to the log (tag "ErrorReporter") instead of being sent.
 */
package cn.jpush.android.report;

import android.content.Context;

import cn.jpush.android.helper.Logger;

public class ErrorReporter {

    public static void report(Context context, String where, String messageId) {
        Logger.w("ErrorReporter", "report error in: " + where + ", messageId: " + messageId);
    }
}
