/*
 * Fixed service addresses: the page origin the WebView loads, the API and WebSocket bases passed
 * to that page, and the update manifest location.
 */
package com.pelrenia.app;

/**
 * PelreNia 服務網址設定
 */
public final class Config {

    public static final boolean USE_LOCAL = false;

    private Config() {}

    /** Web 頁面主網址 */
    public static String webOrigin() {
        return "https://app.example/";
    }

    /** API 基底（含 /api） */
    public static String apiBase() {
        return "https://app.example/api";
    }

    /** WebSocket 基底 */
    public static String wsBase() {
        return "wss://app.example";
    }

    /** App 內更新版本清單 */
    public static String updateJsonUrl() {
        return "https://app.example/updates/android.json";
    }
}
