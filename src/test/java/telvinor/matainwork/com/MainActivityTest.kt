package telvinor.matainwork.com

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(intent: Intent = Intent()): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private val MainActivity.wv get() = findViewById<WebView>(R.id.wv)!!

    /** What the WebViewClient answers for a link, and the activity it started, if any. */
    private fun MainActivity.open(link: String): Pair<Boolean, Intent?> {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, request) to shadowOf(this).nextStartedActivity
    }

    private fun assertViews(link: String, started: Intent?) {
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals(link, started.dataString)
    }

    @Test
    fun launchLoadsTheStartUrlWithJavaScriptAndTheBridge() {
        val wv = launch().wv
        assertEquals("https://webapp.example", shadowOf(wv).lastLoadedUrl)
        assertTrue(wv.settings.javaScriptEnabled)
        assertNotNull(shadowOf(wv).getJavascriptInterface("AndroidShareHandler"))
        assertEquals("https://other.example/page", shadowOf(launch(Intent().putExtra("load_url", "https://other.example/page")).wv).lastLoadedUrl)
    }

    @Test
    fun paymentLinkGoesOutsideWithoutTheAlipayFlag() {
        val (handled, started) = launch().open("https://webapp.example/pay?alipay=1&alipay=0&x=1")
        assertTrue(handled)
        assertViews("https://webapp.example/pay?alipay=1&x=1", started)
    }

    @Test
    fun offHostLinkGoesToABrowserOrToasts() {
        val link = "https://elsewhere.example/a"
        assertEquals(true to null, launch().open(link))
        assertEquals("未找到浏览器应用", ShadowToast.getTextOfLatestToast())

        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser)
        val (handled, started) = launch().open(link)
        assertTrue(handled)
        assertViews(link, started)
    }

    @Test
    fun httpLinkOnTheHostStaysInTheWebView() {
        assertEquals(false to null, launch().open("https://webapp.example/next"))
    }

    @Test
    fun otherSchemeOnTheHostGoesToItsAppOrToasts() {
        val link = "market://webapp.example/app"
        val (handled, started) = launch().open(link)
        assertTrue(handled)
        assertViews(link, started)

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertEquals(true to null, launch().open(link))
        assertEquals("请安装app", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backKeyReloadsTheStartFromMataPagesElseGoesBackOrLeaves() {
        val fromMata = launch()
        fromMata.wv.loadUrl("https://webapp.example/x?isfromMata=1")
        fromMata.onBackPressed()
        assertEquals("https://webapp.example", shadowOf(fromMata.wv).lastLoadedUrl)
        assertFalse(fromMata.isFinishing)

        val withHistory = launch()
        shadowOf(withHistory.wv).pushEntryToHistory("https://webapp.example")
        shadowOf(withHistory.wv).pushEntryToHistory("https://webapp.example/next")
        withHistory.onBackPressed()
        assertEquals(1, shadowOf(withHistory.wv).goBackInvocations)
        assertFalse(withHistory.isFinishing)

        val atStart = launch()
        atStart.onBackPressed()
        assertTrue(atStart.isFinishing)
    }

    @Test
    fun pageRequestsAreGrantedAlertsConfirmedAndSslErrorsCancelled() {
        val wv = launch().wv
        val chrome = shadowOf(wv).webChromeClient
        var granted: Array<String>? = null
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://webapp.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>?) { granted = resources }
            override fun deny() {}
        })
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)

        var confirmed: Boolean? = null
        assertTrue(chrome.onJsAlert(wv, "https://webapp.example", "hi", JsResult { confirmed = it.result }))
        assertEquals(true, confirmed)

        var cancelled = false
        shadowOf(wv).webViewClient.onReceivedSslError(wv, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)
    }
}
