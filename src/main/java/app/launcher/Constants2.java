/*
 * Holds app-wide constant values. The debug flag, version code and empty string are compile-time
 * constants, while the other three strings are computed once by helper calls when the class is
 * first initialized.
 */
package app.launcher;

import com.pririra.launcher.LauncherLinker;
import com.pririra.launcher.jsg.JSCallFun;

public final class Constants2 {
    public static final boolean DEBUG_ENABLED = false;
    public static final int VERSION_CODE = 1;
    public static final String SERVER_URL = LauncherLinker.decodeString("");
    public static final String USER_AGENT = JSCallFun.decodeString("");
    public static final String EMPTY = "";
    public static final String DEFAULT_PATH = LauncherLinker.decodeString("");
}
