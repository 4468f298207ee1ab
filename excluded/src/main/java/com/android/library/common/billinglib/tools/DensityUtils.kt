/*
 * Window and display helpers. They read real display metrics, which include the area taken by
 * system bars, to get pixel sizes and aspect ratios. They also let windows draw into display
 * cutouts and hide the system bars, size dialog windows, detect device makers from the
 * manufacturer string, and set the status bar text colour. Most methods stand alone, but
 * fullscreenImplyHideState calls fitsNotchScreen before it sets its flags, and
 * setWindowAttributesWithDialog takes its height from getRealHeight.
 */
package com.android.library.common.billinglib.tools

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.core.view.ViewCompat

import compat.ColorCompat

import java.util.Locale

import display.ScreenUtils

object DensityUtils {

    const val STATUS_HEIGHT_DEFAULT = 0

    /**
     * getRealMetrics reports the whole physical display, including the area under the status and
     * navigation bars, so this height can be larger than the usable content height.
     */
    private fun getRealHeight(window: Window): Int {
        val metrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getRealMetrics(metrics)
        return metrics.heightPixels
    }

    /**
     * Width counterpart of getRealHeight, taken from the same full-display metrics.
     */
    fun getRealWeight(window: Window): Int {
        val metrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getRealMetrics(metrics)
        return metrics.widthPixels
    }

    /**
     * Does nothing below API 28, where layoutInDisplayCutoutMode does not exist, or when the
     * window is null; any exception raised while changing the attributes is swallowed.
     */
    fun fitsNotchScreen(window: Window?) {
        try {
            window?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    //设置页面全屏显示
                    val lp = it.attributes
                    lp.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    // Assigning the attributes back is what makes the window apply the changed
                    // LayoutParams; editing lp alone has no effect.
                    it.attributes = lp
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Lets the window use the cutout area first, then sets the legacy decor-view flags. Sticky
     * immersive lets a swipe show the bars for a moment before they hide again, and the layout
     * flags keep the content from resizing when the bars appear.
     */
    fun fullscreenImplyHideState(window: Window?) {
        window?.let {
            val decorView: View = it.decorView
            fitsNotchScreen(it)
            val uiOptions =
                (View.SYSTEM_UI_FLAG_FULLSCREEN //将窗口扩展到屏幕的全部区域，并隐藏状态栏，但不隐藏ActionBar
                        or View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE )
            decorView.systemUiVisibility = uiOptions
        }
    }

    /**
     * The width comes from ScreenUtils, but the height is the full real display height, so the
     * dialog's height also covers the system bar areas.
     */
    fun setWindowAttributesWithDialog(window: Window?) {
        window?.let {
            val lp = it.attributes
            lp.width = ScreenUtils.getScreenWidth(it.context)
            lp.height = getRealHeight(it)
            it.attributes = lp
        }
    }

    /**
     * 是否长屏设备(高宽比 > 2.0)
     */
    fun isLongScreenDevice(activity: Activity): Boolean {
        val point = getAvailableScreenSize(activity)
        // Example: on a 1080x2400 display, 2400/1080 ≈ 2.22, which is above 2.0, so the method
        // returns true; on 1080x1920 the ratio is 1.78, so it returns false.
        return point.y.toFloat() / point.x > 2.0f
    }

    /**
     * 高宽比是否小于 2.16
     */
    fun isLongHalfScreenDevice(activity: Activity): Boolean {
        val point = getAvailableScreenSize(activity)
        // Example: 2160/1080 = 2.0, which is below 2.16, so the method returns true; 2340/1080 ≈
        // 2.167 is not below 2.16, so it returns false.
        return point.y.toFloat() / point.x < 2.16f
    }

    private fun getAvailableScreenSize(activity: Activity): Point {
        val metrics = DisplayMetrics()
        val display = activity.windowManager.defaultDisplay
        display.getRealMetrics(metrics)
        val height = metrics.heightPixels
        val width = metrics.widthPixels
        return Point(width, height)
    }

    /**
     * 是否是 OPPO 机型
     */
    fun isOppo(): Boolean {
        // The match is on a substring of the lowercased manufacturer, so any manufacturer string
        // that contains the word counts.
        return Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("oppo")
    }

    /**
     * 是否是 vivo 机型
     */
    fun isVivo(): Boolean {
        return Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("vivo")
    }

    /**
     * 特殊刘海屏手机：vivo 且 API 24 ~ 27
     */
    fun isSpecialNotch(): Boolean {
        if (!isVivo()) return false
        // The range is inclusive, covering API 24 through 27.
        return android.os.Build.VERSION.SDK_INT in 24..27
    }

    /**
     * 设置状态栏文字是否为深色
     */
    fun setStatusDeepText(isDeep: Boolean, window: Window?) {
        if (window != null) {
            // A null window, or a null controller from the lookup, skips the call.
            val ims = androidx.core.view.ViewCompat.getWindowInsetsController(window.decorView)
            ims?.b(isDeep)
        }
    }

    fun getColor(context: Context, id: Int): Int {
        return ColorCompat.getColor(context, id)
    }
}
