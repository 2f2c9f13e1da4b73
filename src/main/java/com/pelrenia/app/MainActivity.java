/*
 * Hosts the app as one full-screen WebView that loads the web origin from Config and passes the
 * page the API and WebSocket bases in two ways: a JavaScript bridge object and globals injected
 * after each page load. When the version code changes, it clears the WebView cache, history and
 * session cookies once, tracked in the "st" preferences. Camera and microphone requests from pages
 * on the app's own origin wait in pendingWebPermission until the runtime permissions are granted
 * or refused. Downloads go to the system DownloadManager, and an update check runs at launch and
 * on each resume.
 */
package com.pelrenia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code that ties the runtime permission dialog to its result in
     * onRequestPermissionsResult.
     */
    private static final int REQ_MEDIA = 42;

    private WebView webView;
    /**
     * The page's media request waiting on the runtime permission dialog; set by
     * handleWebPermission and cleared once granted or denied. Only one is held, so a later request
     * replaces an earlier one.
     */
    private PermissionRequest pendingWebPermission;

    // Web 頁面透過此物件取得網址
    public static class StBridge {
        /**
         * Registered as PelreNiaNative, so page script calls window.PelreNiaNative.apiBase(); only
         * methods with this annotation are reachable from JavaScript.
         */
        @JavascriptInterface
        public String apiBase() {
            return Config.apiBase();
        }

        @JavascriptInterface
        public String wsBase() {
            return Config.wsBase();
        }

        @JavascriptInterface
        public String platform() {
            return "android";
        }
    }

    /**
     * Settings, bridge and clients are all set up before loadUrl at the end, so the first page
     * already sees them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 最近任務列表顯示品牌色
        setTaskDescription(new ActivityManager.TaskDescription(
            "PelreNia", null, Color.parseColor("#2AABEE")));

        webView = new WebView(this);
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        setContentView(webView);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are kept for this WebView too, not only those of the loaded origin.
        cm.setAcceptThirdPartyCookies(webView, true);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setOffscreenPreRaster(true);

        // 版本升級時清除舊快取
        SharedPreferences stPrefs = getSharedPreferences("st", MODE_PRIVATE);
        // The stored value defaults to 0, so a fresh install also takes this branch; with
        // VERSION_CODE 8 and a stored 7, everything is cleared once and 8 is saved so later
        // launches skip it.
        if (stPrefs.getInt("cache_bust_v", 0) != BuildConfig.VERSION_CODE) {
            webView.clearCache(true);
            webView.clearHistory();
            cm.removeSessionCookies(null);
            stPrefs.edit().putInt("cache_bust_v", BuildConfig.VERSION_CODE).apply();
            // Flag read in onPageFinished and reset there after the next finished page.
            stPrefs.edit().putBoolean("purge_sw", true).apply();
        }
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Appends a marker to the default user agent so every request from this WebView carries
        // it.
        ws.setUserAgentString(ws.getUserAgentString() + " PelreNiaAndroid/0.1");

        webView.addJavascriptInterface(new StBridge(), "PelreNiaNative");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load, reloads included, so the globals below are set
                // again on each new document.
                SharedPreferences prefs = getSharedPreferences("st", MODE_PRIVATE);
                boolean needPurge = prefs.getBoolean("purge_sw", false);
                StringBuilder js = new StringBuilder();
                js.append("window.__ST_API_BASE__=");
                js.append(jsonString(Config.apiBase()));
                js.append(";window.__ST_WS_BASE__=");
                js.append(jsonString(Config.wsBase()));
                js.append(";window.__ST_PLATFORM__='android';");
                // Page code can listen for st-native-ready instead of polling for the globals.
                js.append("window.dispatchEvent(new Event('st-native-ready'));");
                // 頁面未顯示 0923-SW5／0923-TWEB 時，移除 Service Worker 與快取後重新載入一次
                js.append("(function(){try{var t=(document.body&&document.body.innerText)||'';");
                js.append("if(t.indexOf('0923-SW5')>=0||t.indexOf('0923-TWEB')>=0)return;");
                // The sessionStorage key allows one reload per tab session, so if the markers are
                // still absent after that reload the page is not reloaded again.
                js.append("var go=function(){if(sessionStorage.getItem('st_sw5_reload'))return;");
                js.append("sessionStorage.setItem('st_sw5_reload','1');location.reload();};");
                js.append("var p=Promise.resolve();");
                js.append("if(navigator.serviceWorker){p=p.then(function(){return navigator.serviceWorker.getRegistrations().then(function(rs){rs.forEach(function(r){r.unregister();});});});}");
                js.append("if(window.caches){p=p.then(function(){return caches.keys().then(function(ks){return Promise.all(ks.map(function(k){return caches.delete(k);}));});});}");
                // The reload runs whether cleanup succeeds or fails; a synchronous error is
                // swallowed and leaves the page as it is.
                js.append("p.then(go).catch(go);}catch(e){}})();");
                if (needPurge) {
                    prefs.edit().putBoolean("purge_sw", false).apply();
                }
                view.evaluateJavascript(js.toString(), null);
                // Writes in-memory cookies to persistent storage so the session survives the
                // process being killed.
                CookieManager.getInstance().flush();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Handling goes through the UI thread, where pendingWebPermission is read and
                // written.
                runOnUiThread(() -> handleWebPermission(request));
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype, long contentLength) {
                try {
                    DownloadManager.Request req =
                        new DownloadManager.Request(Uri.parse(url));
                    req.setMimeType(mimetype);
                    // DownloadManager makes its own request, so the WebView's cookie and user
                    // agent are copied onto it for downloads that need the session.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null) {
                        req.addRequestHeader("cookie", cookie);
                    }
                    req.addRequestHeader("User-Agent", userAgent);
                    // Title and saved file name come from the same guess, so the notification
                    // shows the name of the file in Downloads.
                    req.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    req.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(req);
                    Toast.makeText(MainActivity.this, "開始下載…", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "下載失敗", Toast.LENGTH_SHORT).show();
                }
            }
        });

        webView.loadUrl(Config.webOrigin());
        new UpdateChecker(this).checkAsync();
    }

    private void handleWebPermission(PermissionRequest request) {
        // 只有本服務的網頁能使用鏡頭與麥克風，連到的其他網站一律拒絕
        Uri own = Uri.parse(Config.webOrigin());
        Uri origin = request.getOrigin();
        if (!own.getScheme().equals(origin.getScheme())
                || !own.getAuthority().equals(origin.getAuthority())) {
            request.deny();
            return;
        }
        // Stored before the check so the grant can happen later from onRequestPermissionsResult if
        // a dialog is needed.
        pendingWebPermission = request;
        if (hasMediaPermissions()) {
            grantWebPermission(request);
        } else {
            ensureMediaPermissions();
        }
    }

    private void grantWebPermission(PermissionRequest request) {
        if (request == null) {
            return;
        }
        // Grants every resource the page asked for, e.g. both audio and video capture, once the
        // app-level permissions are held.
        request.grant(request.getResources());
        pendingWebPermission = null;
    }

    private boolean hasMediaPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void ensureMediaPermissions() {
        // Asks only for what is missing: with the microphone allowed and the camera not, the
        // dialog lists only CAMERA.
        List<String> need = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.CAMERA);
        }
        if (!need.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                need.toArray(new String[0]), REQ_MEDIA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If either permission is refused, nothing is granted and the pending request is denied;
        // empty results (a second ask while a dialog is open) leave it pending.
        if (requestCode == REQ_MEDIA && hasMediaPermissions()) {
            if (pendingWebPermission != null) {
                grantWebPermission(pendingWebPermission);
            }
        } else if (requestCode == REQ_MEDIA && grantResults.length > 0
                && pendingWebPermission != null) {
            pendingWebPermission.deny();
            pendingWebPermission = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the update check each time the activity returns to the foreground.
        if (webView != null) {
            new UpdateChecker(this).checkAsync();
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first and leaves the activity only when there is no
        // earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Wraps s as a JavaScript string literal: backslashes are doubled before quotes are escaped,
     * otherwise the backslash put before a quote would be doubled too; a"b\c becomes "a\"b\\c".
     */
    private static String jsonString(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
