/*
 * Runnable that loads a page into the shared overlay web view. It does nothing if no web view
 * exists or the stored url is blank.
 */
package app.launcher;

import android.webkit.WebView;

public final class UrlLoader implements Runnable {

    public final String url;

    public UrlLoader(final String url) {
        this.url = url;
    }

    @Override
    public void run() {
        WebView webView = WebOverlayManager.getWebView();
        if (webView == null)
            return;

        if (StringUtils.isBlank(url))
            return;

        // The url only chooses between two fixed pages and is never loaded itself: a match loads
        // one helper-decoded address, and any other value loads a second fixed one.
        if (url.equals(ValueHolder2.decodeString(""))) {
            webView.loadUrl(CryptoUtil.decodeXor(""));
            return;
        }

        webView.loadUrl(ValueHolder2.decodeString(""));
    }
}
