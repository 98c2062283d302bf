package com.fennevo.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallConfirmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Logs every broadcast this receiver gets, not only package installs.
        Log.e("Unity InstallConfirmReceiver", intent.getAction());
        if (Day7AdLibrary.installAppData != null && intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            // For package broadcasts the data is "package:<name>"; the scheme-specific part is the
            // bare package name.
            String tempPackageName = intent.getData().getSchemeSpecificPart();
            Log.e("Unity InstallConfirmReceiver tempPackageName", tempPackageName);
            Log.e("Unity installAppData", Day7AdLibrary.installAppData.packageName);
            if (tempPackageName.equals(Day7AdLibrary.installAppData.packageName)) {
                Statistics.doStatistics(Day7AdLibrary.installAppData.appId, Day7AdLibrary.installAppData.adType, "Down");
                // Cleared so that a later install broadcast for the same package is not counted a
                // second time.
                Day7AdLibrary.installAppData = null;
            }
        }
    }
}
