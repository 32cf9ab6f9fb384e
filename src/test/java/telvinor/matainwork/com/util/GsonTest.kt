/*
 * Robolectric tests of the shared gson instance and the fromJson and toJson helpers, checking that
 * values of the wrong JSON type turn into zero, false or text rather than failing the parse.
 */
package telvinor.matainwork.com.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GsonTest {
    class Box(val n: Int = 5, val f: Float = 5f, val b: Boolean = true, val s: String = "5")

    class Boxed(val n: Int? = 5, val f: Float? = 5f, val b: Boolean? = true)

    private fun Box.fields() = listOf(n, f, b, s)

    @Test
    fun lenientAdaptersTurnOddValuesIntoDefaults() {
        /**
         * An array or object where a number or boolean belongs gives 0 or false, an object for a
         * String comes back as its JSON text, and in the next case a missing key keeps the
         * constructor default.
         */
        assertEquals(listOf(0, 0f, false, """{"a":1}"""), gson.fromJson("""{"n":[1],"f":{"a":1},"b":[true],"s":{"a":1}}""", Box::class.java).fields())
        assertEquals(listOf(0, 0f, true, "5"), gson.fromJson("""{"n":"abc","f":"x","b":true}""", Box::class.java).fields())
        val boxed = """{"n":"abc","f":[1],"b":{"a":1}}""".fromJson<Boxed>()!!
        assertEquals(listOf(0, 0f, false), listOf(boxed.n, boxed.f, boxed.b))
        assertEquals(listOf(1, 0), """[1,"x"]""".fromJson<List<Int>>())
    }

    @Test
    fun toJsonAndFromJsonKeepTypesAndEmptiness() {
        assertEquals("", (null as Box?).toJson())
        assertEquals(listOf(1, 2f, false, "t"), """[{"n":1,"f":2,"b":false,"s":"t"}]""".fromJson<List<Box>>()!!.single().fields())
        assertNull("".fromJson<Box>())
    }
}
