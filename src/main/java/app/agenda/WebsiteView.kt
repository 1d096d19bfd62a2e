/*
 * Builds a web view that fills the screen, with JavaScript and DOM storage enabled, resizes it on
 * each view event and fills it once the screen has loaded. setData has to run before onLoaded, and
 * initViews before the first view event, because both rely on lateinit fields.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import app.model.Container
import app.widget.BaseView
import app.widget.FrameParams
import com.alsator.template.valueObjects.ContainerWebsite

/**
 * Shows the page of a website's URL, or else its own content, in a web view that fills the screen.
 */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
class WebsiteView(container: Container, frame: FrameParams, context: Context) :
    TemplateScreen(container, frame, context) {

    private lateinit var _websiteContainer: ContainerWebsite
    private lateinit var _viewWeb: WebView

    override fun setData(data: Any?) {
        super.setData(data)

        // Any other data type throws a ClassCastException here.
        _websiteContainer = data as ContainerWebsite
    }

    override fun initViews() {
        super.initViews()

        _viewWeb = WebView(context)
        addView(_viewWeb)
        _viewWeb.settings.javaScriptEnabled = true
        _viewWeb.settings.domStorageEnabled = true
        // Links within the page open in this view.
        _viewWeb.webViewClient = WebViewClient()
    }

    override fun onViewEvent(event: BaseView.ViewEvent) {
        super.onViewEvent(event)

        // The screen's own scrolling is off, so the web view takes the scroll bounds and scrolls
        // the page itself.
        _viewWeb.layoutParams = computeScrollBounds()
    }

    override fun isScrollEnabled(): Boolean = false

    override fun onLoaded() {
        super.onLoaded()

        // The URL is read once the screen has loaded, after a personalized website got its
        // parameters.
        val url = _websiteContainer.url
        // Without a URL the content is shown as HTML, and without content an empty page.
        if (url != null)
            _viewWeb.loadUrl(url)
        else
            _viewWeb.loadDataWithBaseURL(null, _websiteContainer.content ?: "", "text/html", "UTF-8", null)
    }
}
