package com.fennevo.library;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class Day7AdLibrary {
    /**
     * Caches install lookups per package name for the process lifetime; an app installed or
     * removed later keeps its first answer.
     */
    static HashMap<String, Boolean> appInfo = new HashMap<>();
    static InstallAppData installAppData = null;
    Context mContext;
    String[] permissions = {
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public boolean isInstalledApplication(String strPackage) {
        // A null here means "never checked", not "not installed", so the lookup below runs once
        // per package.
        Boolean isInstall = appInfo.get(strPackage);
        if (isInstall != null) {
            return isInstall;
        }

        //최초 호출시 계산
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        try {
            packageManager.getApplicationInfo(strPackage, PackageManager.GET_META_DATA);

            //install 되어 있으면 true
            appInfo.put(strPackage, true);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            //install 되어 있지 않으면 false
            appInfo.put(strPackage, false);
            return false;
        }
    }

    public void appInstallReady(final String appId, final String adType, final String packageName) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Only one pending install is tracked; a newer click replaces the previous one, so
                // only the last clicked app can be credited with a "Down".
                installAppData = null;
                installAppData = new InstallAppData(appId, adType, packageName);
                // Runs on the UI thread because postExecute creates a Handler, which needs a
                // Looper.
                Statistics.doStatistics(appId, adType, "Click");
            }
        });
    }

    public boolean checkPermission() {
        // True only when every listed permission is granted; the first missing one returns false.
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermission() {
        // Request code 0 is what the activity's permission result callback will receive.
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, permissions, 0);
    }

    class InstallAppData {
        public String appId;
        public String adType;
        public String packageName;

        public InstallAppData() {}
        public InstallAppData(String appId, String adType, String packageName) {
            this.appId = appId;
            this.adType = adType;
            this.packageName = packageName;
        }
    }
}
