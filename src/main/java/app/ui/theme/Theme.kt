/*
 * Holds the app's shared look as mutable globals: spacing, radii, text sizes, insets, fonts and
 * colors. ThemeHelper converts units, parses colors and maps a numbered text style to its font,
 * size and colors. Sizes start at zero and the fonts are lateinit, so startup code must assign
 * them before any lookup reads them. Each style lookup subtracts one from the identifier and
 * switches on the result, with a default for unlisted positions.
 */
package app.ui.theme

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import kotlin.math.ceil

object Theme {
    object ThemeHelper {
        fun withAlpha(color: Int, alpha: Float): Int {
            // The product is truncated and alpha is expected in 0..1. For example, 0.5 gives 127
            // (0x7F), which replaces the top byte while the RGB bits are kept.
            val a = (alpha * 255).toInt()
            return (color and 0x00FFFFFF) or (a shl 24)
        }

        @JvmStatic
        fun dpToPx(context: Context, dp: Float): Int {
            val density = context.resources.displayMetrics.density
            // This rounds up, so any positive dp gives at least one pixel. For example, 1.5 dp at
            // density 2.625 is 3.9375, returned as 4.
            return ceil(dp.toDouble() * density).toInt()
        }

        fun spToPx(context: Context, sp: Float): Float {
            // Unlike dpToPx, this keeps the fraction, and scaledDensity includes the user's font
            // scale.
            return sp * context.resources.displayMetrics.scaledDensity
        }

        /**
         * A null string gives the fallback. A string starting with # goes to Color.parseColor,
         * which throws on an unknown format. Otherwise parseInt reads untrimmed comma-separated
         * parts, so "10, 20, 30" throws. "10,20,30" is opaque, "128,10,20,30" has alpha 128, and
         * any other count returns the fallback.
         */
        fun parseColor(colorString: String?, fallback: Int?): Int? {
            if (colorString == null) {
                return fallback
            }

            if (colorString.startsWith("#")) {
                return Color.parseColor(colorString)
            }

            val items = colorString.split(",")
            return when (items.size) {
                3 -> Color.argb(
                    255,
                    Integer.parseInt(items[0]),
                    Integer.parseInt(items[1]),
                    Integer.parseInt(items[2])
                )

                4 -> Color.argb(
                    Integer.parseInt(items[0]),
                    Integer.parseInt(items[1]),
                    Integer.parseInt(items[2]),
                    Integer.parseInt(items[3])
                )

                else -> fallback
            }
        }

        // Style identifiers are one-based: identifier - 1 is the style's position
        @JvmStatic
        fun getIconColor(identifier: Int): Int {
            // Identifiers 2 and 9 give white, 12 and 14 give the accent as read at call time, and
            // everything else is transparent.
            return when (identifier - 1) {
                1, 8 -> Color.WHITE
                11, 13 -> colorAccentDefault
                else -> Color.TRANSPARENT
            }
        }

        fun getShadowColor(identifier: Int): Int {
            return when (identifier - 1) {
                1 -> Color.argb(0x3F, 112, 112, 112)
                8 -> Color.argb(0xFF, 228, 228, 228)
                else -> Color.TRANSPARENT
            }
        }

        fun getTypeface(identifier: Int): Typeface {
            // Identifier 15 takes IconFont's regular face, since Unknown is not a solid kind.
            // Identifiers 1, 7, 9, 12 and 13 are bold.
            return when (identifier - 1) {
                0, 8 -> getBoldTypeface()
                14 -> IconFont.IconFontHelper.getTypeface(IconFont.IconType.Unknown)
                2 -> getDefaultTypeface()
                3 -> getDefaultTypeface()
                4 -> getDefaultTypeface()
                5 -> getDefaultTypeface()
                6, 11, 12 -> getBoldTypeface()
                else -> getDefaultTypeface()
            }
        }

        fun getBoldTypeface(): Typeface {
            return fontBold
        }

        fun getDefaultTypeface(): Typeface {
            return fontDefault
        }

        fun getTextSize(identifier: Int): Float {
            // For example, identifier 3 is position 2 and returns textSizeTitle. Every branch
            // returns 0f until startup assigns the sizes.
            return when (identifier - 1) {
                0, 8 -> textSizeDefault
                14 -> textSizeSmall
                2 -> textSizeTitle
                3 -> textSizeMedium
                4 -> textSizeLarge
                5 -> textSizeXLarge
                6, 11, 12 -> textSizeDefault
                else -> textSizeDefault
            }
        }

        fun getTextColor(identifier: Int): Int {
            return when (identifier - 1) {
                // colorPrimaryDefault is read per call, so a reassignment shows up in later
                // lookups.
                0, 6, 14 -> colorPrimaryDefault
                9 -> colorTextMuted
                10 -> Color.LTGRAY
                else -> colorTextDark
            }
        }
    }

    var paddingSmall = 0
    var paddingMedium = 0
    var paddingLarge = 0

    var marginSmall = 0
    @JvmField var marginMedium = 0
    var marginLarge = 0

    var radiusSmall = 0
    var radiusLarge = 0

    /**
     * Reading any of these before assignment throws, and that also breaks every typeface lookup
     * above.
     */
    lateinit var fontRegular: Typeface
    lateinit var fontBold: Typeface
    lateinit var fontDefault: Typeface

    var textSizeTiny = 0f
    var textSizeSmall = 0f
    var textSizeMedium = 0f
    var textSizeLarge = 0f
    var textSizeXLarge = 0f
    var textSizeDefault = 0f
    var textSizeHuge = 0f
    var textSizeCaption = 0f
    var textSizeSubtitle = 0f
    var textSizeTitle = 0f
    var textSizeBody = 0f

    // The top and bottom system-bar insets.
    @JvmField var insetTop = 0
    @JvmField var insetBottom = 0

    // Sizes no line sets, taken from the ones that are set.
    val paddingStandard get() = paddingLarge
    val spacing get() = paddingSmall
    val cardPaddingTop get() = paddingLarge
    val cardPaddingBottom get() = paddingLarge
    val sizeMedium get() = marginMedium
    /**
     * Identifier 15 is position 14, so this is textSizeSmall.
     */
    val iconTextSize get() = ThemeHelper.getTextSize(15)
    val iconTextSizeSmall get() = textSizeMedium

    object TextColor {
        const val Background1 = 8
    }

    // The helpers under the names their callers use.
    fun getTextColor(identifier: Int) = ThemeHelper.getTextColor(identifier)
    fun getTypeface(identifier: Int) = ThemeHelper.getTypeface(identifier)
    fun getTextSize(identifier: Int) = ThemeHelper.getTextSize(identifier)
    fun getIconColor(identifier: Int) = ThemeHelper.getIconColor(identifier)
    fun getShadowColor(identifier: Int) = ThemeHelper.getShadowColor(identifier)
    fun getBoldTypeface() = ThemeHelper.getBoldTypeface()
    val boldTypeface @JvmName("boldTypefaceValue") get() = ThemeHelper.getBoldTypeface()
    fun withAlpha(color: Int, alpha: Float) = ThemeHelper.withAlpha(color, alpha)
    fun dpToPx(context: Context, dp: Float) = ThemeHelper.dpToPx(context, dp)
    fun spToPx(context: Context, sp: Float) = ThemeHelper.spToPx(context, sp)
    fun parseColor(colorString: String?, fallback: Int?) = ThemeHelper.parseColor(colorString, fallback)

    val colorPrimary = Color.argb(0xFF, 0x91, 0xBE, 0xC8)
    val colorAccent = Color.argb(0xFF, 0xAA, 0x82, 0x6E)

    /**
     * Object properties initialize in textual order, so these must stay below colorPrimary and
     * colorAccent or they would copy 0.
     */
    var colorPrimaryDefault = colorPrimary
    var colorAccentDefault = colorAccent
    val accentColor get() = colorAccentDefault

    val colorError = Color.argb(0xFF, 0xC6, 0x00, 0x00)
    val colorTextDark = Color.argb(0xFF, 0x4D, 0x4D, 0x4D)
    val colorTextMuted = Color.argb(0xFF, 0x80, 0x80, 0x80)
    val colorBorder = Color.argb(0xFF, 0xE5, 0xE5, 0xE5)
    val colorBackground = Color.argb(0xFF, 0xF2, 0xF2, 0xF2)
    val colorSurface = Color.argb(0xFF, 0xF2, 0xF2, 0xF2)
}
