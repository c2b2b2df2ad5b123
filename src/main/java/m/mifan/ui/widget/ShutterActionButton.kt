/*
 * Shows a shutter icon picked from three drawable resources read from XML, switching between a
 * photo icon and the record or recording icons as isCapture and isWorking change. isWorking
 * changes the icon only in video mode. isCapture may only be changed while isWorking is false, and
 * otherwise throws. Touch dispatch drops a press that comes within 500 ms of the previous release.
 */
package m.mifan.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent

/**
 * 拍摄 按钮
 */
class ShutterActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : PressImageView(context, attrs, defStyleAttr) {
    // 录制中 {@link isCapture}=false
    private var iconRecording = -1
    // 开始录制 {@link isCapture}=false
    private var iconRecord = -1
    // {@link isCapture}=true
    private var iconCapture = -1

    /**
     * Time of the last ACTION_UP in epoch milliseconds; starting at 0 means the first press is
     * never blocked.
     */
    private var lastUpTime = 0L

    private val fastClickMinTime = 500 // 最小允许的拍照时间间隔

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.ShutterActionButton, defStyleAttr, 0)
        iconRecording = array.getResourceId(R.styleable.ShutterActionButton_icon_recording, iconRecording)
        iconRecord = array.getResourceId(R.styleable.ShutterActionButton_icon_record, iconRecord)
        iconCapture = array.getResourceId(R.styleable.ShutterActionButton_icon_capture, iconCapture)
        array.recycle()

        // Matches the initial state isCapture=false and isWorking=false.
        setImageResource(iconRecord)
    }

    private fun toDP(dp: Int): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics)
    }

    var isWorking: Boolean = false
        set(value) {
            field = value
            // In capture mode the icon stays iconCapture whatever the working state.
            if (!isCapture) {
                setImageResource(if (value) iconRecording else iconRecord)
            }
        }

    // true=拍摄模式   false=视频模式
    var isCapture: Boolean = false
        set(value) {
            // Throws even when the new value equals the current one, so callers must clear
            // isWorking first.
            if (isWorking) {
                throw IllegalStateException("处于工作状态 不能切换到拍照模式 isWorking=$isWorking")
            }

            field = value
            setImageResource(if (value) iconCapture else iconRecord)
        }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // 与上次抬起间隔过短时忽略本次按下
                if (System.currentTimeMillis() - lastUpTime <= fastClickMinTime) {
                    // Returning false rejects the DOWN, so the rest of that gesture is not sent to
                    // this view; e.g. up at 1000, down at 1400 gives 400 <= 500 and is ignored,
                    // while a down at 1501 passes.
                    return false
                }
            }
            MotionEvent.ACTION_UP -> {
                // 处理手指抬起时的事件
                lastUpTime = System.currentTimeMillis()
            }
        }

        return super.dispatchTouchEvent(ev)
    }
}
