/*
 * Decides whether the device has a usable network, preferring Wi-Fi and falling back to mobile
 * data. The constructor looks up system services once. The check methods then read fresh Wi-Fi and
 * mobile NetworkInfo on every call and record the results in fields. When wifiEnableOnDemand is
 * set, checkNetworkAvailable may call connectWifi to switch Wi-Fi on before it looks at mobile.
 * Here the active flag is only stored and returned.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalleria.mvaccine.crypto.Y;
import com.dalleria.mvaccine.crypto.p;

public final class AutoConnections {
   private TelephonyManager telephonyManager;
   private WifiManager wifiManager;
   private ConnectivityManager connectivityManager;
   private NetworkInfo wifiInfo;
   private NetworkInfo mobileInfo;
   private boolean active;
   private boolean wifiEnableOnDemand;
   private boolean wifiAvailable;
   private boolean wifiConnected;
   /**
    * These two keep their last value between calls, because checkNetworkAvailable updates them
    * only when mobileInfo is non-null; otherwise the earlier result is reused.
    */
   private boolean mobileAvailable;
   private boolean mobileConnected;

   public AutoConnections(Context context) {
      this.telephonyManager = (TelephonyManager)context.getSystemService(Y.anyValidIdentifierName(""));
      this.wifiManager = (WifiManager)context.getSystemService(p.anyValidIdentifierName(""));
      this.connectivityManager = (ConnectivityManager)context.getSystemService(Y.anyValidIdentifierName(""));
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public boolean getActive() {
      return this.active;
   }

   public void setWifiEnableOnDemand(boolean wifiEnableOnDemand) {
      this.wifiEnableOnDemand = wifiEnableOnDemand;
   }

   public boolean getWifiEnableOnDemand() {
      return this.wifiEnableOnDemand;
   }

   public boolean checkConnectivity() {
      // Types 1 and 0 are ConnectivityManager.TYPE_WIFI and TYPE_MOBILE.
      this.wifiInfo = this.connectivityManager.getNetworkInfo(1);
      this.mobileInfo = this.connectivityManager.getNetworkInfo(0);
      boolean connected;
      // The result is true when either Wi-Fi or mobile is connected, and false otherwise.
      if(!this.wifiInfo.isConnected() && !this.mobileInfo.isConnected()) {
         if(!this.wifiInfo.isConnected() && !this.mobileInfo.isConnected()) {
            connected = false;
         } else {
            connected = false;
         }
      } else {
         connected = true;
      }

      return connected;
   }

   public boolean checkNetworkAvailable() {
      this.wifiInfo = this.connectivityManager.getNetworkInfo(1);
      this.mobileInfo = this.connectivityManager.getNetworkInfo(0);
      this.wifiAvailable = this.wifiInfo.isAvailable();
      this.wifiConnected = this.wifiInfo.isConnected();
      // A connected Wi-Fi returns at once, without checking mobile or changing any Wi-Fi setting.
      if(this.wifiConnected) {
         return true;
      } else {
         if(Constants.debug) {
            Log.d("SmartMedic", new StringBuilder(p.anyValidIdentifierName("")).append(this.wifiConnected).toString());
            Log.d("SmartMedic", new StringBuilder(Y.anyValidIdentifierName("")).append(this.wifiAvailable).toString());
            Log.d("SmartMedic", new StringBuilder(p.anyValidIdentifierName("")).append(this.wifiEnableOnDemand).toString());
         }

         boolean wifiReady = false;
         // Wi-Fi is switched on only when on-demand is set. An exception from connectWifi is
         // printed and treated as not ready.
         if(this.wifiEnableOnDemand) {
            try {
               wifiReady = this.connectWifi(true);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         if(wifiReady) {
            return true;
         } else {
            // getNetworkInfo gives null when the device has no mobile network type, and in that
            // case the refresh is skipped.
            if(this.mobileInfo != null) {
               this.mobileConnected = this.mobileInfo.isConnected();
               this.mobileAvailable = this.mobileInfo.isAvailable();
            }

            if(Constants.debug) {
               Log.d("SmartMedic", new StringBuilder(Y.anyValidIdentifierName("")).append(this.mobileAvailable).toString());
               Log.d("SmartMedic", new StringBuilder(p.anyValidIdentifierName("")).append(this.mobileConnected).toString());
            }

            if(this.mobileConnected) {
               return true;
            } else {
               // wifiReady is always false at this point, so this returns false.
               return wifiReady;
            }
         }
      }
   }

   // Turning Wi-Fi off always reports success.
   public boolean connectWifi(boolean yn) {
      // The state is read before anything changes, so the checks below describe Wi-Fi as it was
      // when the call began.
      NetworkInfo networkInfo = this.connectivityManager.getNetworkInfo(1);
      this.wifiAvailable = networkInfo.isAvailable();
      this.wifiConnected = networkInfo.isConnected();
      boolean result = true;
      if(yn) {
         // An already enabled radio counts as success even if it is not yet connected.
         if(this.wifiManager.isWifiEnabled()) {
            result = true;
         } else {
            this.wifiManager.setWifiEnabled(true);
            // This uses the state read before setWifiEnabled(true), so right after switching on
            // the result is typically false.
            if(this.wifiAvailable && networkInfo.isConnectedOrConnecting() && networkInfo.isConnected()) {
               result = true;
            } else {
               result = false;
            }
         }
      } else if(this.wifiManager.isWifiEnabled()){
		this.wifiManager.setWifiEnabled(false);
	  }

      return result;
   }
}
