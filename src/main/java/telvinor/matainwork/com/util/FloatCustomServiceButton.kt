package telvinor.matainwork.com.util

import android.content.Context
import androidx.appcompat.widget.AppCompatImageButton

/**
 * A floating customer-service button.
 */
class FloatCustomServiceButton(context: Context) : AppCompatImageButton(context)
