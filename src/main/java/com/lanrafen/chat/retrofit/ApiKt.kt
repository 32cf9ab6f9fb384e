package com.lanrafen.chat.retrofit

val api: Api by lazy {
    Retrofits.retrofit.create(Api::class.java)
}
