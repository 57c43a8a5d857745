/*
 * An Activity subclass that declares no members of its own.
 */
package com.kr.meritzfire.util;

import android.app.Activity;

public class HttpAsync extends Activity {
}
