/*
 * Dialog button handler that starts a DownloadTask for the web view's pending download URL. It
 * passes the URL together with a file name taken from the URL's last path segment, and does
 * nothing when no URL is set.
 */
package app.launcher;

import android.content.DialogInterface;

import com.pririra.launcher.view.LauncherWebView;

import java.io.File;

public class DownloadClickListener implements DialogInterface.OnClickListener {
    public final LauncherWebView webView;

    public DownloadClickListener(LauncherWebView launcherWebView) {
        this.webView = launcherWebView;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (LauncherWebView.getDownloadUrl(this.webView) == null) {
            return;
        }
        // File.getName keeps only the text after the last slash, so a/b/c.pdf gives c.pdf.
        new DownloadTask(this.webView).execute(LauncherWebView.getDownloadUrl(this.webView), new File(LauncherWebView.getDownloadUrl(this.webView)).getName());
    }
}
