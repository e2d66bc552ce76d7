/*
 * A read-only rating bar that implements the Yandex `Rating` interface, so native ad layouts can
 * display an ad's star rating.
 */
package by.branolia.app.yandexads

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRatingBar
import com.yandex.mobile.ads.nativeads.Rating

class YandexRatingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.ratingBarStyleSmall
) : AppCompatRatingBar(context, attrs, defStyleAttr), Rating {
    
    init {
        // Five stars with a 0.1 step, so a rating of 4.3 is drawn as partial stars.
        max = 5
        stepSize = 0.1f
        setIsIndicator(true)
    }
}
