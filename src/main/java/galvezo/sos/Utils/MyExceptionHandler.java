/*
 * Restarts the app after a crash: building the handler makes it the process-wide default, and on
 * an uncaught exception it prints the trace, opens MainActivity afresh and kills its own process.
 */
package galvezo.sos.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import galvezo.sos.MainActivity;

/**
 * Installed for uncaught exceptions by BaseActivity: restarts the app at MainActivity in a new,
 * cleared task, then ends the crashed process.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;

    public MyExceptionHandler(Activity activity) {
        this.activity = activity;
        // Registering in the constructor means each new instance replaces whatever default handler
        // was set before.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        throwable.printStackTrace();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        Process.killProcess(Process.myPid());
    }
}
