/*
 * Robolectric tests for MainActivity cover WebView setup, clearing web data once per version, the
 * JavaScript bridge and the page-finished script, media permission requests, downloads, back
 * navigation and the in-app update flow. A class-wide HTTPS server from stubs serves a temporary
 * folder, and the update tests drive it through updates/android.json. Each test starts with that
 * file deleted, so no update is offered unless serveUpdate writes one. launch and settle drain the
 * main looper and join the threads named "UpdateChecker". This makes dialogs, toasts and started
 * intents visible before the assertions run.
 */
package com.pelrenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpsServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
// Conscrypt 使 JDK 的 HttpsServer（stubs/ 的替身）無法握手
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {

    /**
     * As a ClassRule the folder exists before startServer runs and is removed after the last test.
     * Its root is the directory the server maps URL paths onto.
     */
    @ClassRule
    public static final TemporaryFolder served = new TemporaryFolder();

    private static HttpsServer server;

    // 每次啟動都會向 stubs/ 的更新伺服器替身查詢版本清單
    @BeforeClass
    public static void startServer() throws Exception {
        // The updates folder must exist before any test writes the list or an APK into it.
        Files.createDirectories(served("updates"));
        server = UpdateServer.start(served.getRoot().toPath());
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void serveNoUpdate() throws Exception {
        // With the list gone the server answers 404, which download turns into an IOException, so
        // the check stays silent.
        Files.deleteIfExists(served("updates/android.json"));
    }

    @Test
    public void launchLoadsTheWebAppFullScreen() throws Exception {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        assertEquals("https://app.example/", shadowOf(webView).getLastLoadedUrl());
        // The task description lives in a private Activity field, so it is read reflectively to
        // check the label and colour.
        ActivityManager.TaskDescription task =
            ReflectionHelpers.getField(activity, "mTaskDescription");
        assertEquals("PelreNia", task.getLabel());
        assertEquals(0xFF2AABEE, task.getPrimaryColor());
        WebSettings ws = webView.getSettings();
        assertTrue(ws.getJavaScriptEnabled());
        assertTrue(ws.getDomStorageEnabled());
        assertTrue(ws.getDatabaseEnabled());
        assertFalse(ws.supportZoom());
        assertTrue(ws.getUserAgentString().endsWith(" PelreNiaAndroid/0.1"));
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void staleWebDataIsClearedOncePerVersion() throws Exception {
        // Setting a cookie before the first launch lets its absence afterwards prove that cookies
        // were cleared.
        CookieManager.getInstance().setCookie("https://app.example/", "sid=1");
        ShadowWebView first = shadowOf(webView(launch()));
        assertTrue(first.wasClearCacheCalled());
        assertTrue(first.wasClearHistoryCalled());
        assertNull(CookieManager.getInstance().getCookie("https://app.example/"));
        SharedPreferences prefs = prefs();
        assertEquals(BuildConfig.VERSION_CODE, prefs.getInt("cache_bust_v", 0));
        assertTrue(prefs.getBoolean("purge_sw", false));

        // The second launch shares the same preferences, and cache_bust_v already equals
        // VERSION_CODE. The WebView is then expected to clear neither cache nor history.
        ShadowWebView second = shadowOf(webView(launch()));
        assertFalse(second.wasClearCacheCalled());
        assertFalse(second.wasClearHistoryCalled());
    }

    @Test
    public void bridgeGivesTheAddresses() throws Exception {
        // The bridge is looked up by the name it is registered under for page scripts, then cast
        // so its methods can be called directly.
        MainActivity.StBridge bridge = (MainActivity.StBridge)
            shadowOf(webView(launch())).getJavascriptInterface("PelreNiaNative");
        assertEquals(Config.apiBase(), bridge.apiBase());
        assertEquals(Config.wsBase(), bridge.wsBase());
        assertEquals("android", bridge.platform());
    }

    @Test
    public void pageFinishedHandsOverAndPurgesOnce() throws Exception {
        WebView webView = webView(launch());
        // Simulates the page at the web origin finishing its load, which triggers the script
        // checked below.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Config.webOrigin());
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // startsWith covers the handover of addresses and the ready event. The contains checks
        // below cover the service-worker and cache purge that follows it.
        assertTrue(js.startsWith("window.__ST_API_BASE__=\"https://app.example/api\";"
            + "window.__ST_WS_BASE__=\"wss://app.example\";window.__ST_PLATFORM__='android';"
            + "window.dispatchEvent(new Event('st-native-ready'));"));
        assertTrue(js.contains("navigator.serviceWorker.getRegistrations()"));
        assertTrue(js.contains("caches.delete(k)"));
        // The default true means a false can only come from the activity having written it.
        assertFalse(prefs().getBoolean("purge_sw", true));
    }

    @Test
    public void mediaHeldIsGrantedAtOnce() throws Exception {
        // Both permissions are granted before launch, so the activity finds them already held.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA);
        MainActivity activity = launch();
        FakePermissionRequest request = new FakePermissionRequest();
        shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(request);
        assertArrayEquals(request.getResources(), request.granted);
        // No system prompt was raised, since nothing was missing.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // 頁面連到的其他網站
        FakePermissionRequest other = new FakePermissionRequest();
        // A different origin is denied even though both permissions are held.
        other.origin = Uri.parse("https://other.example/");
        shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(other);
        assertNull(other.granted);
        assertTrue(other.denied);
    }

    @Test
    public void mediaMissingIsAskedAndGrantedOnlyOnceGiven() throws Exception {
        // Only the camera is held, so the prompt must ask for RECORD_AUDIO alone, with request
        // code 42.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = launch();
        FakePermissionRequest request = new FakePermissionRequest();
        shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(request);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(42, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
            asked.requestedPermissions);
        assertNull(request.granted);

        activity.onRequestPermissionsResult(42, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        // A denied result leaves the page's request ungranted.
        assertNull(request.granted);

        // 頁面再次要求，這次使用者允許
        request = new FakePermissionRequest();
        shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(request);
        // The shadow grant is set before delivering the result so the permission is also held from
        // then on.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(42, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        // The newer request is the one answered once the user allows.
        assertArrayEquals(request.getResources(), request.granted);
    }

    @Test
    public void downloadIsHandedToDownloadManager() throws Exception {
        String url = "https://app.example/files/report.pdf";
        WebView webView = webView(launch());
        // The cookie stored for the download URL is expected to travel as a request header.
        CookieManager.getInstance().setCookie(url, "sid=1");
        // The file name comes from the content disposition, and it gives both the title and the
        // destination name.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA/1",
            "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        ShadowDownloadManager dm = shadowOf((DownloadManager)
            app().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(0));
        assertEquals(Uri.parse(url), req.getUri());
        assertEquals("report.pdf", req.getTitle().toString());
        assertTrue(req.getDestination().toString().endsWith("/Download/report.pdf"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            req.getNotificationVisibility());
        assertTrue(req.getRequestHeaders().contains(Pair.create("cookie", "sid=1")));
        assertTrue(req.getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
        assertEquals("開始下載…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedDownloadToastsFailure() throws Exception {
        WebView webView = webView(launch());
        shadowOf(webView).getDownloadListener().onDownloadStart(
            "blob:https://app.example/1", "UA/1", null, "application/pdf", 10);
        assertEquals("下載失敗", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesThroughHistoryThenLeaves() throws Exception {
        MainActivity activity = launch();
        ShadowWebView web = shadowOf(webView(activity));
        // The shadow's goBack drops the top entry. The first press therefore moves back, and the
        // second finds no history and finishes.
        web.pushEntryToHistory("https://app.example/");
        web.pushEntryToHistory("https://app.example/chat");
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // Arbitrary bytes suffice, since the test only compares the saved copy and never installs
        // it.
        byte[] apk = {'P', 'K', 3, 4, 42};
        Files.write(served("updates/pelrenia.apk"), apk);
        // 9 must exceed BuildConfig.VERSION_CODE for the dialog to appear. The URL's host reaches
        // this server, which returns the bytes written above.
        serveUpdate(9, "https://app.example/updates/pelrenia.apk");
        MainActivity activity = launch();
        // launch's settle has already run the dialog posted from the check thread.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("有新版本", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("新版本 0.1.8 已推出，是否立即更新？", text(dialog, android.R.id.message));
        assertEquals("稍後", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click, which shows the progress dialog and starts the download thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在下載更新…",
            text((Dialog) ShadowDialog.getLatestDialog(), android.R.id.message));
        // Joins the download thread, then runs its posted work: dismissing the dialog and starting
        // the install.
        settle();
        File saved = new File(activity.getCacheDir(), "updates/update.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The authority is the application ID plus ".fileprovider", and the path comes from the
        // cache-path entry for updates.
        assertEquals("content://com.pelrenia.app.fileprovider/updates/update.apk",
            install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedApkDownloadToastsAndInstallsNothing() throws Exception {
        // The APK file is never written, so the server returns 404, save returns false and no
        // install intent is started.
        serveUpdate(9, "https://app.example/updates/missing.apk");
        MainActivity activity = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog())
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("下載失敗", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        // An equal versionCode is not newer, so no dialog appears.
        serveUpdate(BuildConfig.VERSION_CODE, "https://app.example/updates/pelrenia.apk");
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void malformedUpdateListShowsNothing() throws Exception {
        // Truncated JSON makes the parser throw, which the check swallows.
        Files.write(served("updates/android.json"), "{\"versionCode\":".getBytes());
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static MainActivity launch() throws InterruptedException {
        // setup drives the activity through create, start and resume, and this starts the update
        // check thread.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** 先執行主執行緒上待辦的工作（如按鈕點擊），等待 UpdateChecker 的背景工作結束，再執行它交回的工作 */
    private static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // getAllStackTraces is a snapshot, so only threads alive at this moment are joined. Each
        // join is capped at ten seconds, and a thread started later is not waited for.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("UpdateChecker")) {
                t.join(10_000);
            }
        }
        // The background threads post their results with runOnUiThread, and those posts run only
        // on this second idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView webView(MainActivity activity) {
        // This relies on the WebView being the first child of the content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("st", Context.MODE_PRIVATE);
    }

    private static Path served(String path) {
        return served.getRoot().toPath().resolve(path);
    }

    private static void serveUpdate(int versionCode, String apkUrl) throws Exception {
        // versionName is fixed at 0.1.8, which the dialog message test asserts.
        String json = "{\"versionCode\":" + versionCode + ",\"versionName\":\"0.1.8\","
            + "\"apkUrl\":\"" + apkUrl + "\"}";
        Files.write(served("updates/android.json"), json.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static class FakePermissionRequest extends PermissionRequest {
        /**
         * The default origin is the web origin, so an unchanged request counts as coming from the
         * app's own page.
         */
        Uri origin = Uri.parse(Config.webOrigin());
        String[] granted;
        boolean denied;

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            // A fresh array is returned each call, so tests compare contents with
            // assertArrayEquals, not identity.
            return new String[] {RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            // This stays null until grant is called, so null means the request is still unanswered
            // or was refused.
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }
}
