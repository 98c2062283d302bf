/*
 * Runs the same steps as Day7AdLibraryTest in one method and prints each input and answer instead
 * of asserting, so only an exception makes it fail. It builds its own AdServer and activity
 * without clearing the library's static state, and it reuses that test's helpers for the broadcast
 * and the wait between reports.
 */
package com.fennevo.library;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.fennevo.adserver.AdServer;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: does the Unity host's part under Robolectric and prints each step's input and
 * result. Run with {@code mvn -q test -Dtest=Day7Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Day7Example {
    @Test
    public void run() throws Exception {
        AdServer adServer = new AdServer();
        // Points reports at this run's server, whose port is chosen freshly when the server
        // starts.
        Statistics.API_URL_STATISTICS = adServer.url();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        Day7AdLibrary library = new Day7AdLibrary();
        System.out.println("1. UnityPlayer.currentActivity = " + activity + "; new Day7AdLibrary()");

        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addPackage("com.example.game");
        System.out.println("2. installed: com.example.game");
        System.out.println("   isInstalledApplication(com.example.game) -> " + library.isInstalledApplication("com.example.game"));
        System.out.println("   isInstalledApplication(com.example.absent) -> " + library.isInstalledApplication("com.example.absent"));
        packages.removePackage("com.example.game");
        packages.addPackage("com.example.absent");
        // The two answers below repeat the first ones, true then false, because the library keeps
        // its first answer per package.
        System.out.println("   now removed: com.example.game, installed: com.example.absent (first answers are cached)");
        System.out.println("   isInstalledApplication(com.example.game) -> " + library.isInstalledApplication("com.example.game"));
        System.out.println("   isInstalledApplication(com.example.absent) -> " + library.isInstalledApplication("com.example.absent"));

        System.out.println("3. checkPermission() with none granted -> " + library.checkPermission());
        // With all three granted, checkPermission prints true. With fewer it prints false, as the
        // test shows for two.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.out.println("   checkPermission() with all three granted -> " + library.checkPermission());

        library.requestPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("4. requestPermission() -> activity asked for "
                + Arrays.toString(request.requestedPermissions) + ", request code " + request.requestCode);

        // Waits up to 5 s for the Click form. If none comes in time, the line prints null.
        library.appInstallReady("app7", "banner", "com.example.game");
        System.out.println("5. appInstallReady(app7, banner, com.example.game) -> ad server got "
                + adServer.forms.poll(5, SECONDS));
        // Without this wait, the Down report to the same URL could be refused as a duplicate while
        // the Click reply is still pending.
        Day7AdLibraryTest.awaitReportsDone();

        // The unrelated package comes first: it should print nothing with com.example.game still
        // pending, and the clicked one then prints the Down form and cleared.
        for (String packageName : new String[] {"com.example.other", "com.example.game"}) {
            Day7AdLibraryTest.sendPackageAdded(packageName);
            // Objects.toString turns a poll that timed out after 500 ms, which returns null, into
            // the word nothing.
            System.out.println("6. PACKAGE_ADDED package:" + packageName + " -> ad server got "
                    + Objects.toString(adServer.forms.poll(500, MILLISECONDS), "nothing") + "; pending app "
                    + (Day7AdLibrary.installAppData == null ? "cleared" : Day7AdLibrary.installAppData.packageName));
        }
        adServer.stop();
    }
}
