/*
 * Scans QR codes with the camera and acts on their text. A code that contains a URL is sent to the
 * API of the current domain and, on success, leads to the contact list. A JSON code with a
 * non-empty alias leads to the add-friend screen for that alias. Any other content, a failed
 * request or invalid JSON resumes the paused preview so that scanning can continue. The camera
 * starts in onResume and stops in onPause, and the screen is kept on only while the fragment is
 * resumed.
 */
package com.tellanix.uim.fragment

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.tellanix.uim.BaseFragment
import com.tellanix.uim.R
import com.tellanix.uim.ResourceIds
import com.tellanix.uim.getCurrentDomainId
import com.tellanix.uim.api.ApiManager as APIManager
import com.tellanix.uim.utils.MediaFileUtils
import com.google.android.gms.tasks.OnSuccessListener
import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView
import org.json.JSONException
import org.json.JSONObject

class ContactScreenQRCodeFragment : BaseFragment() {
    /**
     * It is lazy so that setResultHandler and resumeCameraPreview share one handler instance.
     */
    private val zbarHandler: ZBarScannerView.ResultHandler by lazy {
        object : ZBarScannerView.ResultHandler {
            override fun handleResult(result: Result?) {
                // The preview stays paused while the contents are handled, and is resumed only when
                // the code does not lead to another screen.

                result?.contents?.also {
                    if (MediaFileUtils.containsUrl(it)) {
                        APIManager.shared(getCurrentDomainId()).setDataByPath(it).addOnSuccessListener(object : OnSuccessListener<Void> {
                            override fun onSuccess(result: Void?) {
                                // The request can finish after the fragment is detached, and this
                                // check keeps resources and navigation from being used then.
                                if (!isAdded) return
                                Toast.makeText(activity, resources.getString(R.string.login_success), Toast.LENGTH_LONG).show()
                                mFragmentNavigation.replaceFragment(ContactFragment.newInstance(0))
                                mFragmentNavigation.showBottomBar(0)
                            }
                        }).addOnFailureListener { resumePreview() }
                    } else {
                        try {
                            JSONObject(it).also { json ->
                                if (!json.optString("alias").isNullOrEmpty()) {
                                    mFragmentNavigation.replaceFragment(ContactAddFriendsFragment.newInstance(selectedRealmIdentifier(), 0, json.optString("alias")))
                                    mFragmentNavigation.showBottomBar(View.GONE)
                                } else {
                                    resumePreview()
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            resumePreview()
                        }
                    }

                } ?: resumePreview()
            }
        }
    }

    private fun resumePreview() {
        // If the view is already gone, this does nothing.
        view?.findViewById<ZBarScannerView>(ResourceIds.scanner_view)?.resumeCameraPreview(zbarHandler)
    }

    override fun layoutRes(): Int {
        return R.layout.fragment_contact_screen_qrcode
    }

    // LifeCycle
    override fun onPause() {
        (activity)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The camera is released on every pause and started again in onResume.
        requireView().findViewById<ZBarScannerView>(ResourceIds.scanner_view).stopCamera()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        (activity)?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The camera starts after super.onResume, while the screen-on flag is set for as long as
        // scanning runs.
        requireView().findViewById<ZBarScannerView>(ResourceIds.scanner_view).startCamera()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ZBarScannerView>(ResourceIds.scanner_view)?.setAutoFocus(true)
        requireView().findViewById<ZBarScannerView>(ResourceIds.scanner_view)?.setResultHandler(zbarHandler)

    }

    companion object {
        @JvmStatic
        fun newInstance() = ContactScreenQRCodeFragment()
    }
}
