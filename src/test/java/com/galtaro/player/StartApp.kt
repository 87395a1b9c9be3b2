package com.galtaro.player

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: opens the app as Android's launcher does and prints what it shows (see README). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Site.launch().get()
        val web = shadowOf(Site.web(activity))
        println("${activity.javaClass.name} shows ${web.lastLoadedUrl}; bridge AndroidPlayer registered: ${web.getJavascriptInterface("AndroidPlayer") != null}")
    }
}
