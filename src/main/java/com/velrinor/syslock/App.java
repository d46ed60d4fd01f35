/*
 * Stores the Application in a static field so other code can reach a global Context, then starts
 * the analytics agent with its logging off and crash reporting on.
 */
package com.velrinor.syslock;

import android.app.Application;
import android.content.Context;

import com.tendcloud.tenddata.TCAgent;

public class App extends Application {
    public static Context appContext; //全局Context

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        TCAgent.LOG_ON = false;
        TCAgent.init(this, "YOUR_TALKINGDATA_APP_ID", "Google Play");
        TCAgent.setReportUncaughtExceptions(true);
    }
}
