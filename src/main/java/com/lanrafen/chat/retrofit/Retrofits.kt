/*
 * Builds one lazily initialised OkHttpClient and Retrofit pair that all API interfaces share, with
 * Gson conversion and RxJava2 call adapters.
 */
package com.lanrafen.chat.retrofit

import telvinor.matainwork.com.util.gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object Retrofits {
    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    @JvmStatic
    val retrofit: Retrofit by lazy {
        // The base URL comes from the retrofits.baseUrl system property and falls back to the
        // fixed default when it is unset. It is read only once, on first access.
        Retrofit.Builder()
            .baseUrl(System.getProperty("retrofits.baseUrl", "http://203.0.113.10:8088"))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            .build()
    }

    inline fun <reified T> create(): T {
        return retrofit.create(T::class.java)
    }
}
