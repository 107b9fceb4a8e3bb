package com.mimevex.android

import android.content.Context

/**
 * The application Robolectric uses in tests (found by its "Test" prefix). MainActivity's start
 * calls the licence server, so every test points it at a closed loopback port unless the test sets
 * its own stub URL (prefs mimevex_license_api / base_url).
 */
class TestMimeVexApplication : MimeVexApplication() {
    override fun onCreate() {
        super.onCreate()
        getSharedPreferences("mimevex_license_api", Context.MODE_PRIVATE).edit()
            .putString("base_url", "http://127.0.0.1:9").commit()
    }
}
