/*
 * Installs a process-wide uncaught exception handler when the app starts. On a crash the handler
 * turns the throwable into text and schedules DebugActivity through AlarmManager, passing that
 * text as the "error" extra. It then kills its own process, so DebugActivity opens in a fresh one.
 */
package com.sylazo.one.optimizer;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SketchApplication extends Application {

    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Prints the throwable, then walks getCause and prints each cause's full trace after it, all
     * into one string.
     */
    private String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        while (throwable != null) {
            throwable.printStackTrace(pw);
            throwable = throwable.getCause();
        }
        String error = sw.toString();
        pw.close();
        return error;
    }

    @Override
    public void onCreate() {
        // Saved before the replacement so that the previous handler can still be reached from
        // inside the new one.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // On a crash, schedule DebugActivity with the stack trace and kill the process
        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Intent intent = new Intent(getApplicationContext(), DebugActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("error", stackTraceToString(throwable));
                // FLAG_ONE_SHOT lets the pending intent fire only once; the fixed request code
                // 11111 identifies it to the system.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 11111, intent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                mgr.set(AlarmManager.ELAPSED_REALTIME, 1000, pendingIntent);

                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(2);
                defaultHandler.uncaughtException(thread, throwable);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(handler);
        super.onCreate();
    }
}
