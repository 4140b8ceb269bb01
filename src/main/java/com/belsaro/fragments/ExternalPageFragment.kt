/*
 * Shows a web page with a toolbar title and optional login-help text, all taken from the
 * fragment's arguments. onActivityCreated first watches the shared Api token-expiry event to
 * navigate to the token-expire screen, then configures the WebView, loads the URL and fills the
 * toolbar. The back control hands off to the host activity's exitToSystemBack.
 */
package com.belsaro.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.api.Api

class ExternalPageFragment: Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.arg_fragment_external_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Raises this page to Z 1.1 so it draws above sibling views with a lower Z.
        ViewCompat.setTranslationZ(view, 1.1f)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Tied to viewLifecycleOwner, so the observer is dropped when this fragment's view is
        // destroyed.
        Api.instance.showTokenExpireError.observe(viewLifecycleOwner, Observer {
            if (it.getContentIfNotHandled() == true) {
                this.view?.findNavController()?.navigate(R.id.action_externalPageFragment_to_tokenExpireFragment)
            }
        })

        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener {
            (activity as? BelsaroMainActivity)?.exitToSystemBack()
        }
        // JavaScript, DOM storage and the client are all set before loadUrl so they apply to the
        // first load.
        requireView().findViewById<WebView>(R.id.webView1).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView1).settings.domStorageEnabled = true
        requireView().findViewById<WebView>(R.id.webView1).webViewClient = WebClient(this)

        val url = arguments?.getString("url")
        requireView().findViewById<WebView>(R.id.webView1).loadUrl(url)

        // Missing arguments or a missing key both give false, and then the help text is collapsed
        // to zero height below.
        val showLoginHelp = arguments?.getBoolean("showLoginHelp") ?: false
        val title = arguments?.getString("title")
        requireView().findViewById<TextView>(R.id.toolbarTitleTextView).text = title
        requireView().findViewById<AppCompatTextView>(R.id.companyLoginHelpText).text = getString(R.string.arg_external_page_help, Belsaro.instance.config.companyName)

        if (!showLoginHelp) {
            requireView().findViewById<AppCompatTextView>(R.id.companyLoginHelpText).height = 0
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
