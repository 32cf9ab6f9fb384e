/*
 * Robolectric tests of the Externs helpers: typed Intent extras and start, the emptiness rules
 * behind not, or, ifn and contains, date text round trips, and the threading of io and delay.
 */
package telvinor.matainwork.com.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import telvinor.matainwork.com.MainActivity
import java.io.IOException
import java.text.ParseException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ExternsTest {
    /**
     * A data class, so equality compares fields after the JSON round trip; it is neither
     * Parcelable nor Serializable, so set stores it as JSON text.
     */
    data class Point(val x: Int, val tags: List<String>)

    @Test
    fun intentExtrasRoundTripByTypeAndMissingKeysGiveDefaults() {
        val uri = Uri.parse("content://a/1")
        val list = arrayListOf("s")
        val intent = Intent()
        /**
         * Uri takes the Parcelable branch and ArrayList the Serializable one, while Point falls
         * through to JSON and get parses it back through a TypeToken.
         */
        mapOf("s" to "text", "b" to true, "i" to 7, "l" to 8L, "f" to 1.5f, "d" to 2.5, "p" to uri, "z" to list, "o" to Point(1, listOf("a")))
            .forEach { (k, v) -> intent.set(k, v) }
        assertEquals(listOf("text", true, 7, 8L, 1.5f, 2.5, uri, list, Point(1, listOf("a"))), listOf(intent.get<String>("s"),
            intent.get<Boolean>("b"), intent.get<Int>("i"), intent.get<Long>("l"), intent.get<Float>("f"), intent.get<Double>("d"),
            intent.get<Uri>("p"), intent.get<ArrayList<String>>("z"), intent.get<Point>("o")))
        /**
         * Missing primitive keys give false or zero, while String, Parcelable and JSON-typed keys
         * give null.
         */
        assertEquals(listOf(false, 0, 0L, 0f, 0.0, null, null, null), listOf(intent.get<Boolean>("-"), intent.get<Int>("-"),
            intent.get<Long>("-"), intent.get<Float>("-"), intent.get<Double>("-"), intent.get<String>("-"), intent.get<Uri>("-"), intent.get<Point>("-")))
    }

    @Test
    fun startOpensTheActivityWithItsExtras() {
        // get() builds the activity without running its lifecycle, which is enough for it to start
        // another activity.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        activity.start<MainActivity>("load_url" to "https://webapp.example/x")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("https://webapp.example/x", started.get<String>("load_url"))
    }

    @Test
    fun emptinessAndTextRules() {
        // Only an Int equals the Int 0, so 0 is empty but 0L and 0.0 are not; Any() falls to the
        // else branch.
        assertTrue(listOf(null, 0, false, "", emptyList<Int>(), emptyMap<Int, Int>(), arrayOf<Int>()).all { it.not() })
        assertFalse(listOf(0L, 0.0, 1, true, "a", listOf(1), mapOf(1 to 1), arrayOf(1), Any()).any { it.not() })
        assertEquals(listOf("b", "a"), listOf("" or "b", "a" or "b"))
        // Worked example: "" is empty, so its lambda never runs and the result is null, while "a"
        // gives its length 1.
        assertEquals(listOf(null, 1), listOf("".ifn { it.length }, "a".ifn { it.length }))
        assertEquals(listOf(false, false, false, false, true), listOf(null contains "a", "abc" contains null, "" contains "a", "abc" contains "", "abc" contains "b"))
        assertEquals(listOf(true, false, false), listOf("abc" match "a.c", "abcd" match "a.c", null match ".*"))
        assertNull(trys<Int> { throw IllegalStateException() })
    }

    @Test
    fun formatAndToTimeRoundTrip() {
        // Both directions use the same default pattern, locale and time zone, so the text comes
        // back unchanged.
        assertEquals("2026-12-17 10:20:30", "2026-12-17 10:20:30".toTime().format())
        assertEquals("" to 0L, (null as Long?).format() to (null as String?).toTime())
        assertThrows(ParseException::class.java) { "yesterday".toTime() }
    }

    @Test
    fun ioRunsTheBlockThenTheCallbackOnTheMainLooper() {
        val seen = CopyOnWriteArrayList<String>()
        // The block runs on an RxJava io thread, so the main looper is not its looper there, and
        // the callback is posted back to main.
        io { seen += "block on main: ${Looper.myLooper() == Looper.getMainLooper()}" }
            .then { seen += "then on main: ${Looper.myLooper() == Looper.getMainLooper()}" }
        val deadline = System.currentTimeMillis() + 10_000
        // The callback waits on the main looper, so the looper is idled repeatedly until both
        // entries arrive or 10 s pass.
        while (seen.size < 2 && System.currentTimeMillis() < deadline) ShadowLooper.idleMainLooper().also { Thread.sleep(10) }
        assertEquals(listOf("block on main: false", "then on main: true"), seen)

        val uncaught = CopyOnWriteArrayList<Throwable>()
        // A failing block must not surface as an uncaught exception; the main looper is idled for
        // a full second so a stray error has time to appear.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> uncaught += e }
        io { throw IOException("offline") }.then { seen += "then after a failure" }
        val failureDeadline = System.currentTimeMillis() + 1_000
        while (System.currentTimeMillis() < failureDeadline) ShadowLooper.idleMainLooper().also { Thread.sleep(10) }
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(listOf<Throwable>(), uncaught)
        assertEquals(2, seen.size)

        var ran = false
        delay(500) { ran = true }
        // The main looper's clock is advanced by hand: at 499 ms the delayed task is still
        // pending, and one more millisecond runs it.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS)
        assertFalse(ran)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertTrue(ran)
    }
}
