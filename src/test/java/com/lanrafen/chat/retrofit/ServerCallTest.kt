/*
 * Robolectric tests of the getUrl call and of how BaseSubscriber turns an envelope into onSuccess
 * or onError; Recorder keeps the last value each callback received.
 */
package com.lanrafen.chat.retrofit

import appserver.AppServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import telvinor.matainwork.com.retrofit.Response

@RunWith(RobolectricTestRunner::class)
class ServerCallTest {
    private class Recorder : BaseSubscriber<String>() {
        var success: String? = null
        var error: Triple<Int, String, Throwable?>? = null
        override fun onSuccess(t: String) { success = t }
        override fun onError(code: Int, msg: String, t: Throwable?) { error = Triple(code, msg, t) }
    }

    @Test
    fun getUrlGivesTheServersUrlAndANetworkErrorOnceItIsGone() {
        val server = AppServer.start(0, "https://webapp.example/home")
        // Port 0 lets the system pick a free port, and the base URL property is pointed at it
        // before api is called.
        System.setProperty("retrofits.baseUrl", "http://127.0.0.1:${server.address.port}")
        // AppServer returns the URL only for a request with Basic authorization, so this holds
        // only if the call sends one.
        assertEquals("https://webapp.example/home", Recorder().also { api.getUrl().blockingSubscribe(it) }.success)
        server.stop(0)
        val (code, msg, t) = Recorder().also { api.getUrl().blockingSubscribe(it) }.error!!
        assertEquals(-9999 to "网络错误", code to msg)
        assertNotNull(t)
    }

    @Test
    fun anAnswerThatIsNotOkReachesOnErrorWithItsCodeAndMsg() {
        assertEquals(Triple(401, "unauthorized", null), Recorder().apply { onNext(Response(401, "unauthorized", null)) }.error)
        // A null msg reaches onError as "fail", and an answer that is not ok carries no Throwable.
        assertEquals(Triple(500, "fail", null), Recorder().apply { onNext(Response(500, null, null)) }.error)
    }
}
