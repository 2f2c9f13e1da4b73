/*
 * Checks a JSON version list for a newer build and, if the user agrees, downloads the APK and
 * opens the system installer on it. checkAsync fetches and parses the list on a background thread.
 * It posts the dialog to the UI thread only when the listed versionCode is above the running one.
 * downloadAndInstall shows a non-cancelable progress dialog and saves the file on a second
 * background thread. It then returns to the UI thread to dismiss the dialog and either start the
 * install intent or show a failure toast. Both threads are named "UpdateChecker", and both network
 * reads go through download, which accepts only HTTP 200.
 */
package com.pelrenia.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * App 內更新：讀取 Config.updateJsonUrl() 的版本清單
 * {"versionCode":9,"versionName":"0.1.8","apkUrl":"https://..."}，有新版時詢問、下載並開啟安裝程式
 */
public class UpdateChecker {

    private final Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public void checkAsync() {
        new Thread(() -> {
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                download(Config.updateJsonUrl(), body);
                // A missing key or a wrong value type makes getInt or getString throw
                // JSONException, and so does truncated JSON. The catch below swallows it, so a bad
                // list shows nothing.
                JSONObject info = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
                // Equal counts as not newer: a list saying 9 against a build whose VERSION_CODE is
                // 9 returns here silently.
                if (info.getInt("versionCode") <= BuildConfig.VERSION_CODE) {
                    return;
                }
                String versionName = info.getString("versionName");
                String apkUrl = info.getString("apkUrl");
                activity.runOnUiThread(() -> showDialog(versionName, apkUrl));
            } catch (Exception e) {
                // 網路錯誤或清單格式不符：不提示
            }
        }, "UpdateChecker").start();
    }

    private void showDialog(String versionName, String apkUrl) {
        // The check can finish after the activity has begun finishing, and then no dialog is built
        // on it.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
            .setTitle(R.string.update_title)
            .setMessage(activity.getString(R.string.update_message, versionName))
            .setPositiveButton(R.string.update_now, (d, w) -> downloadAndInstall(apkUrl))
            .setNegativeButton(R.string.update_later, null)
            .show();
    }

    private void downloadAndInstall(String apkUrl) {
        AlertDialog progress = new AlertDialog.Builder(activity)
            .setMessage(R.string.updating)
            .setCancelable(false)
            .show();
        // 與 res/xml/file_paths.xml 的 cache-path updates/ 相同
        File apk = new File(new File(activity.getCacheDir(), "updates"), "update.apk");
        new Thread(() -> {
            // The file name is fixed, and FileOutputStream truncates it, so each attempt
            // overwrites the previous update.apk.
            boolean saved = save(apkUrl, apk);
            activity.runOnUiThread(() -> {
                progress.dismiss();
                if (saved) {
                    install(apk);
                } else {
                    Toast.makeText(activity, "下載失敗", Toast.LENGTH_SHORT).show();
                }
            });
        }, "UpdateChecker").start();
    }

    private static boolean save(String url, File file) {
        // The mkdirs result is ignored. If the folder cannot be made, opening the stream throws
        // FileNotFoundException, an IOException, and save returns false.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            download(url, out);
            return true;
        } catch (IOException e) {
            // Any IOException, including the non-200 status thrown by download, becomes false,
            // which the caller turns into the failure toast.
            return false;
        }
    }

    private void install(File apk) {
        // The authority must equal the provider's declared authority, and the file must lie under
        // a path it exposes, hence the updates subfolder of the cache dir.
        Uri uri = FileProvider.getUriForFile(activity,
            BuildConfig.APPLICATION_ID + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /** 僅接受 HTTP 200，其餘狀態視為失敗 */
    private static void download(String url, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
        } finally {
            // Runs whether the copy succeeds or the status check throws, so the connection is
            // released on both paths.
            conn.disconnect();
        }
    }
}
