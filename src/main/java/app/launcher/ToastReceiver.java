/*
 * Broadcast receiver that shows a short toast for either of two intent actions, each with its own
 * message, and ignores all other actions.
 */
package app.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.pririra.launcher.jsg.JSCallFun;

public class ToastReceiver extends BroadcastReceiver {
    public final DownloadTask task;

    public ToastReceiver(final DownloadTask downloadTask) {
        this.task = downloadTask;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (action.equals(ValueHolder2.decodeString(""))) {
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(context, JSCallFun.decodeString(""), 0).show();
            // The early return means at most one toast is shown, even if both helper values match
            // the action.
            return;
        }
        if (action.equals(ValueHolder2.decodeString(""))) {
            Toast.makeText(context, JSCallFun.decodeString(""), 0).show();
        }
    }
}
