/*
 * Every activity built on this class joins the BaseAppManager registry when it is created and
 * leaves it on finish or destroy. It also drops rapid repeated taps: a touch-down within 100 px on
 * both axes of the previous one and within getFastClickDuration() ms of it never reaches the
 * views.
 */
package com.renvofen.jlcam.ui

import android.os.Bundle
import android.view.MotionEvent

import androidx.appcompat.app.AppCompatActivity

import m.mifan.codex.LogEx

import kotlin.math.abs

open class BaseAppCompatActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BaseAppManager.addActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        BaseAppManager.removeActivity(this)
    }

    override fun finish() {
        super.finish()
        // Deregisters as soon as finish is requested, before onDestroy runs.
        BaseAppManager.removeActivity(this)
    }

    private val lastPoint = floatArrayOf(0f, 0f)
    private var lastClickTime = 0L
    protected open fun getFastClickDuration() = 300 // ms

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        var interceptEvent = false
        if (ev.action == MotionEvent.ACTION_DOWN) {
            //==拦截快速连击事件
            if (abs(ev.x - lastPoint[0]) <= 100
                && abs(ev.y - lastPoint[1]) <= 100
                && System.currentTimeMillis() - lastClickTime <= getFastClickDuration()){
                LogEx.i("======dispatchTouchEvent(fast click)")
                interceptEvent = true
            }
            // Position and time update even for a dropped tap, so taps at 0, 250 and 500 ms on one
            // spot drop the last two, each measured from the one before.
            lastPoint[0] = ev.x
            lastPoint[1] = ev.y
            lastClickTime = System.currentTimeMillis()
        }
        if (interceptEvent) return false
        return super.dispatchTouchEvent(ev)
    }

}
