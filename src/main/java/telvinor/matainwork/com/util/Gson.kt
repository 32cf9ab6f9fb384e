/*
 * Builds one lazily created Gson whose Int, Float, Boolean and String deserializers return a
 * default instead of a raw JSON value: 0, 0F, false or "" when the element is not a primitive or
 * trys yields null. Both the primitive and the boxed class are registered because Gson picks
 * adapters by exact type. toJson and fromJson send values through that instance.
 */
package telvinor.matainwork.com.util

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.reflect.TypeToken

val gson by lazy {
    GsonBuilder()
        .registerTypeAdapter(Float::class.javaPrimitiveType!!, gsonFloatAdapter)
        .registerTypeAdapter(Float::class.javaObjectType, gsonFloatAdapter)
        .registerTypeAdapter(Int::class.javaPrimitiveType!!, gsonIntAdapter)
        .registerTypeAdapter(Int::class.javaObjectType, gsonIntAdapter)
        .registerTypeAdapter(Boolean::class.javaPrimitiveType!!, gsonBooleanAdapter)
        .registerTypeAdapter(Boolean::class.javaObjectType, gsonBooleanAdapter)
        .registerTypeAdapter(String::class.java, gsonStringAdapter)
        .create()
}
private val gsonIntAdapter by lazy {
    JsonDeserializer<Int> { j, _, _ ->
        if (!j.isJsonPrimitive)
            // Objects and arrays become 0 rather than failing the whole parse.
            0
        else
            trys { j.asInt } ?: 0
    }
}
private val gsonFloatAdapter by lazy {
    JsonDeserializer<Float> { j, _, _ ->
        if (!j.isJsonPrimitive)
            0F
        else
            trys { j.asFloat } ?: 0F
    }
}
private val gsonBooleanAdapter by lazy {
    JsonDeserializer<Boolean> { j, _, _ ->
        j.isJsonPrimitive && trys { j.asBoolean } == true
    }
}
private val gsonStringAdapter by lazy {
    JsonDeserializer<String> { j, _, _ ->
        if (!j.isJsonPrimitive)
            if (!j.isJsonNull)
                // Objects and arrays keep their JSON text, e.g. {"a":1} becomes the string
                // {"a":1}.
                j.toString()
            else ""
        else
            trys { j.asString } ?: ""
    }
}

/**
 * A null receiver or a null trys result both give "".
 */
inline fun <reified T : Any?> T?.toJson(): String =
    if (this == null)
        ""
    else
        trys {
            gson.toJson(this, T::class.java)
        } ?: ""

inline fun <reified T : Any?> String?.fromJson(): T? =
    if (this.not())
        null
    else
        trys {
            // The anonymous TypeToken captures the full reified type, e.g. List<Item>, which a
            // plain class literal would erase.
            gson.fromJson<T>(this, object : TypeToken<T>() {}.type)
        }
