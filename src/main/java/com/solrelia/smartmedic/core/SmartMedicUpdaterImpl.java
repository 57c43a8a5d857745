/*
 * Compares remote update metadata with locally saved metadata, unpacks update archives found on
 * disk, and then starts the scan engine from the working directory. UpdateDao fetches remote
 * metadata into remoteInfo and compares it with localInfo; localInfo is loaded at construction and
 * written back through Util.saveInfo after each install step. runUpdate calls prepareUpdate,
 * installUpdate and initScanner in that order. The first two read remoteInfo, so
 * isUpdateAvailable, needsUpdate or init must have filled it first. Outcomes that stop an update
 * go as numbered messages to a main-thread handler that shows toasts, and progress goes to a
 * static handler shared by every instance.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.bitdefender.antimalware.BDAVSDK;
import com.bitdefender.antimalware.c;
import com.bitdefender.antimalware.e;
import com.bitdefender.antimalware.g;
import com.bitdefender.antimalware.h;
import com.dalleria.mvaccine.crypto.C;
import com.dalleria.mvaccine.crypto.a;
import com.solrelia.smartmedic.CompressionUtil;
import com.solrelia.smartmedic.NetworkNotAvailableException;
import com.solrelia.smartmedic.SmartMedic;
import com.solrelia.smartmedic.SmartMedicUpdater;
import com.solrelia.smartmedic.VLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * Serves both as the SmartMedicUpdater implementation and as the h-typed object that initScanner
 * passes to scanEngine.
 */
public final class SmartMedicUpdaterImpl implements h, SmartMedicUpdater {

	private static final String blankPrefix="";
	private static final String blankSuffix="";


	private static final String             blankTag                ="";
	/**
	 * Static, so the one handler set through setProgressHandler receives progress from every
	 * instance and from the static reportProgress; while it is null, progress is dropped.
	 */
	static               Handler            progressHandler;

	ConfigDao          configDao;

    Context           context;
	UpdateDao         updateDao;
	BDAVSDK           scanSession;
	int               retryCount      =0;
	/**
	 * localInfo is read at construction and must be non-null before any getter or install step
	 * runs. remoteInfo stays null until loadRemoteInfo gets a result, and the getters dereference
	 * it without a check.
	 */
	Map               localInfo       =null, remoteInfo =null;
	g                 scanEngine;
	AutoConnections   autoConnections;
	/**
	 * updatesEnabled starts true in the constructor; when it is false, initScanner returns false
	 * immediately.
	 */
	boolean           autoScanFlag, updatesEnabled, scanStarted;
	String            lastVersion;
	String            workDir;

	SmartMedicUpdater.OnUpdateListener updateListener;
	/**
	 * Static, so setUpdateVersion and setStatus on any instance change the prefix to which every
	 * later initScanner call appends the CPU suffix.
	 */
	private static    String           updateVersion;


	Map                     cachedInfo     =null;


	/**
	 * Created only when the constructor runs on the main looper; otherwise it stays null and every
	 * numbered status message is skipped.
	 */
	UpdateHandler           messageHandler =null;


	/**
	 * Opens configDao first, then runs loadProperties so license and site values are settled
	 * before they are logged. A failure from configDao.open is printed and construction continues.
	 */
	public SmartMedicUpdaterImpl(Context ctx) {

		this.context=ctx;
		configDao=new ConfigDao();
		try {
			configDao.open(ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// updateVersion is static, so a value set through an earlier instance survives; it is
		// reset to empty only while still null.
		if (updateVersion==null) updateVersion="";
		loadProperties(ctx);
		VLog.log("", C.anyValidIdentifierName("")+Constants.license_key);
		VLog.log("", a.anyValidIdentifierName("")+Constants.site_id);

        updateDao=new UpdateDao();
        autoConnections=new AutoConnections(ctx);
            updatesEnabled=true;
        if(Constants.debug) Log.d("", C.anyValidIdentifierName(""));

        // localInfo is loaded eagerly; if loadLocal throws, the exception is printed and localInfo
        // stays as it was.
        loadLocalInfo();
        // The toasts in UpdateHandler need a Handler bound to the main looper, so it is built only
        // when the constructor runs on that thread.
        if (Looper.myLooper()==Looper.getMainLooper()) {
            messageHandler=new UpdateHandler();
        }
    }

    private void loadLocalInfo() {
        if(Constants.debug) Log.d("", a.anyValidIdentifierName(""));
        try {
            localInfo=updateDao.loadLocal(context);
            if(Constants.debug) Log.d("", C.anyValidIdentifierName("")+ localInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces remoteInfo with whatever fetchUpdate returns, including null. An exception is
     * printed and leaves the previous remoteInfo in place.
     */
    private void loadRemoteInfo() {
        if(Constants.debug) Log.d("", a.anyValidIdentifierName(""));
        try {
            remoteInfo=updateDao.fetchUpdate(context);
            if (remoteInfo==null) return;
            if(Constants.debug) Log.d("", C.anyValidIdentifierName("")+ remoteInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Computes a whole percentage with long arithmetic so that cur*100 cannot overflow int; cur=25
	 * and total=200 give 2500/200 = 12. A total of zero throws ArithmeticException. The
	 * percentage, cur and total travel in a Bundle set as msg.obj.
	 */
	public static void reportProgress(String logo, int cur, int total) {
		int progress=(int)((cur*100l)/total);
		Message msg=new Message();
		Bundle b=new Bundle();
		b.putInt(a.anyValidIdentifierName(""), progress);
		b.putInt(C.anyValidIdentifierName(""), cur);
		b.putInt(a.anyValidIdentifierName(""), total);
		msg.obj=b;
		// Without a handler, the progress is logged and discarded.
		if (progressHandler!=null) {
			progressHandler.sendMessage(msg);
		} else {
			VLog.log("", C.anyValidIdentifierName(""));
		}

	}

    @Override
    public String getLocalVersion() {
        if (Constants.debug) {
            Log.d("", a.anyValidIdentifierName(""));
            localInfo = updateDao.loadLocal(context);
            if (Constants.debug)
                Log.d("", C.anyValidIdentifierName("") + (String) localInfo.get(a.anyValidIdentifierName("")));
        }
        return (String) localInfo.get(C.anyValidIdentifierName(""));
    }

    @Override
    public boolean installUpdate() throws NetworkNotAvailableException {
        if(Constants.debug) Log.d("", C.anyValidIdentifierName(""));
        String arch="";
        // arch stays empty unless Build.CPU_ABI contains the given string; in that case a suffix
        // is added to the archive and extracted-file names.
        if (Build.CPU_ABI.contains(a.anyValidIdentifierName(""))) arch=C.anyValidIdentifierName("");
		String path = context.getFilesDir().getAbsolutePath()+"";

		String localPath = (String) localInfo.get(a.anyValidIdentifierName(""));
		String remotePath = (String) remoteInfo.get(C.anyValidIdentifierName(""));
		String remoteKeeper = (String) remoteInfo.get(a.anyValidIdentifierName(""));
		String maxVersion = (String) remoteInfo.get(C.anyValidIdentifierName(""));
		String minVersion = (String) remoteInfo.get(a.anyValidIdentifierName(""));
		if(Constants.debug) Log.d("",C.anyValidIdentifierName("") + localPath);
		if(Constants.debug) Log.d("",a.anyValidIdentifierName("") + remotePath);
		if(Constants.debug) Log.d("",C.anyValidIdentifierName("") + remoteKeeper);
		if(Constants.debug) Log.d("",a.anyValidIdentifierName("") +maxVersion);
		if(Constants.debug) Log.d("",C.anyValidIdentifierName("") +minVersion);
		if(Constants.debug) Log.d("",a.anyValidIdentifierName("") +Util.getVersion());
		// A remote key that differs from Constants.license_key stops the update with message 9.
		if (!remoteKeeper.equals(Constants.license_key)) {
			// license key does not match
            if(messageHandler!=null) messageHandler.sendEmptyMessage(9);
            return true;
		}

		// Installation proceeds only when maxVersion <= app version <= minVersion, as parsed by
		// Integer.parseInt. With Util.getVersion() = 5, maxVersion 6 gives 6 > 5 and message 7,
		// and minVersion 4 gives 4 < 5 and message 8. Max 5 with min 5 passes both gates.
		if (Integer.parseInt(maxVersion)>Integer.parseInt(Util.getVersion())) {
			// need to update the application
            if(messageHandler!=null) messageHandler.sendEmptyMessage(7);
            return true;
        }
		if (Integer.parseInt(minVersion)<Integer.parseInt(Util.getVersion())) {
            if(messageHandler!=null) messageHandler.sendEmptyMessage(8);
            return true;
        }
		// findFile gets an architecture-specific name and a fallback name; a null result stops the
		// step with message 11.
		File targetFile=Util.findFile(context, Constants.workPath, remotePath+C.anyValidIdentifierName("")+arch
						+a.anyValidIdentifierName(""), remotePath+C.anyValidIdentifierName(""));
		if (targetFile==null) {
            if(messageHandler!=null) messageHandler.sendEmptyMessage(11);
            return true;
        }
		CompressionUtil util=new CompressionUtil();
		if (Constants.debug)
			Log.d("", a.anyValidIdentifierName("")+targetFile.getAbsolutePath());
		final File oldFile=new File(targetFile.getAbsolutePath());
		// A failed decompress is only printed, and the archive is still deleted on the next line.
		try {
			util.decompress(targetFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		targetFile.delete();
		File toExtract=new File(path+C.anyValidIdentifierName("")+arch+a.anyValidIdentifierName(""));
		if (Constants.debug)
			Log.d("", C.anyValidIdentifierName("")+toExtract.getAbsolutePath());
		try {
				// The timestamp is saved before the rename, so it stays recorded even when a later
				// step in this block throws.
				configDao.save(context, a.anyValidIdentifierName(""), Util.getTimestamp());
				if (Constants.debug) Log.d("", C.anyValidIdentifierName("")+getLocalVersion());
				File targetExt=new File(path+a.anyValidIdentifierName("")+remotePath+C.anyValidIdentifierName(""));
                if (Constants.debug) {
                    Log.d("", a.anyValidIdentifierName("")+toExtract.getAbsolutePath());
                    Log.d("", C.anyValidIdentifierName("")+targetExt.getAbsolutePath());
                    Log.d("", a.anyValidIdentifierName("")+toExtract.getAbsolutePath());
                    Log.d("", C.anyValidIdentifierName("")+targetExt.getAbsolutePath());
                }
				// The boolean from renameTo is not checked, and the metadata below is written
				// either way.
				toExtract.renameTo(targetExt);
				// localInfo is changed in place before Util.saveInfo persists it, and
				// getLocalVersion on the following line reads from this same map.
				localInfo.put(a.anyValidIdentifierName(""), remotePath);
				localInfo.put(C.anyValidIdentifierName(""), maxVersion);
				localInfo.put(a.anyValidIdentifierName(""), minVersion);
				Util.saveInfo(context, C.anyValidIdentifierName(""), localInfo);
				configDao.save(context, a.anyValidIdentifierName(""), getLocalVersion());
				if (Constants.debug) Log.d("", C.anyValidIdentifierName("")+targetExt.getAbsolutePath());
				// checkFile runs on the moved file's absolute path before the second archive is
				// looked up.
				SmartMedicJni.checkFile(targetExt.getAbsolutePath());
				// The second archive is looked up with a different pair of names and is optional:
				// when it is absent, this part is skipped without a message.
				targetFile=Util.findFile(context, Constants.workPath, remotePath+a.anyValidIdentifierName("")+arch
						+C.anyValidIdentifierName(""), remotePath+a.anyValidIdentifierName(""));
			if (targetFile!=null) {
				try {
					util.decompress(targetFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
				targetFile.delete();
			}

			// now delete the old version
			if (Constants.debug)
				Log.d("", C.anyValidIdentifierName("")+localPath);
			if (Constants.debug)
				Log.d("", a.anyValidIdentifierName("")+remotePath);
			File toDelete;
			// The old file's name is built from localPath, captured before localInfo was
			// overwritten, so it still names the previous entry.
			toDelete=new File(path+C.anyValidIdentifierName("")+localPath+a.anyValidIdentifierName(""));
			if (toDelete.exists()) {
				toDelete.delete();
			}
		} catch (NetworkNotAvailableException e) {
			e.printStackTrace();
			throw new NetworkNotAvailableException("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String getRemoteVersion() throws NetworkNotAvailableException {
        if (Constants.debug) {
            Log.d("", a.anyValidIdentifierName(""));
            init();
            Log.d("", C.anyValidIdentifierName("") + (String) remoteInfo.get(a.anyValidIdentifierName("")));
        }
        return (String) remoteInfo.get(C.anyValidIdentifierName(""));
    }

    @Override
    public void setUpdatesEnabled(boolean enabled) {
        this.updatesEnabled=enabled;
    }

    @Override
    public String getLocalHash() {
        if (Constants.debug) {
            Log.d("", C.anyValidIdentifierName(""));
            localInfo = updateDao.loadLocal(context);
            Log.d("", a.anyValidIdentifierName("") + localInfo.get(C.anyValidIdentifierName("")));
        }
        return (String) localInfo.get(a.anyValidIdentifierName(""));
    }

    @Override
    public boolean isUpdateAvailable() throws NetworkNotAvailableException {
        if(Constants.debug) Log.d("", a.anyValidIdentifierName(""));
        loadRemoteInfo();
        if(remoteInfo!=null) {
            if(remoteInfo.isEmpty() && Util.getStoredValue().equals(C.anyValidIdentifierName(""))){
            	if(messageHandler!=null) messageHandler.sendEmptyMessage(13);
                return true;
            }
            if(remoteInfo.isEmpty()) {
                if(messageHandler!=null) messageHandler.sendEmptyMessage(12);
                return true;
            }
            String remoteVersion;
            String localVersion;
            try {
                // getRemoteVersion may call init, whose NetworkNotAvailableException is rethrown
                // here with an empty message.
                remoteVersion = getRemoteVersion();
                localVersion = getLocalVersion();
                if (Constants.debug)
                    Log.d("", a.anyValidIdentifierName("") + remoteVersion);
                if (Constants.debug)
                    Log.d("", C.anyValidIdentifierName("") + localVersion);
            }catch (NetworkNotAvailableException e){
                e.printStackTrace();
                throw new NetworkNotAvailableException("");
            }

            // Equal strings, or a remote value equal to the given string, end the check with true
            // before any number is parsed.
            if (remoteVersion.equals(localVersion)) {
                if(Constants.debug) Log.d("",a.anyValidIdentifierName(""));
                return true;
            }
            if(Constants.debug) Log.d("", C.anyValidIdentifierName(""));
            if (remoteVersion.equals(a.anyValidIdentifierName(""))) {
                return true;
            }
            // replaceAll treats its first argument as a regular expression, and what remains must
            // parse as an int. For remote 120 and local 118, 120 > 118 returns false. Only
            // NullPointerException is caught, so a NumberFormatException reaches the caller.
            try {
                String remoteRevision = remoteVersion.replaceAll(C.anyValidIdentifierName(""), "");
                String localRevision = localVersion.replaceAll(a.anyValidIdentifierName(""), "");
                if (Constants.debug)
                    Log.d("", C.anyValidIdentifierName("") + remoteRevision);
                if (Constants.debug)
                    Log.d("", a.anyValidIdentifierName("") + localRevision);
                //check if remote revision is updated ahead of local version, means need update
                if (Integer.parseInt(remoteRevision) > Integer.parseInt(localRevision)) {
                    return false;
                }
            } catch (NullPointerException ne){
                return true;
            }
            return true;
        }else {
            if(messageHandler!=null) messageHandler.sendEmptyMessage(12);
            return true;
        }
    }
    
    @Override
    public void runUpdate() throws NetworkNotAvailableException{
    	if(Constants.debug) Log.d("",C.anyValidIdentifierName(""));
    	if (updateListener != null) {
			updateListener.onStep("",1);
		}
    	prepareUpdate();
    	installUpdate();
    	initScanner();
    	
    	if (updateListener != null) {
			updateListener.onComplete(Util.getTimestamp());
		}
    }
    
    @Override
    public String getLocalVersionText() {
        if(Constants.debug) Log.d("", a.anyValidIdentifierName(""));
        if(Constants.debug) Log.d("", C.anyValidIdentifierName("")+(String) localInfo.get(a.anyValidIdentifierName("")));

        return (String) localInfo.get(C.anyValidIdentifierName(""));

    }



    @Override
    public void setStatus(int status) {
        switch (status){
            case 1:
                updateVersion="";
            break;
            case 2:
                updateVersion="";
            break;
            case 3:
            	updateVersion="";
            break;
        }
		VLog.log(null, C.anyValidIdentifierName("")+updateVersion);
	}

	/**
	 * A non-empty value already in Constants wins and is written to ShareProperty. An empty one is
	 * replaced by the stored value when that value is non-null and non-empty, so a stored value
	 * fills in an empty constant.
	 */
	void loadProperties(Context ctx) {
		ShareProperty p=ShareProperty.getInstance(ctx);
		if (Constants.license_key.length()>0)
			p.setProperty(a.anyValidIdentifierName(""), Constants.license_key);
		else {
			String licence=p.getProperty(C.anyValidIdentifierName(""));
			if (licence!=null&&licence.length()>0) Constants.license_key=licence;
		}
		if (Constants.site_id.length()>0)
			p.setProperty(a.anyValidIdentifierName(""), Constants.site_id);
		else {
			String site=p.getProperty(C.anyValidIdentifierName(""));
			if (site!=null&&site.length()>0) Constants.site_id=site;
		}
	}

	@Override
	public void setProgressHandler(Handler progressHandler) {
		SmartMedicUpdaterImpl.progressHandler=progressHandler;
	}
	
	@Override
	public void setUpdateListener(OnUpdateListener updateListener) {
		this.updateListener = updateListener;
	}
	
	@Override
	public void setUpdateVersion(String ver) {
		SmartMedicUpdaterImpl.updateVersion=ver;
		VLog.log(null, C.anyValidIdentifierName("")+updateVersion);
	}
	
	@Override
	public void setActive(boolean active) {
		if(Constants.debug)
            Log.d("", a.anyValidIdentifierName(""));

        autoConnections.setActive(active);
    }

    @Override
    public void setBasePath(String path) {
    	if (!path.endsWith(""))
    		path+="";
        Constants.baseDir=path+C.anyValidIdentifierName("");
        Constants.updatePath=path+a.anyValidIdentifierName("");
        Constants.workPath=path+C.anyValidIdentifierName("");
    }

    @Override
    public void setAutoScan(boolean doScan) {
    	if(Constants.debug)
    		Log.d("", C.anyValidIdentifierName(""));

    	autoConnections.connectWifi(doScan);
}
    @Override
    public boolean isConnected() {
    	if(Constants.debug)
            Log.d("", a.anyValidIdentifierName(""));
        return autoConnections.getActive();
    }

    @Override
    public boolean isAvailable() {
    	if(Constants.debug)
            Log.d("", a.anyValidIdentifierName(""));
        return autoConnections.checkNetworkAvailable();
    }
    
    @Override
    public boolean initScanner() {
    	if(!updatesEnabled)
            return false;

        FileInputStream fin=null;
        BufferedInputStream bin=null;
        ObjectInputStream ois=null;
        ObjectOutputStream oos=null;
        try{
        	// If a flag file exists in the files directory and the object read from it equals the
        	// given string, the engine is not started. Read failures are printed and treated as if
        	// no flag existed.
        	String path=context.getFilesDir().getAbsolutePath()+"";
            new File(path).mkdirs();
            path+=a.anyValidIdentifierName("");
            if (new File(path).exists()) {				
             	fin=new FileInputStream(path);
                bin=new BufferedInputStream(fin);
                ois=new ObjectInputStream(bin);
                String data=ois.readObject().toString();
                if (C.anyValidIdentifierName("").equals(data)) return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fin!=null)
                    fin.close();
                if (bin!=null)
                    bin.close();
                if (ois!=null)
                    ois.close();
            } catch (Exception e2) {
                e2.getMessage();
            }
        }
        // workPath comes from the application context's files directory and tempPath from its
        // cache directory; both go to scanEngine and later to Util.openSession.
        String workPath=context.getApplicationContext().getFilesDir().getPath()+a.anyValidIdentifierName("");
        String tempPath=context.getApplicationContext().getCacheDir().getAbsolutePath();
        Util.ensureDir(workPath+C.anyValidIdentifierName(""));
        String arch;
        // Unlike in installUpdate, arch here always takes one of two non-blank values.
        if (Build.CPU_ABI.contains(a.anyValidIdentifierName(""))) arch=C.anyValidIdentifierName("");
        else {
            arch=a.anyValidIdentifierName("");
        }
        VLog.log(null, C.anyValidIdentifierName("")+updateVersion+arch);

        // Every call creates a fresh engine, which replaces any earlier one held in scanEngine.
        scanEngine=new g();
        // With DUALdebug set, the engine is given the value 3 and a c callback whose addLog lines
        // are forwarded to VLog.
        if(Constants.DUALdebug){
            scanEngine.a(3);
			scanEngine.a(new c() {
				@Override
				public void addLog(String logLine) {
					VLog.log(a.anyValidIdentifierName(""), logLine);
				}
			});
        }
		scanEngine.a(workPath);
		// This instance is passed to the engine after workPath and before the version string.
		scanEngine.a(this);
		try {
			scanEngine.a(updateVersion+arch, null);
		} catch (e eee) {
			eee.printStackTrace();
			return false;
		}
		scanEngine.b(tempPath);
        // An OutOfMemoryError from scanEngine.a() is caught here: a string is serialized to a file
        // in the files directory, and the method returns false. An IOException while writing is
        // swallowed, and the finally block closes the streams.
        try {
            scanEngine.a();
        } catch (e ex) {
        	ex.printStackTrace();
        	return false;
		} catch (java.lang.OutOfMemoryError oom) {
			FileOutputStream fos=null;
			BufferedOutputStream bos=null;
        	try {
        		String tempPath2=context.getFilesDir().getAbsolutePath()+"";
        		new File(tempPath2).mkdirs();
        		tempPath2+=a.anyValidIdentifierName("");
        		File f=new File(tempPath2);
        		if (!f.exists()) f.createNewFile();
        		fos = new FileOutputStream(tempPath2);
        		bos=new BufferedOutputStream(fos);
        		oos=new ObjectOutputStream(bos);
                String data = C.anyValidIdentifierName("");
        		oos.writeObject(data);
        		oos.flush();
        	} catch (java.io.IOException ioe) {
        		// ignored; the streams are closed below
			} finally {
				try {
					if (oos!=null)
						oos.close();
					if (bos!=null)
						bos.close();
					if (fos!=null)
						fos.close();
				} catch (java.io.IOException ioe) {
					ioe.printStackTrace();
				}
			}
        	return false;
        }
		try {
			// Stores scanSession.b() and a SimpleDateFormat rendering of scanSession.d() in
			// localInfo, calls scanSession.a(), clears the field, then persists localInfo. Only
			// the a exception type is caught, so localInfo must be non-null here.
			scanSession=Util.openSession(workPath, tempPath);
			localInfo.put(a.anyValidIdentifierName(""), scanSession.b());
			String date2=new SimpleDateFormat(C.anyValidIdentifierName("")).format(scanSession.d());
			localInfo.put(a.anyValidIdentifierName(""), date2);
			if (Constants.debug) {
				Log.d("", C.anyValidIdentifierName("")+localInfo.get(a.anyValidIdentifierName("")));
				Log.d("", C.anyValidIdentifierName("")+date2);
			}
			scanSession.a();
			scanSession=null;
			Util.saveInfo(context, a.anyValidIdentifierName(""), localInfo);
			return true;
		} catch (com.bitdefender.antimalware.a e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void downloadingFile(String feedback, int currentProgress, int maxProgress) {
		int progress=(int)((currentProgress*100l)/maxProgress);
		Message msg=new Message();
		Bundle b=new Bundle();
		b.putInt(a.anyValidIdentifierName(""), progress);
		msg.obj=b;
		if (progressHandler!=null) {
			progressHandler.sendMessage(msg);
		}
	}
	@Override
	public String getLocalSignature() {
		if(Constants.debug) {
			Log.d("", a.anyValidIdentifierName(""));
			localInfo = updateDao.loadLocal(context);
			Log.d("", C.anyValidIdentifierName("") + localInfo.get(a.anyValidIdentifierName("")));
		}
		return (String) localInfo.get(C.anyValidIdentifierName(""));
	}
	
	
	
	@Override
	public boolean prepareUpdate() {
		if (Constants.debug)
			Log.d("", C.anyValidIdentifierName(""));
		if (Constants.debug)
			Log.d("", a.anyValidIdentifierName("")+Util.getVersion());
		String remotePath=(String) remoteInfo.get(C.anyValidIdentifierName(""));
		String remoteKeeper=(String) remoteInfo.get(a.anyValidIdentifierName(""));
		String maxVersion=(String) remoteInfo.get(C.anyValidIdentifierName(""));
		String minVersion=(String) remoteInfo.get(a.anyValidIdentifierName(""));
		if (Constants.debug)
			Log.d("", C.anyValidIdentifierName("")+remotePath);
		if (Constants.debug)
			Log.d("", a.anyValidIdentifierName("")+remoteKeeper);
		if (Constants.debug)
			Log.d("", C.anyValidIdentifierName("")+maxVersion);
		if (Constants.debug)
			Log.d("", a.anyValidIdentifierName("")+minVersion);
		if (!remoteKeeper.equals(Constants.license_key)) {
			// license key does not match
			VLog.log(null, a.anyValidIdentifierName("")+messageHandler);
            if(messageHandler!=null) messageHandler.sendEmptyMessage(9);
            return true;
		}
		if (Integer.parseInt(maxVersion)>Integer.parseInt(Util.getVersion())) {
			// need to update the application
            if (messageHandler!=null) messageHandler.sendEmptyMessage(7);
            return true;
        }
		if (Integer.parseInt(minVersion)<Integer.parseInt(Util.getVersion())) {
            if (messageHandler!=null) messageHandler.sendEmptyMessage(8);
            return true;
        }
		File targetFile=null;
		File nextFile=null;
		boolean use1=true;
		// In legacy mode one name pair is tried first. If nothing is found, a leftover file for
		// remotePath in the files directory is deleted, a second pair is tried, and use1 is
		// cleared so a rename follows each extraction.
		if (SmartMedic.legacyMode) {

			targetFile=Util.findFile(context, Constants.updatePath, remotePath+C.anyValidIdentifierName(""),
					remotePath+a.anyValidIdentifierName(""));
			if (targetFile==null) {
				String path1=context.getFilesDir().getAbsolutePath()+""+remotePath+C.anyValidIdentifierName("");
				File f1=new File(path1);
				if (f1.exists()) f1.delete();
				targetFile=Util.findFile(context, Constants.updatePath, remotePath+a.anyValidIdentifierName(""), remotePath
						+C.anyValidIdentifierName(""));
				use1=false;
			}
		} else {
			targetFile=Util.findFile(context, Constants.updatePath, remotePath+a.anyValidIdentifierName(""), remotePath
					+C.anyValidIdentifierName(""));
		}
		if (targetFile==null) {
            if(messageHandler!=null) messageHandler.sendEmptyMessage(10);
            return true;
        }
		CompressionUtil util=new CompressionUtil();
		if (Constants.debug)
			Log.d("", a.anyValidIdentifierName("")+targetFile.getAbsolutePath());
		final File oldFile=new File(targetFile.getAbsolutePath());
		try {
			util.decompress(targetFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		targetFile.delete();
		// When the second name pair was used, the extracted file is renamed between two
		// files-directory paths; the follow-up archive below triggers a rename in the opposite
		// direction.
		if (!use1) SmartMedic.renameFile(context.getFilesDir().getAbsolutePath()+C.anyValidIdentifierName(""),
					context.getFilesDir().getAbsolutePath()+a.anyValidIdentifierName(""));
		try {
			localInfo.put(C.anyValidIdentifierName(""), remotePath);
			localInfo.put(a.anyValidIdentifierName(""), maxVersion);
			localInfo.put(C.anyValidIdentifierName(""), minVersion);
			Util.saveInfo(context, a.anyValidIdentifierName(""), localInfo);
			// The return value is discarded; in debug mode this call reloads localInfo from
			// updateDao after the save.
			getLocalVersion();
			configDao.save(context, C.anyValidIdentifierName(""), Util.getTimestamp());
            // In legacy mode, a second lookup runs when the first returned null or was skipped
            // because use1 is false.
            if (SmartMedic.legacyMode) {
                if (use1)
                    nextFile=Util.findFile(context, Constants.updatePath, remotePath+a.anyValidIdentifierName("")
                            , remotePath+C.anyValidIdentifierName(""));
                if (nextFile==null) nextFile=Util.findFile(context, Constants.updatePath, remotePath+a.anyValidIdentifierName("")
                        , remotePath+C.anyValidIdentifierName(""));
            } else {
                nextFile=Util.findFile(context, Constants.updatePath, remotePath+a.anyValidIdentifierName("")
                        , remotePath+C.anyValidIdentifierName(""));
            }
			// A missing follow-up archive is not an error, and no message is posted for it.
			if (nextFile!=null) {
				try {
					util.decompress(nextFile);
				} catch (IOException e) {
                    e.printStackTrace();
                }
				nextFile.delete();
				if (!use1) SmartMedic.renameFile(context.getFilesDir().getAbsolutePath()+a.anyValidIdentifierName(""),
							context.getFilesDir().getAbsolutePath()+C.anyValidIdentifierName(""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;	
	}

	@Override
	public boolean needsUpdate() throws NetworkNotAvailableException {
		if(Constants.debug) Log.d("", C.anyValidIdentifierName(""));
		
    	loadRemoteInfo();
    	
    	if(remoteInfo!=null) {
    		if(remoteInfo.isEmpty() && Util.getStoredValue().equals(a.anyValidIdentifierName(""))){
    			if(messageHandler!=null) messageHandler.sendEmptyMessage(13);
                return true;
    		}
    		if( remoteInfo.isEmpty()) {
    			if(messageHandler!=null) messageHandler.sendEmptyMessage(12);
                return true;
    		}
    		if(Constants.debug) Log.d("", C.anyValidIdentifierName("")+localInfo);
    		if(Constants.debug) Log.d("", a.anyValidIdentifierName("")+remoteInfo);
    		String remoteHash, localHash;
    		try {
    			// getRemoteChecksum always calls init, so an inactive connection throws here even
    			// though remoteInfo was just fetched.
    			remoteHash=getRemoteChecksum();
    			localHash=getLocalVersionText();
    			if(Constants.debug) Log.d("",C.anyValidIdentifierName("")+remoteHash);
    			if(Constants.debug) Log.d("",a.anyValidIdentifierName("")+localHash);
    		}catch (NetworkNotAvailableException e){
        		e.printStackTrace();
    			throw new NetworkNotAvailableException("");
    		}
    		
    		if (remoteHash.equals(localHash)) {
    			if(Constants.debug) Log.d("", C.anyValidIdentifierName(""));
    			return true;
    		}
    		if(Constants.debug) Log.d("", a.anyValidIdentifierName(""));
    		if (remoteHash.equals(C.anyValidIdentifierName(""))) {
    			return true;
    		}
    	
    		// For remote 42 and local 40 after stripping, 42 > 40 returns false; a
    		// NumberFormatException is not caught.
    		try {
    			String remoteRevision=remoteHash.replaceAll(a.anyValidIdentifierName(""), "");
    			String localRevision=localHash.replaceAll(C.anyValidIdentifierName(""), "");			
    			if(Constants.debug) Log.d("",a.anyValidIdentifierName("")+remoteRevision);
    			if(Constants.debug) Log.d("",C.anyValidIdentifierName("")+localRevision);
    			//check if remote revision is updated ahead of local version, means need update
    			if (Integer.parseInt(remoteRevision)>Integer.parseInt(localRevision)) {
    				return false;
    			}
    		} catch (NullPointerException ne){
    			return true;
    		}
    		return true;
    	}else {
	        if(messageHandler!=null) {
		        messageHandler.sendEmptyMessage(12);
	        }
            return true;
		}
	}

	@Override
	public OnUpdateListener getUpdateListener() {
		return updateListener;
	}

    /**
     * Throws when autoConnections reports inactive, and fetches remoteInfo only when none is held,
     * so data already loaded is never refreshed here.
     */
    void init() throws NetworkNotAvailableException {
        if(Constants.debug) Log.d("", a.anyValidIdentifierName(""));
        if (!autoConnections.getActive()) {
            throw new NetworkNotAvailableException(C.anyValidIdentifierName(""));
        }
        if (remoteInfo==null) loadRemoteInfo();
    }

    @Override
    public String getRemoteChecksum() throws NetworkNotAvailableException{
    	if(Constants.debug) Log.d("",a.anyValidIdentifierName(""));
    	init();
        if(Constants.debug) Log.d("", C.anyValidIdentifierName("")+(String) remoteInfo.get(a.anyValidIdentifierName("")));
        return (String) remoteInfo.get(C.anyValidIdentifierName(""));
    }

	/**
	 * Runs on the main looper it was created on, which lets it show Toasts. Codes 7, 8, 9 and 13
	 * show a short toast, while 10, 11 and 12 are accepted with no visible effect.
	 */
	final class UpdateHandler extends Handler {
		@Override
        public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(Constants.debug) Log.d("", C.anyValidIdentifierName(""));
			if (msg.what == 7) {
				Toast.makeText(context, a.anyValidIdentifierName(""), Toast.LENGTH_SHORT).show();
			} else if (msg.what == 8) {
				Toast.makeText(context, C.anyValidIdentifierName(""),Toast.LENGTH_SHORT).show();
			} else if (msg.what == 9) {
			Toast.makeText(context, a.anyValidIdentifierName(""), Toast.LENGTH_SHORT).show();
			} else if (msg.what == 10) {

			} else if (msg.what == 11) {

			} else if (msg.what == 12) {

			} else if (msg.what == 13) {
				Toast.makeText(context, C.anyValidIdentifierName(""), Toast.LENGTH_SHORT).show();
			}
	}
}}
