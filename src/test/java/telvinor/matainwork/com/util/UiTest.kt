/*
 * Robolectric tests of the view helpers: text lookup by string id, where a null id gives empty
 * text, the click debounce, and the three visibility setters.
 */
package telvinor.matainwork.com.util

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import telvinor.matainwork.com.R

@RunWith(RobolectricTestRunner::class)
class UiTest {
    @Test
    fun textOfTheAppsStringIdsAndOfANullId() {
        assertEquals(listOf("Matainwork", "Matainwork", ""), listOf(getText(R.string.app_name), R.string.app_name.text(), (null as Int?).text()).map { it.toString() })
    }

    @Test
    fun onClickDropsASecondTapWithin300ms() {
        val view = View(RuntimeEnvironment.getApplication())
        var taps = 0
        view.onClick { taps++ }
        view.performClick()
        view.performClick()
        // Two clicks in a row count only once; the looper is idled so that any posted work runs
        // before counting.
        ShadowLooper.idleMainLooper()
        assertEquals(1, taps)
        // After 350 ms the 300 ms window has passed, so the third tap counts.
        Thread.sleep(350)
        view.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(2, taps)
    }

    @Test
    fun visibilityHelpers() {
        val view = View(RuntimeEnvironment.getApplication())
        assertEquals(listOf(View.GONE, View.INVISIBLE, View.VISIBLE),
            listOf(view::gone, view::invisable, view::visable).map { it(); view.visibility })
    }
}
