/*
 * Tests the widget library's custom views, each built from an AttributeSet made in code, and the
 * loading dialog. Each test drives a view through measure, layout, touch events or property
 * setters. It then checks measured sizes, drawn pixels, reported drag values, or which colour
 * drawable the view shows. Icons are given as framework colour resources, so shows() can tell
 * which one a view currently displays by comparing its ColorDrawable with the resolved colour.
 */
package m.mifan.ui.widget

import android.graphics.*
import android.graphics.drawable.ColorDrawable
import android.view.*
import android.view.View.MeasureSpec
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The widget library: the views built from XML attributes and the loading dialog. */
@RunWith(RobolectricTestRunner::class)
class WidgetViewsTest {
    /**
     * The views read theme attributes, so they are built in a context wrapped with the library's
     * AppTheme.
     */
    private val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
    private val red = "@android:color/holo_red_dark"
    private val green = "@android:color/holo_green_dark"
    private val blue = "@android:color/holo_blue_dark"

    /**
     * Builds an AttributeSet from (attribute id, value) pairs, the way XML inflation would pass
     * one to a view constructor.
     */
    private fun attrs(vararg a: Pair<Int, String>) =
        Robolectric.buildAttributeSet().apply { a.forEach { addAttribute(it.first, it.second) } }.build()

    /**
     * substring(1) drops the leading "@", so getIdentifier can resolve "android:color/…". The
     * result is true when the image is a ColorDrawable of that colour.
     */
    private fun ImageView.shows(res: String) =
        (drawable as ColorDrawable).color == resources.getColor(resources.getIdentifier(res.substring(1), null, null))
    private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
    /**
     * Sends one touch at (x, 5) with zero timestamps and returns whether the view consumed it.
     */
    private fun touch(v: View, action: Int, x: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5f, 0))
    /**
     * Measures with both sides EXACTLY and returns the measured size, which the ratio layout may
     * override on one side.
     */
    private fun View.measured(w: Int, h: Int) = measure(exactly(w), exactly(h)).let { measuredWidth to measuredHeight }

    @Test
    fun ratioLayoutDerivesOneSideFromTheOther() {
        // "H,16:9" means the height is derived from the width.
        val v = DimensionRatioFrameLayout(ctx, attrs(R.attr.layout_constraintDimensionRatio to "H,16:9"))
        v.setPadding(10, 10, 10, 10) // the padding is inside the given size
        // The ratio applies to the whole 1080, padding included: 1080 × 9 / 16 = 607.5, which is
        // expected as 608.
        assertEquals(1080 to 608, v.measured(1080, 0))
        v.updateDimensionRatio("W,4:3")
        // "W,4:3" means the width is derived from the height: 300 × 4 / 3 = 400. The 0 width given
        // is replaced.
        assertEquals(400 to 300, v.measured(0, 300))
        v.updateDimensionRatio(null)
        // With no ratio, the exact sizes pass through unchanged.
        assertEquals(100 to 50, v.measured(100, 50))
    }

    @Test
    fun shutterIconsFollowModeAndWorkState() {
        // Each icon is a plain colour, so shows() can tell them apart.
        val b = ShutterActionButton(ctx, attrs(R.attr.icon_record to red, R.attr.icon_recording to green, R.attr.icon_capture to blue))
        // In record mode and not working, the view shows the record icon.
        assertTrue(b.shows(red))
        b.isWorking = true
        assertTrue(b.shows(green))
        // Changing mode while working is rejected.
        assertThrows(IllegalStateException::class.java) { b.isCapture = true }
        b.isWorking = false
        b.isCapture = true
        b.isWorking = true
        // In capture mode, the working state shows the capture icon.
        assertTrue(b.shows(blue))

        assertTrue(touch(b, MotionEvent.ACTION_DOWN, 5f))
        // The release starts a window in which a new press is refused.
        touch(b, MotionEvent.ACTION_UP, 5f)
        assertFalse(touch(b, MotionEvent.ACTION_DOWN, 5f)) // within 500 ms of the last release
    }

    @Test
    fun progressIgnoresValuesAboveMax() {
        // max 200, progress 50.
        val p = SimpleHorizontalProgress(ctx, attrs(android.R.attr.max to "200", android.R.attr.progress to "50"))
        p.progress = 201
        // 201 is above max, so it is ignored: progress stays 50, and percent is 50 / 200 = 0.25.
        assertEquals(50 to 0.25f, p.progress to p.percent)
        p.progress = 200
        // At exactly max, percent reaches 1.
        assertEquals(1f, p.percent)
    }

    @Test
    fun switchSwapsIconsOnlyWhenBothAreGiven() {
        // checked="true" from the attributes makes the view checked and selected, and it shows the
        // on icon.
        val s = SwitchImageView(ctx, attrs(R.attr.iconOn to green, R.attr.iconOff to red, android.R.attr.checked to "true"))
        assertTrue(s.isChecked && s.isSelected && s.shows(green))
        s.toggle()
        assertTrue(!s.isSelected && s.shows(red))
        val half = SwitchImageView(ctx, attrs(R.attr.iconOn to green))
        half.isChecked = true
        // With only iconOn given, checking still selects the view, but no drawable is set.
        assertTrue(half.isSelected && half.drawable == null)
    }

    @Test
    fun toolbarShowsTitleAndAction() {
        val t = SimpleToolbar(ctx, attrs(R.attr.title to "Album", R.attr.actionIcon to blue))
        val title = t.findViewById<TextView>(R.id.viewTextTitle)
        val action = t.findViewById<ImageView>(R.id.viewAction1)
        // The title takes its text from the attribute and its colour from the library's
        // simple_toolbar_title colour.
        assertEquals("Album" to ctx.getColor(R.color.simple_toolbar_title), title.text.toString() to title.currentTextColor)
        assertTrue(action.visibility == View.VISIBLE && action.shows(blue))
        var clicks = 0
        t.setAction1OnClickListener { clicks++ }
        action.performClick()
        t.setActionViewEnable(false)
        // One click is counted before the action is disabled. A disabled action is not enabled and
        // is drawn at half alpha.
        assertEquals(Triple(1, false, 0.5f), Triple(clicks, action.isEnabled, action.alpha))
        // Without an actionIcon attribute, the action view is GONE.
        assertEquals(View.GONE, SimpleToolbar(ctx).findViewById<View>(R.id.viewAction1).visibility)
    }

    @Test
    fun trimBarsDragWithinTheirBounds() {
        val w = VideoTrimWidget(ctx, attrs(R.attr.touchBarWidth to "10px"))
        val (left, right) = mutableListOf<Float>() to mutableListOf<Float>()
        // Records each value the widget reports for the left and right bars, in order.
        w.dragEvent = object : VideoTrimWidget.Event {
            override fun onDragLeftEvent(value: Float) { left += value }
            override fun onDragRightEvent(value: Float) { right += value }
        }
        w.layout(40, 20, 263, 70) // at an offset in its parent; travel range 223 - 3 (roundSize at mdpi) - 2 * 10 = 200
        // A drag is a DOWN at the first x, a MOVE for each later x, and an UP at the last x.
        fun drag(vararg x: Float) {
            touch(w, MotionEvent.ACTION_DOWN, x[0])
            x.drop(1).forEach { touch(w, MotionEvent.ACTION_MOVE, it) }
            touch(w, MotionEvent.ACTION_UP, x.last())
        }
        drag(5f, 55f) // left bar to 50
        drag(213f, 173f) // right bar to 173
        drag(100f, 1000f) // the whole frame, gap kept, to the right end
        drag(213f, 0f) // right bar stops roundSize after the left bar
        // The first left value is the left bar at 50 over the 200 travel range: 0.25.
        assertEquals(listOf(0.25f, 0.45f) to listOf(0.8f, 0.45f), left to right)
    }

    /**
     * Native graphics mode makes draw() produce real pixels to inspect.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun recDotSitsLeftOfTheText() {
        val v = RecStateTextView(ctx).apply { text = "REC" }
        // A spec of 0 is UNSPECIFIED on both sides, so the view takes its natural size for "REC".
        v.measure(0, 0)
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        // These are the columns that contain at least one pure red pixel, which is the dot.
        val red = (0 until v.width).filter { x -> (0 until v.height).any { bitmap.getPixel(x, it) == Color.RED } }
        // Every red column lies inside the left padding, so the dot is drawn before the text area.
        assertTrue(red.isNotEmpty() && red.max() < v.paddingLeft)
    }

    @Test
    fun loadingDialogIsOneFullWindowDialogWithTheFlags() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val flags = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // The flags are set before the dialog is shown. The test expects them on the shown
        // window's decor view.
        val loading = LoadingDialog(activity).apply { systemUIVisibility = flags }
        // The LoadingDialog is called as a function: true shows it and false hides it.
        loading(true)
        // The dialog shown is a FullDialog, whose onStart sets the window to MATCH_PARENT and
        // applies the flags.
        val dialog = ShadowDialog.getLatestDialog() as FullDialog
        val window = dialog.window!!
        assertEquals(flags to ViewGroup.LayoutParams.MATCH_PARENT, window.decorView.systemUiVisibility to window.attributes.width)
        loading(false)
        assertFalse(dialog.isShowing)
        loading(true) // the same dialog again
        assertTrue(dialog === ShadowDialog.getLatestDialog() && dialog.isShowing)
    }
}
