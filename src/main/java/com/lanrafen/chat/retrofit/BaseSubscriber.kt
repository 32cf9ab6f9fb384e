/*
 * Turns Response-wrapped stream items into two callbacks. onNext sends OK responses to onSuccess
 * and routes other or null responses through fail. Stream errors are logged and then passed to the
 * three-argument onError.
 */
package com.lanrafen.chat.retrofit

import android.util.Log
import telvinor.matainwork.com.retrofit.Response
import io.reactivex.subscribers.DisposableSubscriber

open class BaseSubscriber<T> : DisposableSubscriber<Response<T>>() {

    open fun onSuccess(t: T) {}
    open fun onError(code: Int, msg: String, t: Throwable?) {}

    /**
     * This is final, so subclasses react only through onSuccess and onError. A null item produces
     * code -9999.
     */
    final override fun onNext(res: Response<T>?) {
        if (res != null) {
            if (res.isOk()) {
                onSuccess(res.data as T)
            } else {
                fail(res.code, res.msg ?: "fail")
            }
        } else {
            fail(-9999, "fail")
        }
    }

    final override fun onError(t: Throwable?) {
        Log.e("http", t?.toString() ?: "")
        t?.printStackTrace()
        onComplete()
        onError(-9999, "网络错误", t)
    }

    private fun fail(code: Int, msg: String) {
        onError(code, msg, null)
    }

    override fun onComplete() {

    }
}
