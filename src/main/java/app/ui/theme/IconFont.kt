/*
 * Maps each icon kind to a one-character string and to the typeface that draws it. The glyphs map
 * holds a string for every IconType, built from a code point. getTypeface picks fontSolid for the
 * four kinds whose names end in Full and fontRegular for the rest. Callers render the string from
 * getGlyph in the face from getTypeface, so both faces must be assigned before the first
 * getTypeface call.
 */
package app.ui.theme

import android.graphics.Typeface

object IconFont {
    enum class IconType {
        Unknown, ArrowLeft, ArrowsRotate,
        ChevronLeft, ChevronRight,
        CalendarPlus, CalendarMinusFull, CalendarDays,
        Plus, Check, User, UserPlus,
        Clock, Bell,
        Heart, HeartFull, Comment, CommentFull, CommentPlus,
        PaperPlaneTop, PaperClipVertical,
        Camera, CameraCircle,
        Xmark, Edit, Image, Trash,
        ShareFromSquare,
        LocationCheck, Expand,
        PlayFull,
        CircleCheck, CircleXmark,
    }

    /**
     * Heart and HeartFull share a code point, as do Comment and CommentFull, so only the face
     * chosen by getTypeface tells each pair apart. Every code point here fits in one UTF-16 unit,
     * so each string is one char long.
     */
    val glyphs = linkedMapOf(
        IconType.Unknown to String(Character.toChars(0xF2FD)),
        IconType.ArrowLeft to String(Character.toChars(0xF060)),
        IconType.ArrowsRotate to String(Character.toChars(0xF021)),
        IconType.ChevronLeft to String(Character.toChars(0xF053)),
        IconType.ChevronRight to String(Character.toChars(0xF054)),

        IconType.CalendarPlus to String(Character.toChars(0xF271)),
        IconType.CalendarMinusFull to String(Character.toChars(0xF272)),
        IconType.CalendarDays to String(Character.toChars(0xF073)),

        IconType.Plus to String(Character.toChars(0x002B)),
        IconType.Check to String(Character.toChars(0xF00C)),

        IconType.User to String(Character.toChars(0xF007)),
        IconType.UserPlus to String(Character.toChars(0xF234)),

        IconType.Clock to String(Character.toChars(0xF017)),
        IconType.Bell to String(Character.toChars(0xF0F3)),

        IconType.Heart to String(Character.toChars(0xF004)),
        IconType.HeartFull to String(Character.toChars(0xF004)),

        IconType.Comment to String(Character.toChars(0xF27A)),
        IconType.CommentFull to String(Character.toChars(0xF27A)),
        IconType.CommentPlus to String(Character.toChars(0xF4A8)),

        IconType.PaperPlaneTop to String(Character.toChars(0xE20A)),
        IconType.PaperClipVertical to String(Character.toChars(0xE3C2)),

        IconType.Camera to String(Character.toChars(0xF030)),
        IconType.CameraCircle to String(Character.toChars(0xE103)),

        IconType.Xmark to String(Character.toChars(0xF00D)),
        IconType.Edit to String(Character.toChars(0xF044)),
        IconType.Image to String(Character.toChars(0xF03E)),
        IconType.Trash to String(Character.toChars(0xF1F8)),
        IconType.ShareFromSquare to String(Character.toChars(0xF14D)),
        IconType.LocationCheck to String(Character.toChars(0xF606)),
        IconType.Expand to String(Character.toChars(0xF065)),

        IconType.PlayFull to String(Character.toChars(0xF04B)),

        IconType.CircleCheck to String(Character.toChars(0xF058)),
        IconType.CircleXmark to String(Character.toChars(0xF057)),
    )

    /**
     * Reading either face before it is assigned throws UninitializedPropertyAccessException, so
     * startup code must load both first.
     */
    lateinit var fontRegular: Typeface
    lateinit var fontSolid: Typeface

    fun getGlyph(symbol: IconType) = IconFontHelper.getGlyph(symbol)
    fun getTypeface(symbol: IconType) = IconFontHelper.getTypeface(symbol)

    object IconFontHelper {
        fun getGlyph(symbol: IconType): String {
            // Every IconType constant has an entry today. A constant added without one makes the
            // !! throw a NullPointerException instead of returning null.
            return glyphs[symbol]!!
        }

        fun getTypeface(symbol: IconType): Typeface {
            // Heart, Comment and every other kind not listed fall to fontRegular, so the shared
            // code points above are drawn from the regular face.
            return when (symbol) {
                IconType.CalendarMinusFull -> fontSolid
                IconType.HeartFull -> fontSolid
                IconType.CommentFull -> fontSolid
                IconType.PlayFull -> fontSolid
                else -> fontRegular
            }
        }
    }
}
