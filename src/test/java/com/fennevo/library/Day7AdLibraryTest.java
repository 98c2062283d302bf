/*
 * Checks Day7AdLibrary under Robolectric against a local AdServer that records every form posted
 * to it. Before each test the statistics URL is pointed at a new server, a fresh activity becomes
 * UnityPlayer.currentActivity, and the library's static appInfo and installAppData are cleared,
 * all before the library is built. The shared helpers sendPackageAdded and awaitReportsDone drive
 * the install broadcast and wait out a pending report, and Day7Example uses them too.
 */
package com.fennevo.library;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fennevo.adserver.AdServer;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class Day7AdLibraryTest {
    /**
     * The order matters: requestPermission must ask for these three in exactly this order, because
     * assertArrayEquals compares position by position.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private AdServer adServer;
    private Activity activity;
    private Day7AdLibrary library;

    @Before
    public void setUp() throws Exception {
        adServer = new AdServer();
        // Each AdServer binds a new free port, so this static URL must be set again in every test.
        Statistics.API_URL_STATISTICS = adServer.url();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Static state outlives a test, so a cached install answer or a pending clicked app would
        // otherwise leak into the next test.
        Day7AdLibrary.appInfo.clear();
        Day7AdLibrary.installAppData = null;
        library = new Day7AdLibrary();
    }

    @After
    public void tearDown() {
        adServer.stop();
    }

    /**
     * Map.equals ignores order, so this compares equal to the server's LinkedHashMap whatever
     * order the fields arrive in.
     */
    private static Map<String, String> form(String appId, String actionType, String adType) {
        return Map.of("appId", appId, "actionType", actionType, "adType", adType, "os", "Android");
    }

    /** Addressed to the receiver: Robolectric drops the manifest filter's data scheme. */
    static void sendPackageAdded(String packageName) {
        Context context = RuntimeEnvironment.getApplication();
        // The receiver runs on the main looper, so idling it makes the broadcast's report start
        // before this returns.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName))
                .setClass(context, InstallConfirmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the pending report's reply is handled, so that the next report is not a duplicate. */
    static void awaitReportsDone() throws InterruptedException {
        // HttpNetworkManager refuses a URL that is still in urlCache, so a second report to the
        // same statistics URL sent too soon would be dropped.
        HttpNetworkManagerTest.idleUntil(() -> HttpNetworkManager.getInstance().urlCache.isEmpty());
    }

    @Test
    public void isInstalledApplicationKeepsFirstAnswer() {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addPackage("com.example.game");
        assertTrue(library.isInstalledApplication("com.example.game"));
        assertFalse(library.isInstalledApplication("com.example.absent"));

        // Swapping the packages would flip live answers, so unchanged results show that the first
        // answer per name is kept.
        packages.removePackage("com.example.game");
        packages.addPackage("com.example.absent");
        assertTrue(library.isInstalledApplication("com.example.game"));
        assertFalse(library.isInstalledApplication("com.example.absent"));
    }

    @Test
    public void checkPermissionNeedsAllThree() {
        // Robolectric grants nothing by default, and two of the three still give false.
        assertFalse(library.checkPermission());
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS[0], PERMISSIONS[1]);
        assertFalse(library.checkPermission());
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS[2]);
        assertTrue(library.checkPermission());
    }

    @Test
    public void requestPermissionAsksActivityForAllThreeWithCodeZero() {
        library.requestPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertEquals(0, request.requestCode);
    }

    @Test
    public void appInstallReadyReportsClickForm() throws Exception {
        library.appInstallReady("app7", "banner", "com.example.game");
        assertEquals(form("app7", "Click", "banner"), adServer.forms.poll(5, SECONDS));
    }

    @Test
    public void installBroadcastReportsDownOnceForClickedPackageOnly() throws Exception {
        library.appInstallReady("app7", "banner", "com.example.game");
        // Takes the Click form off the queue so that the next poll can only see the Down form.
        adServer.forms.poll(5, SECONDS);
        awaitReportsDone();

        // A broadcast for a package that was not clicked sends nothing and leaves the pending app
        // in place.
        sendPackageAdded("com.example.other");
        assertNotNull(Day7AdLibrary.installAppData);
        sendPackageAdded("com.example.game");
        assertEquals(form("app7", "Down", "banner"), adServer.forms.poll(5, SECONDS));
        assertNull(Day7AdLibrary.installAppData);

        awaitReportsDone();
        sendPackageAdded("com.example.game");
        // A 300 ms wait can only show that nothing arrived within it, which is taken to mean that
        // no second Down report is sent.
        assertNull(adServer.forms.poll(300, MILLISECONDS));
    }
}
