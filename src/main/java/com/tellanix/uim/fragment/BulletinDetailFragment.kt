/*
 * Shows one web page under a toolbar. The address arrives in the fragment arguments and is loaded
 * with a POST request once the view exists. Back presses step through the page history before the
 * fragment is left. Loading progress drives a progress bar, and the page title replaces the
 * toolbar title, which starts out blank.
 */
package com.tellanix.uim.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.tellanix.uim.R
import com.tellanix.uim.ResourceIds
import com.tellanix.uim.ui.FontSizeTextView
import com.tellanix.uim.ui.UimWebView
import java.lang.ref.WeakReference

private const val ARG_URL = "url"

class BulletinDetailFragment : BaseWebViewFragment() {
    private var url: String? = null
    private var weakSelf: WeakReference<BulletinDetailFragment>? = null

    override fun layoutRes(): Int {
        return R.layout.fragment_bulletin_detail
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        weakSelf = WeakReference(this)
        // Without arguments url stays null, and onViewCreated then loads no page.
        arguments?.let {
            url = it.getString(ARG_URL)
        }
    }

    override fun onBackPressed() {
        // Back moves through the page history first, and the fragment is popped only when there is
        // no history left.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            mFragmentNavigation?.popFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar) as Toolbar
        val textview = view.findViewById<FontSizeTextView>(ResourceIds.toolbar_title)
        // The title is cleared so that refreshTitle can fill it with the page title once the page
        // supplies one.
        textview.text = null

        url?.let {
            initWebView(UimWebView.HttpMethod.Post, it)
        }

        view.findViewById<ImageButton>(ResourceIds.action_cancel)?.setOnClickListener {
            mFragmentNavigation?.popFragment()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun processProgressChanged(newProgress: Int) {
        // The weak reference is set in onCreate, but requireView still throws if the fragment has
        // no view when progress is reported.
        weakSelf?.get()?.let {
            requireView().findViewById<ProgressBar>(ResourceIds.view_progress)?.visibility =
                if (newProgress == 100) View.GONE else View.VISIBLE
            requireView().findViewById<ProgressBar>(ResourceIds.view_progress)?.progress = newProgress
        }
    }

    override fun refreshTitle(title: String?) {
        requireView().findViewById<FontSizeTextView>(ResourceIds.toolbar_title)?.text = title
    }

    companion object {
        @JvmStatic
        fun newInstance(url: String) =
            BulletinDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_URL, url)
                }
            }
    }

    override fun canExit(): Boolean = false
}
