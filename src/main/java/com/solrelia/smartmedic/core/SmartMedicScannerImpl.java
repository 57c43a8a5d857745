/*
 * Wraps a native scanning library and an antivirus engine behind the SmartMedicScanner interface
 * and reports every outcome through an OnScanListener. Native scans run asynchronously: the
 * callback set up in the constructor receives start, per-file and end events, forwards native
 * verdicts, and when a native verdict is empty and useAntivirus is set, scans the package's APK
 * with the engine instead. A separate Java path scores installed packages by their requested
 * permissions, using values looked up through AppDao, and can be paused through lock. The ready
 * flag, scanTarget, the cached package-to-APK map and the lazily created antivirusSdk are shared
 * by these paths. initialize(), initEngine() or initSdk() must create the engine before any engine
 * verdict can be produced.
 */
package com.solrelia.smartmedic.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bitdefender.antimalware.BDAVSDK;
import com.bitdefender.antimalware.BDAVScanner;
import com.bitdefender.antimalware.a;
import com.bitdefender.antimalware.g;
import com.dalleria.mvaccine.crypto.C;
import com.dalleria.mvaccine.crypto.Y;
import com.dalleria.mvaccine.crypto.e;
import com.solrelia.smartmedic.OnScanListener;
import com.solrelia.smartmedic.SmartMedicScanner;
import com.solrelia.smartmedic.VLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SmartMedicScannerImpl implements SmartMedicScanner {
  // Number of scan thread slots
  public static final int MAX_THREADS = 100;
  /**
   * Receives progress, file results, scores, update outcomes and finish events; set through
   * setListener and null-checked before most callbacks.
   */
  OnScanListener listener;
  // Set by initialize(): file end events are additionally checked with the antivirus engine
  boolean useAntivirus = false;
  // Package name -> APK source path
  Map packageSourceMap;

  /**
   * Written on each CB_FILE_START event and read by the next CB_FILE_END event, so the native
   * start/end pairing decides which package a verdict is attributed to.
   */
  String currentPackage;

  // 1: system apps are not passed to the antivirus engine
  int scanMode = 0;

  /**
   * Native bridge; every native scan result reaches this class through the callback passed to it
   * in the constructor.
   */
  SmartMedicJni jni;
  /**
   * Monitor for pausing: scanInstalledPackages waits on it while paused, and setPaused(false)
   * calls notifyAll on it.
   */
  Object lock = new Object();
  Context context;
  int scanIndex;
  AppDao appDao;
  /**
   * Returned by isInitialized(); pauseScan, stopScan and resumeScan return at once while it is
   * false. Written only through setReady.
   */
  boolean initialized;
  /**
   * Scan entry points set it to the literal marker and reset it to null when they finish; CB_END,
   * pauseScan, stopScan and resumeScan branch on it.
   */
  String scanTarget;
  /**
   * Read by the scanInstalledPackages loop condition, which ends early once it is true.
   */
  boolean stopped;

  long lastScanTime;

  /**
   * Chooses both the native call made by updateSignatures and the package source used by
   * listPackagesToScan; set by setScanScope.
   */
  String scanScope = "";

  /**
   * Written under lock by setPaused so a waiting scan loop sees the change when woken.
   */
  boolean paused = false;
  /**
   * Parsed from the CB_START payload and reported as the total through onProgress.
   */
  int totalItems;

  /**
   * Cached manager; lookupPackageVerdict recreates it if it is null.
   */
  PackageManager packageManager;

  /**
   * When false, initialize and initEngine create no engine, and the verdict lookups return the
   * native result without an engine fallback.
   */
  boolean enabled;

  final int resultSlots=2;
  /**
   * Two-element buffer passed as the data argument of jni.update by startScan and runUpdate.
   */
  String resultBuffer[]=new String[resultSlots];

  int resultCode = 0;
  int scanStep = 1;

  public SmartMedicScannerImpl(Context context) {
    if (Constants.debug) {
      Log.d("", C.anyValidIdentifierName(""));
    }

    this.context = context;
    this.initialized = false;
    this.paused = false;
    this.stopped = false;
    this.appDao = new AppDao();
    this.enabled = true;

    // Cache the source path of every installed package.
    this.packageSourceMap = new HashMap();
    PackageManager pm = this.context.getApplicationContext().getPackageManager();
    this.packageManager = this.context.getApplicationContext().getPackageManager();
    // The cache is built once here; any exception is swallowed and leaves the map partly or fully
    // empty, and packages installed later are absent from it.
    try {
      List<ApplicationInfo> packages = pm.getInstalledApplications(0);
      for (ApplicationInfo app : packages) {
        this.packageSourceMap.put(app.packageName, app.sourceDir);
      }
    } catch (Exception ex) {
      // nothing.
    }


    // Every asynchronous native scan event arrives here; onStatus events are ignored.
    this.jni = new SmartMedicJni(this.context.getApplicationContext(), new SmartMedicJni.Callback() {

      @Override
      public void onStatus(int arg0, String arg1) {
      }

      @Override
      public void onEvent(int arg0, final String arg1) {
          // A null payload skips all per-file handling, but a CB_END event is still handled below.
          if(arg1 != null) {
              if (arg0 == SmartMedicJni.CB_START) {
                  // CB_START carries the item count as decimal text; a non-numeric payload throws
                  // NumberFormatException out of the callback.
                  totalItems = Integer.parseInt(arg1);

                  if (listener != null) {
                      listener.onProgress("", totalItems);
                  }
              } else if (arg0 == SmartMedicJni.CB_FILE_START) {
                  currentPackage = arg1;
              } else if (arg0 == SmartMedicJni.CB_FILE_END) {
                  // A non-empty payload is the native verdict and goes to the listener unchanged;
                  // only an empty payload leads to the engine fallback.
                  if (arg1.length() <= 0) {
                      String wifiverdict = "";
                      if (useAntivirus) {
                          // Packages absent from the cached map produce no onFileResult call in
                          // this branch.
                          String filePath = (String) packageSourceMap.get(currentPackage);
                          if (filePath != null) {
                              // The engine is created on first need; if creation fails
                              // antivirusSdk stays null, wifiverdict keeps its empty start value
                              // and the package is reported with an empty result.
                              if (antivirusSdk == null)
                                  initEngine();

                              if (Constants.debug) {
                                  Log.d("", e.anyValidIdentifierName("") + antivirusSdk);
                              }

                              if (antivirusSdk != null) {
                                  try {
                                      // In scan mode 1 a system package gets a null verdict, which
                                      // is reported as empty; if the package can no longer be
                                      // found, bdpinfo is null and the verdict stays empty.
                                      if (scanMode == 1) {
                                          PackageManager bdpm = context.getApplicationContext().getPackageManager();

                                          PackageInfo bdpinfo = null;
                                          try {
                                              bdpinfo = bdpm.getPackageInfo(currentPackage, 0);
                                          } catch (PackageManager.NameNotFoundException ex) {
                                              ex.printStackTrace();
                                          }

                                          if (bdpinfo != null) {
                                              if ((bdpinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                                  wifiverdict = null;
                                              } else {
                                                  if (Constants.debug) {
                                                      Log.d("", Y.anyValidIdentifierName("") + filePath);
                                                  }
                                                  // The engine's a(path) call returns the verdict for
                                                  // the APK at that path; null or empty means nothing
                                                  // was reported.
                                                  wifiverdict = antivirusSdk.a(filePath);
                                                  if (Constants.debug) {
                                                      Log.d("", e.anyValidIdentifierName("") + wifiverdict);
                                                  }
                                              }
                                          }
                                      } else {
                                          if (Constants.debug) {
                                              Log.d("", Y.anyValidIdentifierName("") + filePath);
                                          }

                                          wifiverdict = antivirusSdk.a(filePath);
                                          if (Constants.debug) {
                                              Log.d("", e.anyValidIdentifierName("") + wifiverdict);
                                          }

                                      }
                                  } catch (a ex) {
                                      if (Constants.debug) {
                                          ex.printStackTrace();
                                      }
                                  }
                              }

                              // Null and empty verdicts are reported as an empty result; any other
                              // verdict is prefixed with the string from Y before being reported.
                              if (wifiverdict == null || wifiverdict == "") {

                                  listener.onFileResult(currentPackage, "");

                              } else {

                                  listener.onFileResult(currentPackage, Y.anyValidIdentifierName("") + wifiverdict);

                              }
                          }
                      } else {
                          // With the engine fallback off, the empty native result is forwarded as
                          // it is.
                          listener.onFileResult(currentPackage, wifiverdict);
                      }
                  } else if (listener != null) {
                      listener.onFileResult(currentPackage, arg1);
                  }

              } // end - else if (arg0 == SmartMedicJni.CB_FILE_END) {
          }
          // Handled outside the payload check, so the end of a scan is reported even when the
          // payload is null.
          if (arg0 == SmartMedicJni.CB_END) {
              // wait until every scan thread is idle
              while (!allThreadsIdle()) {
                  try {
                      Thread.sleep(100);
                      if (Constants.debug) {
                          Log.d("", e.anyValidIdentifierName(""));
                      }
                  } catch (InterruptedException ex) {
                      ex.printStackTrace();
                  }
              }

              // The default result is replaced by the native library's last database log only when
              // the scan target matches the marker, and in that case the ready flag is also
              // cleared.
              String result = Util.emptyResult();


              if ("".equals(scanTarget)) {
                  result = jni.lastDbLog();
                  setReady(false);
              }

              // After this, the scanTarget branches in pauseScan, stopScan and resumeScan no
              // longer match, so those calls change nothing until a new scan starts.
              setScanTarget(null);

              // inform about the end of the scan
              if (listener != null) {
                  listener.onFinished(result);
              }
              return;
          }
      }
    });

  } // end - public SmartMedicScannerImpl(Context context) {

  /**
   * Sums a score over requested permissions that start with the prefix from C and counts each
   * permission's category. For example, three matching permissions scored 5, 10 and 2, one in each
   * category, give 17 + 30 = 47. Throws NameNotFoundException for an unknown package.
   */
  private float getPermissionRiskScore(String packageName) throws PackageManager.NameNotFoundException {
    PackageManager pm = context.getPackageManager();
    PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
    String[] permissions = packageInfo.requestedPermissions;

    int dangCount = 0;
    int normCount = 0;
    int sigCount = 0;

    float tempScore = 0;
    if (permissions != null) {
      for (int j = 0; j < permissions.length; j++) {
        if ( permissions[j].startsWith (C.anyValidIdentifierName("")) ) {
          // The text after the last separator is the lookup key; if the separator is absent,
          // lastIndexOf gives -1 and the whole string is used.
          String code = permissions[j].substring(permissions[j].lastIndexOf(C.anyValidIdentifierName("")) + 1);
          Map<String, String> contents = appDao.queryFirst(context, code);
          if (contents != null) {
            String temp = contents.get(C.anyValidIdentifierName(""));
            // Float.parseFloat throws on a null or non-numeric score; callers catch this as a
            // generic Exception.
            tempScore += Float.parseFloat(contents.get(C.anyValidIdentifierName("")));

            if ("".equals(temp))
              dangCount++;
            else if (C.anyValidIdentifierName("").equals(temp))
              normCount++;
            else if (C.anyValidIdentifierName("").equals(temp))
              sigCount++;
          }
        }
      }
    }

    // The application is more dangerous if it asks for a combination of permissions like these three
    if (dangCount > 0 && normCount > 0 && sigCount > 0)
      tempScore += 30;

    return tempScore;
  }

  // Hands the scan to the first idle scan thread, waiting while all of them are busy.
  private void dispatchScan(String packageName, BDAVScanner scanner, String path, int scanType) {

    // Busy-waits: it checks all slots from index 0, starts work on the first slot whose status is
    // 0, and otherwise sleeps 100 ms and checks all slots again, so lower slots are preferred.
    while (true) {
      int i=0;
      while ( i<MAX_THREADS )
        if ( scanThreads[i].getStatus() == 0 ) {
          scanThreads[i].start(packageName, scanner, path, scanType, listener);
          if (Constants.debug) {
            Log.d("", C.anyValidIdentifierName("") + i + C.anyValidIdentifierName("") + path);
          }
          return;
        }
        else
          ++i; // look within the next thread slot

      // in case there are no free threads sleep 100 ms.
      try {
        // An interrupt is only printed and the loop keeps waiting; it does not abort the dispatch.
        Thread.sleep(100);
      } catch ( InterruptedException ex ) {
        ex.printStackTrace();
      }
    }

  } // end - private void dispatchScan(String packageName, BDAVScanner scanner, String path, int scanType) {

  // Gets a scanner from the engine and dispatches the scan.
  private void submitScan ( String packageName, String path, int scanType ) {
    // Each call asks the engine for a new scanner through c(); an engine exception is printed and
    // that scan is not dispatched.
    try {
      BDAVScanner scanner = antivirusSdk.c();
      dispatchScan(packageName, scanner, path, scanType);
    } catch ( a se ) {
      se.printStackTrace();
    }

  } // end - private void submitScan ( String packageName, String path, int scanType ) {


  /**
   * Runs the fixed query and collects one column of every row as a string; on any exception the
   * rows read so far are returned, and the cursor and database are released in finally in every
   * case.
   */
  List getDatabasePackages() {
    List array = new ArrayList();
    Cursor cursor = null;
    SQLiteDatabase db = null;
    try {
      String sql = C.anyValidIdentifierName("");
      db = DatabaseManager.getDatabase(context);
      cursor = db.rawQuery(sql, null);
      while (cursor.moveToNext()) {
        String quarantine_id = cursor.getString(cursor.getColumnIndex(C.anyValidIdentifierName("")));
        array.add(quarantine_id);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      DatabaseManager.releaseCursor(cursor);
      DatabaseManager.releaseDatabase(db);
    }
    return array;
  }

  /**
   * Null slots count as idle, so if no scan thread was ever created this returns true at once.
   */
  boolean allThreadsIdle() {
    for ( int i=0 ; i<MAX_THREADS ; ++i )
      if ( scanThreads[i]!=null && scanThreads[i].getStatus() != 0 )
        return false;
    return true;
  }


  BDScanThread scanThreads[] = new BDScanThread[MAX_THREADS];


  /**
   * Engine creation failures are only logged; useAntivirus is set anyway, so the file-end handler
   * retries initEngine lazily. The method then marks the scanner ready and starts a native scan
   * through updateSignatures.
   */
  @Override
  public void initialize() {
    if (!enabled)
      return;

    // Otherwise, look for the antivirus engine files and initialize the scanner with them.
    String path = context.getApplicationContext().getFilesDir().getPath() + C.anyValidIdentifierName("");
    new File(path);

    String cachePath = context.getApplicationContext().getCacheDir().getAbsolutePath();
    try {
      // Create the instance of the antivirus manager.
      antivirusSdk = Util.createSdk(path, cachePath);
    } catch (UnsatisfiedLinkError error) {
      if (Constants.debug)
        error.printStackTrace();
    } catch (a exception) {
      if (Constants.debug)
        exception.printStackTrace();
    }

    useAntivirus = true;

    setReady(true);
    setScanTarget("");
    updateSignatures();
  }

  /**
   * Sets paused and, when the scan target matches the marker, also disables the native callbacks;
   * nothing changes when the scanner is not ready.
   */
  @Override
  public void pauseScan() {
    if (!this.isInitialized()) {
      return;
    }

    if ("".equals(this.scanTarget)) {
      this.setPaused(true);
      this.jni.disableCallbacks();

    } else if ("".equals(this.scanTarget))
      this.setPaused(true);

  }

  @Override
  public void setScanScope(String target) {
    this.scanScope = target;

  }

  @Override
  public String queryVerdict(String packageName) {
    return this.getPackageVerdict(packageName);
  }

  /**
   * notifyAll is called only on resume and while holding lock, which wakes a scanInstalledPackages
   * loop blocked in lock.wait().
   */
  void setPaused(boolean paused) {
    synchronized (lock) {
      this.paused = paused;

      if (!this.paused)
        try {
          this.lock.notifyAll();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
    }
  }

  /**
   * performUpdate returns the raw native update result; any non-null result makes this return
   * before scanning, so the scan runs only when the update returns null.
   */
  @Override
  public void startScan(boolean useRemoteCheck) {
    String result = performUpdate(useRemoteCheck, resultBuffer);

    if (result != null) {
      return;
    }
    // Marks the scanner ready, starts the native scan, runs the Java permission scoring, then
    // clears the target and the ready flag.
    this.setReady(true);
    this.setScanTarget("");
    this.updateSignatures();
    this.setScanTarget("");

    this.scanInstalledPackages();

    this.setScanTarget(null);

    this.setReady(false);
  }

  @Override
  public boolean isPaused() {
    return this.paused;
  }

  /**
   * Returns before scoring when refreshDatabase reports true; otherwise it runs the permission
   * scoring between the ready and target updates.
   */
  @Override
  public void startQuickScan() {
    boolean result = this.isUpdateAvailable();

    if (result)
      return;

    this.setReady(true);
    this.setScanTarget("");
    this.setScanTarget("");

    this.scanInstalledPackages();

    this.setScanTarget(null);

    this.setReady(false);
  }

  // scores the permissions of every package to scan
  void scanInstalledPackages() {
    List array = this.listPackagesToScan();

    if (this.listener != null) {
      this.listener.onProgress("", array.size());
    }

    for (int i = 0; i < array.size() && !this.stopped; ++i) {
      synchronized (this.lock) {
        // Checked once before each package; while paused the loop blocks on lock until
        // setPaused(false) wakes it.
        if (this.paused)
          try {
            this.lock.wait();
          } catch ( InterruptedException ie1 ) {
            ie1.printStackTrace ();
          }
      }

      String package_name = (String) array.get(i);

      try {
        float score = this.getPermissionRiskScore(package_name);

        if(this.listener != null) {
          this.listener.onScore(package_name , score);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }


    if (this.listener != null) {
      this.listener.onFinished("");
    }
  }


  /**
   * When the target matches the marker, cancels the native scan and then clears the ready and
   * paused flags; clearing paused also wakes a paused scoring loop. For any other target it
   * returns without changing state.
   */
  @Override
  public void stopScan() {
    if (!this.isInitialized()) {
      return;
    }

    if ("".equals(this.scanTarget)) {
      this.jni.cancel(); // tell the library to stop
    } else if (!"".equals(this.scanTarget)) {
      return;
    }

    this.setReady(false);
    this.setPaused(false);
  }

  /**
   * Starts a native scan whose results arrive through the constructor's callback; scanScope
   * chooses between startCheck and scanAll(false, true).
   */
  void updateSignatures() {
    if ("".equals(this.scanScope)) {
      this.jni.startCheck();
    } else {
      this.jni.scanAll(false, true);
    }

  }

  /**
   * Asks the native library first and maps the result that matches the literal from C to empty.
   * When the engine is enabled and the native result is empty, the package's APK is scanned by the
   * engine. In scan mode 1, system packages return the native result without an engine scan. An
   * unknown package returns the native result.
   */
  String lookupPackageVerdict(String packageName) {
    String result = this.jni.checkFile(packageName);
    VLog.onLog(C.anyValidIdentifierName(""), new StringBuilder(String.valueOf(packageName)).append(C.anyValidIdentifierName("")).append(result).toString());

    if (result.equals(C.anyValidIdentifierName("")))
      return "";

    if (!this.enabled)
      return result;

    // In scan mode 1 system apps are not passed to the antivirus engine.
    if ( scanMode == 1 ) {
      try {
        if ( packageManager == null ) {
          PackageManager pm = context.getApplicationContext().getPackageManager();
          packageManager = pm;
        }

        PackageInfo pinfo = packageManager.getPackageInfo(packageName, 0);

        if ((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
          VLog.onLog(C.anyValidIdentifierName(""), new StringBuilder(String.valueOf(packageName)).append(C.anyValidIdentifierName("")).toString());
          return result;
        }
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }

    if (result.equals("")) {
      this.loadPackageSources();
      String filePath = (String) this.packageSourceMap.get(packageName);

      // Packages missing from the cached map, such as ones installed after construction, are
      // resolved through PackageManager.
      if (filePath == null) {
        try {
          PackageManager pm = this.context.getPackageManager();
          PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
          filePath = pinfo.applicationInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException ex) {
          ex.printStackTrace();
          return result;
        }
      }

      if (Constants.debug) {
        Log.d("", C.anyValidIdentifierName("") + filePath);
      }

      // An existing engine instance is reused; initEngine runs only when none exists yet.
      boolean init = this.antivirusSdk==null ? this.initEngine(): true;

      if (init && this.antivirusSdk != null) {
        try {
          result = this.antivirusSdk.a(filePath);
        } catch (a ex) {
          ex.printStackTrace();
        }

        if (result != null && result != "")
          VLog.onLog("", result);
      }

    }
    // Null results from the engine are normalized to an empty string.
    if ( result == null )
      result = "";
    return result;

  } // end - String lookupPackageVerdict(String packageName) {


  /**
   * Returns true without creating an engine when disabled, so callers still check antivirusSdk for
   * null. Each successful call replaces antivirusSdk with a new instance from Util.createSdk.
   */
  @Override
  public boolean initEngine() {
    if (!this.enabled)
      return true;

    String path = context.getApplicationContext().getFilesDir().getPath() + C.anyValidIdentifierName("");
    new File(path);

    String cachePath = context.getApplicationContext().getCacheDir().getAbsolutePath();
    try {
      // Create the instance of the antivirus manager.
      antivirusSdk = Util.createSdk(path, cachePath);
      return true;
    } catch (UnsatisfiedLinkError error) {
      error.printStackTrace();
      return false;
    } catch (a exception) {
      exception.printStackTrace();
      return false;
    }
  }

  @Override
  public OnScanListener getListener() {
    return this.listener;
  }

  /**
   * Follows the same pattern as lookupPackageVerdict, but the native check uses the name and
   * content pair, snapshotContent is what the engine scans, there is no system-package check and
   * engine exceptions are ignored.
   */
  public String getVerdict(String snapshotName, String snapshotContent) {
    String result = this.jni.checkPath(snapshotName, snapshotContent);
    VLog.onLog(C.anyValidIdentifierName(""), C.anyValidIdentifierName("") + result);

    if (result.equals(C.anyValidIdentifierName("")))
      return "";

    if (!this.enabled)
      return result;

    if (result.equals("")) {

      if (Constants.debug) {
        Log.d("", C.anyValidIdentifierName("") + snapshotContent);
      }
      boolean init = this.antivirusSdk==null ? this.initEngine(): true;

      if (init) {
        if (this.antivirusSdk != null) {
          try {
            result = this.antivirusSdk.a(snapshotContent);
          } catch (a exception) {}

          if (result != null && result != "")
            VLog.onLog("", result);
        }
      }

      if (result == null)
        result = "";
    }
    return result;
  }


  /**
   * The result is parsed as an integer; a positive value leads to up to three retries 500 ms
   * apart, returning as soon as one gives 0. For example, results 2, 1, 0 return "0" after two
   * retries. A null or non-numeric result throws NumberFormatException.
   */
  @Override
  public String updateEngine(boolean useRemoteCheck, String data[]) {
    String result = performUpdate(useRemoteCheck, data);

    if (Integer.parseInt(result) > 0) {
      for (int i = 0; i < 3; i++) {

        try {
          Thread.sleep(500);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
        result = performUpdate(useRemoteCheck, data);
        if (Integer.parseInt(result) == 0)
          return result;
      }
      return result;
    }

    return result;
  }

  public void setScanMode(int scanMode) {
    this.scanMode = scanMode;
  }

  g engine;
  int statusCode=0;
  /**
   * Null until initialize, initEngine or initSdk creates it; shared by the callback and every
   * verdict method.
   */
  BDAVSDK antivirusSdk = null;

  @Override
  public void setListener(OnScanListener listener) {
    this.listener = listener;
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  void setReady(boolean ready) {
    this.initialized = ready;
  }

  /**
   * Reports progress 1, runs the native update with the data buffer, reports an update whenever
   * the result differs from the literal from C, then sends onFinished with an empty result.
   * Returns the raw native result.
   */
  String performUpdate(boolean useRemoteCheck, String data[]) {
    if (this.listener != null) {
      this.listener.onProgress("", 1);
    }

    String result = this.jni.update(this.context, useRemoteCheck, data);
    boolean updated = !C.anyValidIdentifierName("").equals(result);

    if (this.listener != null) {
      this.listener.onUpdate(updated);
      this.listener.onFinished("");
    }

    return result;
  }

  /**
   * Same reporting pattern as performUpdate, but uses jni.checkRoot and returns the boolean it
   * passed to onUpdate.
   */
  boolean refreshDatabase() {
    if (this.listener != null) {
      this.listener.onProgress("", 1);
    }

    String result = this.jni.checkRoot();
    boolean healthy = !C.anyValidIdentifierName("").equals(result);

    if (this.listener != null) {
      this.listener.onUpdate(healthy);
      this.listener.onFinished("");
    }

    return healthy;
  }

  // Installed (or running) packages that are not already listed in the database
  List listPackagesToScan() {
    List scanTargets = new ArrayList();
    List array =  new ArrayList();
    array=getDatabasePackages();
    PackageManager pm = this.context.getPackageManager();
    List<PackageInfo> packInfos = pm.getInstalledPackages(0);
    // Installed-packages mode: every installed package is considered in the order PackageManager
    // returns them.
    if ("".equals(this.scanScope)) {
      for (int i = 0; i < packInfos.size(); i++) {

        PackageInfo packageInfo = packInfos.get(i);
        String sourceDir = packageInfo.applicationInfo.sourceDir;
        if(sourceDir.startsWith(C.anyValidIdentifierName(""))) {
          continue;
        }

        boolean exist=false;
        for(int j = 0; j < array.size(); j++){

          String a=packageInfo.packageName;
          String b=(String) array.get(j);

          if(a.equals(b))   {
            exist=true;
            break;
          }

        }

        if(exist==false)
          scanTargets.add(packageInfo.packageName); //如果有的话就不要了

      } //end for (int i = 0; i < packInfos.size(); i++) {

    } else if("".equals(this.scanScope)) { // running apps
      // Running-apps mode: the map removes duplicate package names shared by several processes.
      ActivityManager activityManager = (ActivityManager) this.context.getSystemService(C.anyValidIdentifierName(""));
      List<ActivityManager.RunningAppProcessInfo> info = activityManager.getRunningAppProcesses();
      Map tmpPackage = new HashMap();

      for(int i=0; i<info.size();i++) {
        String pkgListString[] = info.get(i).pkgList;

        if(pkgListString != null) {
          for (int j = 0; j < pkgListString.length; j++) {
            tmpPackage.put(pkgListString[j], pkgListString[j]);
          }
        }
      }

      Iterator<String> iterator = tmpPackage.keySet().iterator();
      int k;
      while(iterator.hasNext()) {
        String key = iterator.next();
        try {
          PackageInfo packageInfo = pm.getPackageInfo(key, 0);

          String sourceDir = packageInfo.applicationInfo.sourceDir;
          if(sourceDir.startsWith(C.anyValidIdentifierName("")))
            continue;

          // skip packages listed in the database
          boolean exist=false;
          for(k = 0; k < array.size(); k++){

            String a=packageInfo.packageName;
            String b=(String) array.get(k);


            if(a.equals(b)){
              exist=true;
              break;
            }
          }
          //如果在DB中沒有的话，就是要檢查的package
          if(exist==false)
            scanTargets.add(key);

        } catch(Exception ex) {
        }
      }
    }

    return scanTargets;
  } // end - List listPackagesToScan() {

  /**
   * The constructor already fills the map, so this rebuilds it only if it is null.
   */
  void loadPackageSources() {
    if(this.packageSourceMap == null) {
      this.packageSourceMap = new HashMap();
      VLog.onLog(C.anyValidIdentifierName(""), new StringBuilder(C.anyValidIdentifierName("")).append(packageSourceMap).toString());
      VLog.onLog(C.anyValidIdentifierName(""), new StringBuilder(C.anyValidIdentifierName("")).append(context).toString());
      PackageManager pm = this.context.getApplicationContext().getPackageManager();
      VLog.onLog(C.anyValidIdentifierName(""), new StringBuilder(C.anyValidIdentifierName("")).append(pm).toString());

      try {
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for(ApplicationInfo app : packages) {
          this.packageSourceMap.put(app.packageName, app.sourceDir);
        }
      } catch (Exception ex) {
        // nothing.
      }
    }
  }

  void setScanTarget(String scan_target) {
    this.scanTarget = scan_target;
  }

  /**
   * Creates the engine directly instead of through Util.createSdk, reusing any existing instance,
   * and returns false when its a() call throws.
   */
  @Override
  public boolean initSdk() {
    if ( antivirusSdk==null ) {
      antivirusSdk = new BDAVSDK();
    }

    try {
      antivirusSdk.a();

    } catch ( a se ) {
      se.printStackTrace ();
      return false;
    }

    return true;
  }

  @Override
  public String lookupVerdict(String packageName) {
    return this.lookupPackageVerdict(packageName);
  }


  /**
   * Unlike lookupPackageVerdict, this has no system-package check and no PackageManager fallback,
   * so packages missing from the cache return the native result. It calls initEngine each time a
   * path is found, which replaces the engine instance.
   */
  String getPackageVerdict(String packageName) {

    String result = this.jni.checkFile(packageName);
    VLog.onLog(C.anyValidIdentifierName(""), new StringBuilder(C.anyValidIdentifierName("")).append(result).toString());
    if (result.equals(C.anyValidIdentifierName("")))
    {
      return "";
    }

    if (!this.enabled)
      return result;


    if (result.equals("")) {
      this.loadPackageSources();
      String filePath = (String) this.packageSourceMap.get(packageName);

      if (Constants.debug) {
        Log.d("", C.anyValidIdentifierName("") + filePath);
      }

      boolean init = filePath!=null ? this.initEngine():false;

      if (init && this.antivirusSdk != null) {
        try {
          result = this.antivirusSdk.a(filePath);
        } catch (a exception) {}

        if (result != null && result != "")
          VLog.onLog("", result);
      }
    }
    if ( result == null )
      result = "";
    return result;
  }

  @Override
  public boolean isInitialized() {
    return this.initialized;
  }

  // Scores the permissions of the installed packages.
  @Override
  public void runFullScanCycle() {
    this.setReady(true);
    this.setScanTarget("");
    this.scanInstalledPackages();
    this.setScanTarget(null); // No longer scanning
    this.setReady(false);
  }

  /**
   * The argument is ignored; it always returns false after scoring.
   */
  @Override
  public boolean startInstalledScan(String driverType) {
    scanInstalledPackages();
    return false;
  }


  /**
   * Same retry rule as updateEngine, but always uses the shared resultBuffer.
   */
  @Override
  public String runUpdate(boolean useRemoteCheck) {

    String result = performUpdate(useRemoteCheck , resultBuffer);

    if (Integer.parseInt(result) > 0) {
      for (int i = 0; i < 3; i++) {

        try {
          Thread.sleep(500);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
        result = performUpdate(useRemoteCheck , resultBuffer);
        if (Integer.parseInt(result) == 0)
          return result;
      }
      return result;
    }
    return result;
  }

  @Override
  public boolean isUpdateAvailable() {
    return this.refreshDatabase();
  }

  /**
   * Acts only when the scanner is ready and paused; with a matching target it clears paused and
   * calls jni.suspend(true).
   */
  @Override
  public void resumeScan() {
    if (!this.isInitialized())
      return;

    if (!this.isPaused())
      return;

    if ("".equals(this.scanTarget)) {

      this.setPaused(false);
      this.jni.suspend(true);
    } else if ("".equals(this.scanTarget)) {
      this.setPaused(false);
    }
  }

  /**
   * Scores one package; any failure is printed and no onScore is sent.
   */
  void reportPackageRisk(String packageName) {
    try {
      float score = this.getPermissionRiskScore(packageName);

      if(this.listener != null) {
        this.listener.onScore(packageName, score);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Turns off the engine fallback for file-end events, marks the scanner ready and starts a native
   * scan without creating an engine.
   */
  @Override
  public void resetScan() {
    useAntivirus = false;
    setReady(true);
    setScanTarget("");
    updateSignatures();
  }

}
