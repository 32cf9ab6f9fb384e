package telvinor.matainwork.com.retrofit

/**
 * The server's envelope: [data] is only meaningful when [isOk].
 */
class Response<T>(val code: Int, val msg: String?, val data: T?) {
    fun isOk() = code == 200
}
