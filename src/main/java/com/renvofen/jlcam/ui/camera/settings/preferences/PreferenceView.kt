/*
 * A settings row that inflates item_preference into itself, applies fixed padding and the theme's
 * selectable ripple, and renders whichever Preference is assigned. Assigning preference, directly
 * or through updatePreference, refreshes the title, summary, switch and enabled state in one pass.
 * Taps are forwarded to the current preference's onClick with this view.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.TypedArrayUtils
import com.renvofen.jlcam.R

class PreferenceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): ConstraintLayout(context, attrs, defStyleAttr),PreferenceViewDelegate{

    init {
        LayoutInflater.from(context).inflate(R.layout.item_preference,this,true)
        // 15dp top and bottom, 70dp start and 16dp end, converted to pixels for the current
        // density.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,15f,resources.displayMetrics).toInt()
        val endPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,resources.displayMetrics).toInt()
        val startPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,70f,resources.displayMetrics).toInt()
        setPadding(startPadding,padding,endPadding,padding)
        val attr = intArrayOf(R.attr.selectableItemBackground)
        // Resolves selectableItemBackground from the theme; the TypedArray is recycled only after
        // the drawable has been read from it.
        val typeArray = context.theme.obtainStyledAttributes(attr)
        val drawable = TypedArrayUtils.getDrawable(typeArray,0,0)
        typeArray.recycle()
        background = drawable
        isClickable = true

        setOnClickListener {
            // The preference is read at click time, so a tap before assignment does nothing.
            preference?.onClick(this)
        }
    }

    var preference: Preference? = null
        set(value) {
            field = value
            value?.let { pref ->
                this.setPreferenceEnable(pref.enable)
                val titleView = this.findViewById<TextView>(R.id.titleView)
                titleView.text = pref.title
                if (pref.summary.isNotEmpty()){
                    val summaryView = this.findViewById<TextView>(R.id.summaryView)
                    summaryView.visibility = View.VISIBLE
                    summaryView.text = pref.summary
                }else{
                    val summaryView = this.findViewById<TextView>(R.id.summaryView)
                    summaryView.visibility = View.GONE
                }
                val switchView = this.findViewById<Switch>(R.id.switchView)
                if (pref is SwitchPreference){
                    switchView.visibility = View.VISIBLE
                    switchView.isChecked = pref.isChecked()
                }else{
                    switchView.visibility = View.GONE
                    // For GPS entries the summary is shown only when entryValue is "1", overriding
                    // the visibility chosen from the summary text above.
                    if (pref is GPSPreference){
                        val summaryView = this.findViewById<TextView>(R.id.summaryView)
                        if (pref.entryValue == "1"){
                            summaryView.visibility = View.VISIBLE
                        }else{
                            summaryView.visibility = View.GONE
                        }
                    }
                }
            }
        }

    /**
     * Declared as a View extension but applied here to this row, setting alpha, enabled and
     * clickable together.
     */
    fun View.setPreferenceEnable(enable:Boolean){
        alpha = if(enable) 1f else 0.2f
        isEnabled = enable
        isClickable = enable
    }

    override fun updatePreference(preference: Preference) {
        this.preference = preference
    }

    override fun getView(): View {
        return this
    }
}
