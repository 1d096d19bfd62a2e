/*
 * Shows a small platform progress spinner centered in a square view. setData must supply
 * LoadingParameters before initViews, which sizes the square and measures the spinner at its
 * natural size. Every view event re-centers it, and setAnimating shows or hides both.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ProgressBar

import app.ui.theme.Theme

@SuppressLint("ViewConstructor")
class LoadingView(context: Context, parameters: LoadingParameters) :
    BaseView(context, null, parameters) {

    lateinit var parameters: LoadingParameters
    lateinit var _viewIndicatorLoading: ProgressBar

    override fun initViews() {
        super.initViews()
        // The default side is four times the standard padding, e.g. 16 gives 64.
        val size = parameters.size ?: Theme.paddingStandard * 4
        frame = FrameParams(0, 0, size, size)

        _viewIndicatorLoading = ProgressBar(context, null, android.R.attr.progressBarStyleSmall)
        addView(_viewIndicatorLoading)
        _viewIndicatorLoading.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        BaseView.setViewFrame(
            _viewIndicatorLoading,
            FrameParams(Point2(), Size2(_viewIndicatorLoading.measuredWidth, _viewIndicatorLoading.measuredHeight))
        )
    }

    override fun onViewEvent(event: BaseView.ViewEvent) {
        BaseView.setViewCenter(_viewIndicatorLoading, bounds.center)
    }

    fun setAnimating(animating: Boolean) {
        // GONE also frees the space in the parent layout.
        visibility = if (animating) VISIBLE else GONE
        _viewIndicatorLoading.visibility = visibility
    }

    override fun setData(data: Any?) {
        // Unchecked cast: null or any other type throws.
        parameters = data as LoadingParameters
    }

    class LoadingParameters {
        var size: Int? = null
    }
}
