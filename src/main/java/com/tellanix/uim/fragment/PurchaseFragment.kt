/*
 * Shows the purchase page in the shared web view fragment and keeps its state when the view is
 * rebuilt or the fragment is recreated. onPause saves state into webViewState, and
 * onSaveInstanceState saves into the outgoing bundle. onViewCreated restores from whichever one is
 * present, or else starts a fresh POST load. A reload click also schedules a hard reload, which a
 * progress report cancels.
 */
package com.tellanix.uim.fragment

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ProgressBar
import com.tellanix.uim.R
import com.tellanix.uim.ResourceIds
import com.tellanix.uim.runMain
import com.tellanix.uim.ui.FontSizeTextView
import com.tellanix.uim.ui.UimWebView
import kotlinx.coroutines.Job
import java.lang.ref.WeakReference

class PurchaseFragment : BaseWebViewFragment() {
    /**
     * The pending delayed hard reload, cancelled by the next progress report.
     */
    private var job: Job?=null
    /**
     * Held on the fragment instance, so it outlives the view but not the fragment.
     */
    private var webViewState: Bundle? = null
    private var weakSelf: WeakReference<PurchaseFragment>? = null

    override fun layoutRes(): Int {
        return R.layout.fragment_webview
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        weakSelf = WeakReference(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<FontSizeTextView>(ResourceIds.toolbar_title).setText(R.string.bb_purchase)
        requireView().findViewById<ImageButton>(ResourceIds.view_forward).visibility = View.VISIBLE

        // State saved in memory by onPause takes priority over the saved bundle. A view rebuilt
        // after a pause uses webViewState, a recreated fragment has only savedInstanceState, and a
        // first open loads the carousel page.
        when {
            webViewState != null -> {
                // This branch sets the web view client before restoring, while the saved-bundle
                // branch sets the chrome client.
                webView.webViewClient = mWebViewClient
                webView.restoreState(webViewState!!)
            }
            savedInstanceState != null -> {
                webView.webChromeClient = mWebChromeClient
                webView.restoreState(savedInstanceState)
            }
            else -> {
                initWebView(UimWebView.HttpMethod.Post, "https://app.example/carousel")
            }
        }
    }

    override fun clickReload(view: View?) {
        super.clickReload(view)
        // Reloads after a delay unless progress is reported first
        job = runMain(500) { webView.hardReload() }
    }

    override fun processProgressChanged(progress: Int) {
        // Any progress report, even 0, cancels a pending hard reload, so the reload runs only if
        // nothing is reported within the runMain delay.
        job?.cancel()
        if (weakSelf?.get() == null) return
        requireView().findViewById<ProgressBar>(ResourceIds.view_progress)?.also { it.visibility = if (progress == 100) View.GONE else View.VISIBLE }
        requireView().findViewById<ProgressBar>(ResourceIds.view_progress)?.also { it.progress = progress }
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
        // A fresh Bundle on each pause replaces the previous snapshot.
        webViewState = Bundle()
        webView.saveState(webViewState!!)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The web view is read as nullable here, so a missing view skips the save.
        val webView: WebView? = this.webView
        webView?.saveState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(): PurchaseFragment {
            return PurchaseFragment()
        }
    }
}
