/*
 * Holds the fixed palette of ARGB colour ints used by remote views, each parsed once from an
 * #AARRGGBB string by Color.parseColor when the object is first used.
 */
package dji.v5.ux.util

import android.graphics.Color
import androidx.annotation.ColorInt

object RemoteViewColors {
    /**
     * Entries without a numeric suffix use alpha FF, which is fully opaque.
     */
    @ColorInt val WHITE: Int = Color.parseColor("#FFFFFFFF")
    @ColorInt val BLACK: Int = Color.parseColor("#FF000000")
    @ColorInt val DARK_GREY: Int = Color.parseColor("#FF373A41")
    @ColorInt val LIGHT_GREY: Int = Color.parseColor("#FFE7E7E7")
    @ColorInt val NEAR_WHITE: Int = Color.parseColor("#FFFAFAFA")
    @ColorInt val BLUE_PRIMARY: Int = Color.parseColor("#FF2696FF")
    @ColorInt val BLUE_LIGHT: Int = Color.parseColor("#FFF2F3FF")
    @ColorInt val BLUE_MEDIUM: Int = Color.parseColor("#FF4478B4")
    @ColorInt val RED_PRIMARY: Int = Color.parseColor("#FFD54941")
    @ColorInt val GREEN_PRIMARY: Int = Color.parseColor("#FF00EE8B")
    @ColorInt val ORANGE_PRIMARY: Int = Color.parseColor("#FFFF8100")
    /**
     * The first byte is alpha, and the numeric suffix is roughly its share of 255: 0x99 = 153 ≈
     * 60%, 0x55 = 85 ≈ 33%, 0x33 = 51 = 20%, 0x14 = 20 ≈ 8%, 0x88 = 136 ≈ 53%.
     */
    @ColorInt val WHITE_60: Int = Color.parseColor("#99FFFFFF")
    @ColorInt val WHITE_33: Int = Color.parseColor("#55FFFFFF")
    @ColorInt val WHITE_20: Int = Color.parseColor("#33FFFFFF")
    @ColorInt val WHITE_08: Int = Color.parseColor("#14FFFFFF")
    @ColorInt val BLACK_60: Int = Color.parseColor("#99000000")
    @ColorInt val LIGHT_GREY_53: Int = Color.parseColor("#88E7E7E7")
    @ColorInt val NEAR_WHITE_20: Int = Color.parseColor("#33FAFAFA")
    @ColorInt val RED_PRIMARY_33: Int = Color.parseColor("#55D54941")
    @ColorInt val RED_PRIMARY_08: Int = Color.parseColor("#14D54941")
    @ColorInt val BLUE_PRIMARY_33: Int = Color.parseColor("#552696FF")
    @ColorInt val GREEN_PRIMARY_33: Int = Color.parseColor("#5500EE8B")
    @ColorInt val BLUE_DEEP: Int = Color.parseColor("#FF1565C0")
    @ColorInt val GREEN_DEEP: Int = Color.parseColor("#FF2E7D32")
}
