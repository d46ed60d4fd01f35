// Stand-in for the analytics SDK's agent, which no registry serves: it keeps what it is given and
// sends nothing anywhere.
package com.tendcloud.tenddata;

import android.content.Context;

public final class TCAgent {
    public static boolean LOG_ON = true;
    public static Context context;
    public static String appId;
    public static String channel;
    public static boolean reportUncaughtExceptions;

    /**
     * This stub only stores the arguments; the real TalkingData agent starts its analytics session
     * here.
     */
    public static void init(Context context, String appId, String channel) {
        TCAgent.context = context;
        TCAgent.appId = appId;
        TCAgent.channel = channel;
    }

    public static void setReportUncaughtExceptions(boolean report) {
        reportUncaughtExceptions = report;
    }
}
