/*
 * A FrameLayout.LayoutParams that also serves as an integer rectangle: its left and top margins
 * are the origin, and its layout width and height are the size. The geometry methods return new
 * FrameParams and leave the receiver unchanged. The companion reads a frame out of a view's layout
 * params. It also writes a frame back, through BaseView.setFrame when the view is a BaseView, or
 * by installing the frame as the view's layout params otherwise.
 */
package app.widget

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.max
import kotlin.math.min

class FrameParams : FrameLayout.LayoutParams {
    
    constructor(leftMargin: Int, topMargin: Int, width: Int, height: Int) : super(width, height) {
        this.leftMargin = leftMargin
        this.topMargin = topMargin
    }

    /**
     * The point's x and y become the left and top margins unchanged.
     */
    constructor(origin: Point2, size: Size2) : this(origin.x, origin.y, size.width, size.height)
    
    constructor() : this(0, 0, 0, 0)

    /**
     * Integer division rounds the half size down: a margin of 10 and a width of 5 give a center x
     * of 12.
     */
    val center: Point2
        get() = Point2(leftMargin + (width / 2), topMargin + (height / 2))

    val topLeft: Point2
        get() = Point2(leftMargin, topMargin)

    val size: Size2
        get() = Size2(width, height)

    fun offsetTo(x: Int, y: Int) = FrameParams(x, y, width, height)

    /**
     * Shrinks the frame evenly on both sides: a frame at left 0 that is 100 wide, inset by 10,
     * becomes left 10 with width 80, and a negative dx makes it grow.
     */
    fun inset(dx: Int, dy: Int): FrameParams {
        return FrameParams(
            leftMargin + dx,
            topMargin + dy,
            width - (2 * dx),
            height - (2 * dy)
        )
    }

    /**
     * The comparisons are strict, so frames that only share an edge count as intersecting: left 0
     * with width 10 against left 10 gives true.
     */
    fun intersects(frame: FrameParams): Boolean {
        if (frame.leftMargin > leftMargin + width) {
            return false
        } else if (frame.topMargin > topMargin + height) {
            return false
        } else if (frame.leftMargin + frame.width < leftMargin) {
            return false
        } else {
            return !(frame.topMargin + frame.height < topMargin)
        }
    }

    /**
     * Only the margins and the size are compared, so other layout fields such as gravity make no
     * difference.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is FrameParams) {
            return false
        }

        return (leftMargin == other.leftMargin) && 
              (topMargin == other.topMargin) && 
              (width == other.width) && 
              (height == other.height)
    }

    fun offset(dx: Int, dy: Int): FrameParams {
        return FrameParams(leftMargin + dx, topMargin + dy, width, height)
    }

    /**
     * Returns the bounding box of both frames: (0,0,10,10) and (5,20,10,10) give left 0, top 0,
     * width 15 and height 30.
     */
    fun union(otherRect: FrameParams): FrameParams {
        val result = FrameParams()
        
        result.leftMargin = min(otherRect.leftMargin, leftMargin)
        result.topMargin = min(otherRect.topMargin, topMargin)
        
        result.width = max(
            otherRect.leftMargin + otherRect.width,
            leftMargin + width) - result.leftMargin

        result.height = max(
            otherRect.topMargin + otherRect.height,
            topMargin + height
        ) - result.topMargin

        return result
    }

    /**
     * A plain sum gives equal frames equal hashes, but different frames can share one, such as
     * (1,0,0,0) and (0,1,0,0).
     */
    override fun hashCode(): Int {
        return (leftMargin + topMargin) + (width + height)
    }

    companion object FrameUtils {
        /**
         * Keeps only the size, with the origin always at 0,0, and a view without layout params
         * yields a frame of all zeros.
         */
        fun frameFromLayoutParams(view: View): FrameParams {
            val itemLayoutParams = view.layoutParams 
                ?: return FrameParams()
                
            return FrameParams(0, 0, itemLayoutParams.width, itemLayoutParams.height)
        }

        fun centerOf(view: View?): Point2? {
            if (view == null) {
                return null
            }
        
            if (view.layoutParams !is ViewGroup.MarginLayoutParams) {
                return null
            }
        
            val lp = view.layoutParams as ViewGroup.MarginLayoutParams
            val x = lp.leftMargin + (lp.width / 2)
            val y = lp.topMargin + (lp.height / 2)
            
            return Point2(x, y)
        }

        fun getFrame(view: View): FrameParams {
            if (view.layoutParams != null) {
                val params = view.layoutParams
                val result = FrameParams()
    
                result.width = params.width
                result.height = params.height
                
                // Params that carry no margins keep the default origin of 0,0.
                if (params is ViewGroup.MarginLayoutParams) {
                    result.leftMargin = params.leftMargin
                    result.topMargin = params.topMargin
                }
                
                return result
                
            } else {
                return FrameParams()
            }
        }

        fun setFrame(view: View?, frame: FrameParams?) {
            if (view == null || frame == null) {
                return
            }

            // A BaseView sets its own frame, while any other view takes this very instance as its
            // layout params.
            if (view is BaseView) {
                view.setFrame(frame)
            } else {
                view.layoutParams = frame
            }
        }
    }
}
