/*
 * Inflates activity_main with no parent and wraps the root LinearLayout together with its v_sb
 * view and wv WebView, both found by id.
 */
package telvinor.matainwork.com.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import telvinor.matainwork.com.R

/**
 * View binding of res/layout/activity_main.xml, written as the view-binding generator would.
 */
class ActivityMainBinding private constructor(val root: LinearLayout, val vSb: View, val wv: WebView) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false) as LinearLayout
            // The !! makes inflation throw at once if the layout lacks either id, rather than
            // handing out null views.
            return ActivityMainBinding(root, root.findViewById(R.id.v_sb)!!, root.findViewById(R.id.wv)!!)
        }
    }
}
