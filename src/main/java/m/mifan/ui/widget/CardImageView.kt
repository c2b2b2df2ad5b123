/*
 * Shows an image clipped to a rounded rectangle whose radius comes from the card_cornerSize
 * attribute, read once at construction. Without the attribute the radius is 0 and the corners stay
 * square.
 */
package m.mifan.ui.widget

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView

class CardImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) :
        AppCompatImageView(
                context, attrs, defStyleAttr
        ) {
    init {
        var cornerSize = 0f
        context.obtainStyledAttributes(attrs, R.styleable.CardImageView, defStyleAttr, 0).run {
            cornerSize = getDimension(R.styleable.CardImageView_card_cornerSize, 0f)
            recycle()
        }

        // Clipping to the outline makes the drawn image follow the rounded shape.
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, cornerSize)
            }
        }
    }
}
