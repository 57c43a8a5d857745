/*
 * Reports whether one fixed link app package is installed by asking the PackageManager for its
 * package info. A missing Context is raised as a checked exception rather than failing with a null
 * pointer.
 */
package kr.or.alvivik.fido.common.linkapp;

import android.content.Context;
import android.content.pm.PackageManager;

import kr.or.alvivik.fido.common.FidoComponent;
import kr.or.alvivik.fido.common.error.ex.ContextMissingException;

public class LinkAppChecker extends FidoComponent {
    private final Context context;
    private final String uafClientPackage = "com.sec.android.fido.uaf.client";
    private final String authFrameworkPackage = "com.samsung.android.authfw";
    private final String crucialClientPackage = "com.crucialsoft.fido.client";

    public LinkAppChecker(Context context) {
        this.context = context;
    }

    public boolean isLnkAppInstalled() throws ContextMissingException {
        if(context == null) {
            throw new ContextMissingException("Context is null");
        }
        try {

            // Only the lookup matters; an absent package throws NameNotFoundException, which
            // becomes false.
            context.getPackageManager().getPackageInfo("org.kftc.fido.lnk.lnk_app", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

    }
}
