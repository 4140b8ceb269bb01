/*
 * Keeps every link inside the page's WebView: both forms of shouldOverrideUrlLoading return false,
 * so the WebView loads each url itself.
 */
package com.belsaro.fragments

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Keeps the external page's links inside its WebView. */
class WebClient(@Suppress("UNUSED_PARAMETER") fragment: ExternalPageFragment) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = false

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = false
}
