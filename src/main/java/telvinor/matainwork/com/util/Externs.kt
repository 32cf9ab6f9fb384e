package telvinor.matainwork.com.util

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import com.google.gson.reflect.TypeToken
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.reflect.KClass

val mainHandler = Handler(Looper.getMainLooper())

/**
 * class extend
 */
fun <A:KClass<*>,B:KClass<*>>A.extend(that:B)=that.javaObjectType.isAssignableFrom(this.javaObjectType)

fun Intent.set(k:String, v:Any?){
    // Parcelable is tested before Serializable, so a value implementing both goes in as
    // Parcelable. Other types are stored as JSON text, or "" if that fails.
    if (v!=null) when (v) {
        is String -> putExtra(k, v)
        is Boolean -> putExtra(k, v)
        is Int -> putExtra(k, v)
        is Long -> putExtra(k, v)
        is Double -> putExtra(k, v)
        is Float -> putExtra(k, v)
        is Parcelable -> putExtra(k, v)
        is Serializable -> putExtra(k, v)
        else -> putExtra(k, trys { gson.toJson(v,Any::class.java) } ?: "")
    }
}

/**
 * 简单获取intent中数据
 * val string = intent.get<String>("String")
 * val int = intent.get<Int>("Int")
 * val boolean = intent.get<Boolean>("Boolean")
 * val long = intent.get<Long>("Long")
 */
inline fun <reified T>Intent.get(k:String):T?{
    return when {
        // Missing primitive extras come back as false or 0, not null.
        T::class.extend(String::class) -> getStringExtra(k) as T?
        T::class.extend(Boolean::class) -> getBooleanExtra(k,false) as T
        T::class.extend(Int::class) -> getIntExtra(k,0) as T
        T::class.extend(Long::class) -> getLongExtra(k,0L) as T
        T::class.extend(Float::class) -> getFloatExtra(k,0f) as T
        T::class.extend(Double::class) -> getDoubleExtra(k,0.0) as T
        T::class.extend(Parcelable::class) -> getParcelableExtra<Parcelable>(k) as T?
        T::class.extend(Serializable::class) -> getSerializableExtra(k) as T?
        else->getStringExtra(k).let {
            // Only a non-empty extra is parsed as JSON; a missing or empty extra, or one that
            // fails to parse, gives null.
            if (it!=null&&!it.not()) trys { gson.fromJson<T>(it,object : TypeToken<T>() {}.type) } else null
        } as T?
    }
}

/**
 * Starts [T] as an [Activity] or a [Service], putting [pairs] into the intent extras.
 */
inline fun <reified T:Context> Context.start(vararg pairs:Pair<String,Any?>){
    val intent = Intent(this, T::class.java)
    pairs.forEach {
        intent.set(it.first,it.second)
    }
    when{
        // A Context that is neither an Activity nor a Service starts nothing.
        T::class.extend(Activity::class)-> { startActivity(intent) }
        T::class.extend(Service::class)-> { startService(intent) }
    }
}

fun delay(l:Long,callback:()->Unit){ mainHandler.postDelayed(callback,l) }
fun delay(l:Long,callback:Runnable){ mainHandler.postDelayed(callback,l) }
fun post(callback:()->Unit)=mainHandler.post(callback)
fun post(callback: Runnable)=mainHandler.post(callback)

fun io(block:()->Unit):Then{
    val s = Then()
    // The callback is read only when the work finishes, so it can be set on the returned Then
    // afterwards. It runs on the main thread, and only when the block did not throw; an
    // exception from the block is printed.
    Flowable.fromCallable { block() }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({s.block?.invoke()}, {it.printStackTrace()})
    return s
}

/**
 * Returns [o] when this is empty in the sense of [not], otherwise this.
 */
infix fun <T> T?.or(o:T?):T?= if(this.not()) o else this

/**
 * String.contains
 */
infix fun CharSequence?.contains(other: CharSequence?):Boolean{
    when{
        // Returns false when either side is null or empty, unlike String.contains, which is true
        // for an empty needle.
        this.not() -> return false
        other.not() -> return false
        else -> return this!!.contains(other!!, false)
    }
}

infix fun CharSequence?.match(regex:String):Boolean{
    if (this==null) return false
    // The whole text must match, not just a part of it.
    return Regex(regex).matches(this)
}

/**
 * Runs [block] and prints any exception instead of throwing it.
 */
@Suppress("unused")
inline fun Try(block:() -> Unit){try {block()}catch (e:Exception) {e.printStackTrace()}}

fun <T> trys(block:() -> T):T?{
    var result:T? = null
    // A null result cannot be told apart from a caught exception.
    try {result = block()} catch (e:Exception) {e.printStackTrace()}
    return result
}

/**
 * Runs i only for a receiver that is not empty under not(); otherwise returns null.
 */
fun <T, R> T.ifn(i:(T)->R) = if(this?.not()==false) i(this) else null

/**
 * True for null, integer zero, false, and empty text, collections, maps or arrays.
 */
operator fun Any?.not():Boolean= when (this) {
    // Only an Int zero counts as empty, since equals compares boxed types; 0L and 0.0 do not.
    null -> true
    is Number -> this == 0
    is Boolean -> !this
    is CharSequence -> isEmpty()
    is Collection<*> -> isEmpty()
    is Map<*, *> -> isEmpty()
    is Array<*> -> size == 0
    else -> false
}

fun Long?.format(format:String="yyyy-MM-dd HH:mm:ss"):String{
    val dateFormat = SimpleDateFormat(format,Locale.getDefault())
    if (this==null) return ""
    return dateFormat.format(this)
}

@Throws(ParseException::class)
fun String?.toTime(format:String="yyyy-MM-dd HH:mm:ss"):Long{
    if (this==null) return 0L
    val dateFormat = SimpleDateFormat(format,Locale.getDefault())
    // Text that does not match the format throws ParseException; a null receiver gives 0.
    dateFormat.parse(this)?.let { return it.time }?:return 0L
}

/**
 * not(x) is x.not(); its JVM name keeps it apart from the extension's.
 */
@JvmName("notOf")
fun not(o: Any?): Boolean = o.not()
