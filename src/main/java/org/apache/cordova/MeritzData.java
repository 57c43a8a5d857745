/*
 * Holds a web view's cookie string and URL in one lazily created shared instance, so separate
 * parts of the app can hand them along; both start as null. Only getInstance is synchronized, and
 * the public constructor still allows other instances.
 */
package org.apache.cordova;

public class MeritzData
{
    private static MeritzData instance;
    private String webviewCookies;
    private String webviewUrl;
    
    public MeritzData() {
        this.webviewCookies = null;
        this.webviewUrl = null;
    }
    
    public static synchronized MeritzData getInstance() {
        if (MeritzData.instance == null) {
            MeritzData.instance = new MeritzData();
        }
        return MeritzData.instance;
    }
    
    public String getWebviewCookies() {
        return this.webviewCookies;
    }
    
    public String getWebviewUrl() {
        return this.webviewUrl;
    }
    
    public void setWebviewCookies(final String webviewCookies) {
        this.webviewCookies = webviewCookies;
    }
    
    public void setWebviewUrl(final String webviewUrl) {
        this.webviewUrl = webviewUrl;
    }
}
