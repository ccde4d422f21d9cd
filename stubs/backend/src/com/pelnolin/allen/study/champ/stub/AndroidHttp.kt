package com.pelnolin.allen.study.champ.stub

import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory

/**
 * Host stand-in for Android's HTTP stack. On a device HttpURLConnection is OkHttp's and accepts
 * PATCH (RemoteApi.updateMe sends it); the JDK's, which Robolectric leaves in place, refuses it.
 * This routes http and https URLs through OkHttp, as Android does, once per JVM.
 */
internal object AndroidHttp {
    fun install() {
        synchronized(System.getProperties()) {
            if (System.getProperty(INSTALLED) != null) return
            @Suppress("DEPRECATION")
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
            System.setProperty(INSTALLED, "true")
        }
    }

    private const val INSTALLED = "studychamp.stub.okhttp-url-handler"
}
