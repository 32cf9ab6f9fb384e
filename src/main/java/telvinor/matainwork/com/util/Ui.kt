/*
 * Android view and resource helpers: dp conversion, screen size, throttled clicks, visibility, and
 * text, drawable and color lookup.
 */
package telvinor.matainwork.com.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannedString
import android.text.TextUtils
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.Utils
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * When set, getApp returns this context for drawables and colors, while getText(id, ...) always
 * uses Utils.getApp().
 */
var ec: Context? = null
/**
 * A null number converts as 0.
 */
fun Number?.getDp() = SizeUtils.dp2px(this?.toFloat() ?: 0F)
fun Number?.getDpf() = getDp().toFloat()
val screenWidth by lazy { ScreenUtils.getScreenWidth() }
val screenHeight by lazy { ScreenUtils.getScreenHeight() }


/**
 * Only the first click in each 300 ms window reaches c. The caller must dispose the returned
 * Disposable to stop listening.
 */
fun View.onClick(c: () -> Unit) = RxView.clicks(this).throttleFirst(300, TimeUnit.MILLISECONDS)
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe { c() }!!

fun View.gone() {
    visibility = View.GONE
}

fun View.visable() {
    visibility = View.VISIBLE
}

fun View.invisable() {
    visibility = View.INVISIBLE
}

/**
 * Empty text gives "". Styled text has its placeholders replaced. Plain text with args is
 * formatted by getString.
 */
fun getText(id: Int, vararg args: String): CharSequence {
    val app = Utils.getApp()
    val txt = app.getText(id)
    return if (TextUtils.isEmpty(txt)) {
        ""
    } else if (txt is SpannedString) {
        // Styled text would lose its spans through getString, so placeholders are replaced in place
        if (args.isEmpty()) {
            txt
        } else
            ((if (args.size == 1) {
                // A single argument fills both the %s and %1$s forms.
                TextUtils.replace(txt, arrayOf("%s", "%1\$s"), arrayOf(args[0] or "", args[0] or ""))
            } else {
                // With two args, "%1$s" becomes args[0] and "%2$s" becomes args[1]. Other
                // specifiers such as %d are left as they are.
                TextUtils.replace(txt, args.indices.map { "%${it + 1}\$s" }.toTypedArray(),
                    args.map { it or "" }.toTypedArray()
                )
            }))
    } else if (not(args)) {
        txt
    } else {
        app.getString(id, *args.map { it or "" }.toTypedArray())
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun Int?.getStr() = text().toString()

@Suppress("NOTHING_TO_INLINE")
inline fun Int?.str(vararg args: Any?) = text(*args).toString()

@Suppress("NOTHING_TO_INLINE")
inline fun Int?.getText(): CharSequence? = text()

/**
 * A null id gives "". Each argument is turned into text with toString, and a null argument becomes
 * "".
 */
fun Int?.text(vararg args: Any?): CharSequence = if (this == null) {
    ""
} else {
    getText(this, *(args.map { it?.toString() ?: "" }.toTypedArray()))
}

fun getApp() = ec ?: Utils.getApp()

/**
 * The !! throws if the resource resolves to no drawable.
 */
fun Int.getDrawable() = AppCompatResources.getDrawable(getApp(), this)!!

fun Int.getColor() = ContextCompat.getColor(getApp(), this)
