/*
 * Robolectric tests of MainActivity. Each check launches a fresh activity and then drives its
 * WebView's client and chrome client directly through shadows instead of loading real pages.
 * Results are read back from what the shadows recorded: the last loaded URL, the next started
 * activity, the latest toast, and the history and goBack count. Installed apps, browsers and
 * granted permissions are faked on the application and package manager before the call that needs
 * them. Bridge tests call the JavaScript interface object itself, and the download test serves a
 * file from a local HTTP server.
 */
package telvinor.matainwork.com

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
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
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs the activity through create, start and resume, so onCreate has already
     * configured the WebView and loaded its page.
     */
    private fun launch(intent: Intent = Intent()): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private val MainActivity.wv get() = findViewById<WebView>(R.id.wv)!!

    /** What the WebViewClient answers for a link, and the activity it started, if any. */
    private fun MainActivity.open(link: String): Pair<Boolean, Intent?> {
        // A minimal main-frame GET request with a gesture; only getUrl carries the link under
        // test.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // nextStartedActivity takes the intent off the shadow's queue, and null means nothing was
        // started, so a fresh activity per check keeps earlier starts out.
        return shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, request) to shadowOf(this).nextStartedActivity
    }

    private fun assertViews(link: String, started: Intent?) {
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals(link, started.dataString)
    }

    @Test
    fun launchLoadsTheStartUrlWithJavaScriptAndTheBridge() {
        val wv = launch().wv
        // With no load_url extra the start URL is loaded; the last assertion shows that the extra
        // replaces it.
        assertEquals("https://webapp.example", shadowOf(wv).lastLoadedUrl)
        assertTrue(wv.settings.javaScriptEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.settings.mixedContentMode)
        assertNotNull(shadowOf(wv).getJavascriptInterface("AndroidShareHandler"))
        assertEquals("https://other.example/page", shadowOf(launch(Intent().putExtra("load_url", "https://other.example/page")).wv).lastLoadedUrl)
    }

    @Test
    fun paymentLinkGoesOutsideWithoutTheAlipayFlag() {
        // Worked example: the query alipay=1&alipay=0&x=1 comes out as alipay=1&x=1, so only the
        // alipay=0 pair is dropped and the rest keep their order.
        val (handled, started) = launch().open("https://webapp.example/pay?alipay=1&alipay=0&x=1")
        assertTrue(handled)
        assertViews("https://webapp.example/pay?alipay=1&x=1", started)
    }

    @Test
    fun offHostLinkGoesToABrowserOrToasts() {
        val link = "https://elsewhere.example/a"
        // No app resolves the browser intent yet, so the link is still consumed but only a toast
        // appears.
        assertEquals(true to null, launch().open(link))
        assertEquals("未找到浏览器应用", ShadowToast.getTextOfLatestToast())
        // The app's host name inside the query does not count; the link is judged by its own host.
        assertEquals(true to null, launch().open("https://elsewhere.example/a?from=webapp.example"))

        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        // Registers an activity for exactly this ACTION_VIEW intent, so the browser lookup now
        // succeeds.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser)
        val (handled, started) = launch().open(link)
        assertTrue(handled)
        assertViews(link, started)
    }

    @Test
    fun httpLinkOnTheHostStaysInTheWebView() {
        // false lets the WebView load the page itself, and nothing is started.
        assertEquals(false to null, launch().open("https://webapp.example/next"))
    }

    @Test
    fun otherSchemeOnTheHostGoesToItsAppOrToasts() {
        // A non-http scheme on the app's own host is sent out as ACTION_VIEW rather than loaded in
        // the WebView.
        val link = "market://webapp.example/app"
        val (handled, started) = launch().open(link)
        assertTrue(handled)
        assertViews(link, started)

        // By default Robolectric starts intents without checking that anything handles them; with
        // this on, startActivity throws ActivityNotFoundException, which the activity answers with
        // a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertEquals(true to null, launch().open(link))
        assertEquals("请安装app", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backKeyReloadsTheStartFromMataPagesElseGoesBackOrLeaves() {
        val fromMata = launch()
        // A URL carrying isfromMata=1 makes back reload the start URL instead of going back in
        // history.
        fromMata.wv.loadUrl("https://webapp.example/x?isfromMata=1")
        fromMata.onBackPressed()
        assertEquals("https://webapp.example", shadowOf(fromMata.wv).lastLoadedUrl)
        assertFalse(fromMata.isFinishing)

        val withHistory = launch()
        // Two history entries make canGoBack true, so back calls goBack once and keeps the
        // activity open.
        shadowOf(withHistory.wv).pushEntryToHistory("https://webapp.example")
        shadowOf(withHistory.wv).pushEntryToHistory("https://webapp.example/next")
        withHistory.onBackPressed()
        assertEquals(1, shadowOf(withHistory.wv).goBackInvocations)
        assertFalse(withHistory.isFinishing)

        val atStart = launch()
        // With no history and no marker in the URL, back finishes the activity.
        atStart.onBackPressed()
        assertTrue(atStart.isFinishing)
    }

    @Test
    fun ownPageRequestsAreGrantedAlertsConfirmedAndSslErrorsCancelled() {
        val wv = launch().wv
        val chrome = shadowOf(wv).webChromeClient
        /** What a page of [origin] is granted, or null when it is denied. */
        fun granted(origin: String): List<String>? {
            // The sentinel tells a request left unanswered apart from a denied one, which sets
            // null.
            var answer: List<String>? = listOf("unanswered")
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>?) { answer = resources!!.toList() }
                override fun deny() { answer = null }
            })
            return answer
        }
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted("https://webapp.example"))
        // The host name appearing only in the path is denied, so the origin's host is what is
        // compared.
        assertNull(granted("https://elsewhere.example/webapp.example"))

        var confirmed: Boolean? = null
        // The receiver sees result true only after confirm(); returning true tells the WebView not
        // to show its own dialog.
        assertTrue(chrome.onJsAlert(wv, "https://webapp.example", "hi", JsResult { confirmed = it.result }))
        assertEquals(true, confirmed)

        var cancelled = false
        // The SslError passed is null, so this passes only if the handler is cancelled without
        // reading it; cancelling stops the page from loading.
        shadowOf(wv).webViewClient.onReceivedSslError(wv, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)
    }

    /** Opens the page's file chooser; the returned list gets what the page's callback receives. */
    private fun MainActivity.chooseFile(): MutableList<Array<Uri>?> {
        val received = mutableListOf<Array<Uri>?>()
        // FileChooserParams is null; every value the page's callback gets is appended, so an empty
        // list means it was never called.
        shadowOf(wv).webChromeClient.onShowFileChooser(wv, ValueCallback { received += it }, null)
        return received
    }

    @Test
    fun pictureUploadWithPermissionsOffersGalleryAndCameraAndHandsBackThePick() {
        // Both permissions are granted before launch, because the permission request checks the
        // system's grants when it is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val activity = launch()
        /** What the page receives for a chooser result, and the camera's output uri. */
        fun chosen(resultCode: Int, data: Intent?): Pair<Array<Uri>?, Uri> {
            val received = activity.chooseFile()
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
            val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            // The camera writes to a FileProvider uri under the app's authority, and that uri is
            // what a photo result hands back.
            val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            assertEquals("telvinor.matainwork.com.fileprovider", output.authority)
            assertTrue(output.path!!.endsWith("/output_image.jpg"))
            // Delivering the result ends this chooser; each call to chosen opens a new one with
            // its own callback, and single() checks that the callback fired exactly once.
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            return received.single() to output
        }
        val picked = Uri.parse("content://media/external/images/1")
        // RESULT_OK with data gives the picked uri, RESULT_OK without data means a photo and gives
        // the camera output uri, and a cancel gives null.
        assertArrayEquals(arrayOf(picked), chosen(Activity.RESULT_OK, Intent().setData(picked)).first)
        val (photo, output) = chosen(Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(output), photo)
        assertNull(chosen(Activity.RESULT_CANCELED, null).first)
    }

    @Test
    fun pictureUploadWithoutPermissionsOpensTheSettingsAndToasts() {
        val activity = launch()
        // Without the grants the page's callback gets null at once, so the page is not left
        // waiting, and the app details settings page opens instead.
        assertEquals(listOf<Array<Uri>?>(null), activity.chooseFile())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:telvinor.matainwork.com", settings.dataString)
        // The toast is a custom view whose android.R.id.message view holds the text.
        assertTrue(ShadowToast.showedCustomToast("获取权限失败", android.R.id.message))
    }

    @Test
    fun startForResultHandsOnTheResult() {
        val activity = launch()
        val results = mutableListOf<Pair<Boolean, Intent?>>()
        val pick = Intent(Intent.ACTION_PICK)
        // startForResult starts the intent with request code 7 and routes its results to the
        // callback, with success meaning RESULT_OK.
        activity.startForResult(7, pick) { success, data -> results += success to data }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(pick to 7, started.intent to started.requestCode)
        val data = Intent().setData(Uri.parse("content://picked/1"))
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, data)
        // Both results reach the same callback, so it stays registered after the first one.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(true to data, false to null), results)
    }

    /**
     * The object registered under AndroidShareHandler, cast so that its methods can be called
     * directly.
     */
    private val MainActivity.bridge get() = shadowOf(wv).getJavascriptInterface("AndroidShareHandler") as MainActivity.JavaScriptShareInterface

    @Test
    fun downFileSavesTheUrlsBytesInTheCache() {
        val bytes = "served bytes".toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Sends exactly the declared length and closes the body, which ends the response.
        server.createContext("/files/a.txt") { it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.use { body -> body.write(bytes) } }
        server.start()
        try {
            val activity = launch()
            val url = "http://127.0.0.1:${server.address.port}/files/a.txt"
            activity.bridge.downFile(url)
            // The file name is the URL's hashCode plus .txt; the port is part of the URL, so the
            // name differs from run to run.
            val file = File(activity.cacheDir, "${url.hashCode()}.txt")
            val deadline = System.currentTimeMillis() + 10_000
            // downFile works in the background, so the file is polled every 20 ms for up to 10 s
            // until its bytes match; a file that never appears makes readBytes throw below.
            while (!(file.exists() && file.readBytes().contentEquals(bytes)) && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertArrayEquals(bytes, file.readBytes())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun gotoTangLiaoOpensTheChatAppOrItsDownloadPage() {
        val missing = launch()
        missing.bridge.gotoTangLiao()
        assertEquals("未安装", ShadowToast.getTextOfLatestToast())
        // With the chat app missing, a toast shows and its download page opens through
        // ACTION_VIEW.
        assertViews("https://downloads.example/app", shadowOf(missing).nextStartedActivity)

        val chat = ComponentName("com.tanghua.chat", "com.tanghua.chat.Main")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(chat)
            // An activity with a MAIN and LAUNCHER filter makes the package launchable, and the
            // started intent must target that activity.
            addIntentFilterForActivity(chat, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val installed = launch()
        installed.bridge.gotoTangLiao()
        assertEquals(chat, shadowOf(installed).nextStartedActivity.component)
    }
}
