/*
 * Answers package and permission queries through the wrapped Context's PackageManager, mostly by
 * direct delegation. Two methods carry logic. a() tests whether the current Binder caller is an
 * instant app. a(int, String) tests whether a uid owns a package, using AppOpsManager when n.e()
 * is true and otherwise scanning the packages listed for the uid.
 */
package com.google.android.gms.common.b;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.google.android.gms.common.util.n;

public class b
{
    private final Context context;

    public b(final Context context) {
        this.context = context;
    }

    public int a(final String permission) {
        // The permission is checked for the Binder caller, or for this process when no IPC call is
        // in progress, as checkCallingOrSelfPermission does.
        return this.context.checkCallingOrSelfPermission(permission);
    }

    public ApplicationInfo a(final String packageName, final int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    // The flags and userId arguments are ignored; 64 requests the package signatures
    public final PackageInfo a(final String packageName, final int flags, final int userId) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, 64);
    }

    public boolean a() {
        // A call from this app's own uid is answered by a.a(context) alone. A foreign caller gives
        // false unless n.i() holds, and a uid with no package name also gives false.
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return a.a(this.context);
        }
        if (!n.i()) {
            return false;
        }
        final String nameForUid = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
        return nameForUid != null && this.context.getPackageManager().isInstantApp(nameForUid);
    }

    @TargetApi(19)
    public final boolean a(final int uid, final String packageName) {
        if (n.e()) {
            try {
                ((AppOpsManager)this.context.getSystemService("appops")).checkPackage(uid, packageName);
                return true;
            }
            catch (SecurityException ex) {
                return false;
            }
        }
        final String[] packagesForUid = this.context.getPackageManager().getPackagesForUid(uid);
        // A null package name or a null package list for the uid gives false. Otherwise the first
        // exact match among the uid's packages gives true.
        if (packageName != null && packagesForUid != null) {
            for (int i = 0; i < packagesForUid.length; ++i) {
                if (packageName.equals(packagesForUid[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    public final String[] a(final int uid) {
        return this.context.getPackageManager().getPackagesForUid(uid);
    }

    public PackageInfo b(final String packageName, final int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    public CharSequence b(final String packageName) throws PackageManager.NameNotFoundException {
        // The label lookup uses flags 0 and throws NameNotFoundException when the package is not
        // installed.
        return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
    }
}
