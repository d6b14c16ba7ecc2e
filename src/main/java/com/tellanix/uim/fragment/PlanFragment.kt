/*
 * Shows the plan page in the shared web view fragment, loads the app URL with a POST request and
 * shows load progress in a progress bar. onCreate stores a weak reference to the fragment, and
 * processProgressChanged checks it before it touches any views.
 */
package com.tellanix.uim.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import com.tellanix.uim.App
import com.tellanix.uim.R
import com.tellanix.uim.ResourceIds
import com.tellanix.uim.ui.FontSizeTextView
import com.tellanix.uim.ui.UimWebView
import com.tellanix.uim.utils.MediaFileUtils
import java.lang.ref.WeakReference

class PlanFragment : BaseWebViewFragment() {
    private var weakSelf: WeakReference<PlanFragment>? = null

    override fun layoutRes(): Int {
        return R.layout.fragment_webview
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        weakSelf = WeakReference(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<FontSizeTextView>(ResourceIds.toolbar_title).setText(R.string.bb_plan)
        requireView().findViewById<ImageButton>(ResourceIds.view_forward).visibility = View.VISIBLE

        // A relative app url is resolved against the server host
        val appUrl = if (MediaFileUtils.containsUrl(App.shared().appUrl)) {
            App.shared().appUrl
        } else {
            "https://app.example" + App.shared().appUrl
        }
        initWebView(UimWebView.HttpMethod.Post, appUrl)
    }

    override fun processProgressChanged(progress: Int) {
        // Returns early once the weak reference has been cleared, before any view lookup.
        if (weakSelf?.get() == null) return
        // Progress 100 hides the bar and any other value shows it. For example, 40 shows the bar
        // at 40, and 100 hides it while still setting the value to 100.
        requireView().findViewById<ProgressBar>(ResourceIds.view_progress)?.also { it.visibility = if (progress == 100) View.GONE else View.VISIBLE }
        requireView().findViewById<ProgressBar>(ResourceIds.view_progress)?.also { it.progress = progress }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(): PlanFragment {
            return PlanFragment()
        }
    }
}
