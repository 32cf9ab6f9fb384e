/*
 * Declares a Retrofit endpoint that returns a Flowable of Response-wrapped strings, plus a lazily
 * created shared implementation built from Retrofits.retrofit.
 */
package com.lanrafen.chat.retrofit

import telvinor.matainwork.com.retrofit.Response
import io.reactivex.Flowable
import retrofit2.http.GET
import retrofit2.http.Headers

interface Api {
    @GET("/url/get")
    @Headers("Authorization:Basic <BASIC_AUTH_CREDENTIALS>")
    fun getUrl(): Flowable<Response<String>>
}

val api: Api by lazy {
    Retrofits.retrofit.create(Api::class.java)
}
