package telvinor.matainwork.com

import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(intent: Intent = Intent()): WebView =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().findViewById<WebView>(R.id.wv)!!

    @Test
    fun launchLoadsTheStartUrlWithJavaScriptAndTheBridge() {
        val wv = launch()
        assertEquals("https://webapp.example", shadowOf(wv).lastLoadedUrl)
        assertTrue(wv.settings.javaScriptEnabled)
        assertNotNull(shadowOf(wv).getJavascriptInterface("AndroidShareHandler"))
        assertEquals("https://other.example/page", shadowOf(launch(Intent().putExtra("load_url", "https://other.example/page"))).lastLoadedUrl)
    }
}
