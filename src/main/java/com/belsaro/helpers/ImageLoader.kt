package com.belsaro.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import com.belsaro.Belsaro
import com.belsaro.api.response.PartnerResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Loads remote images (logos, flags) into ImageViews: fetched with OkHttp, decoded with
 * BitmapFactory and kept in a small in-memory cache. A view is tagged with the url of its latest
 * request, so a recycled view only receives the image it asked for last, and a view that has left
 * the window (its screen is gone) receives nothing.
 */
object ImageLoader {

    private val client = OkHttpClient()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val cache = object : LruCache<String, Bitmap>(4 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun load(url: String?, view: ImageView, onSuccess: (() -> Unit)?, onFailure: (() -> Unit)?) {
        view.tag = url
        if (url.isNullOrBlank()) {
            onFailure?.invoke()
            return
        }
        cache.get(url)?.let {
            view.setImageBitmap(it)
            onSuccess?.invoke()
            return
        }
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            onFailure?.invoke()
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliver(url, view, null, onSuccess, onFailure)
            }

            override fun onResponse(call: Call, response: Response) {
                val bitmap = try {
                    response.use {
                        val bytes = if (it.code == 200) it.body?.bytes() else null
                        bytes?.let { b -> BitmapFactory.decodeByteArray(b, 0, b.size) }
                    }
                } catch (e: IOException) {
                    null
                }
                deliver(url, view, bitmap, onSuccess, onFailure)
            }
        })
    }

    /** Loads the partner's logo (its logoUrl). */
    fun load(
        view: ImageView,
        details: PartnerResponse.PartnerDetails?,
        onSuccess: (() -> Unit)?,
        onFailure: (() -> Unit)?
    ) = load(details?.logoUrl, view, onSuccess, onFailure)

    /** Loads a small named image, e.g. a platform's logo; the name becomes the content description. */
    fun load(view: ImageView, url: String?, name: String?) {
        view.contentDescription = name
        load(url, view, null, null)
    }

    /**
     * The url of the plugin's (client's) logo: null for null, a full url as is, otherwise the
     * logo of that name on the API host.
     */
    fun logoUrl(name: String?): String? {
        if (name == null) return null
        if (name.startsWith("http")) return name
        return "${Belsaro.instance.config.apiHost}link/v1/logos/${Uri.encode(name)}.png"
    }

    private fun deliver(
        url: String,
        view: ImageView,
        bitmap: Bitmap?,
        onSuccess: (() -> Unit)?,
        onFailure: (() -> Unit)?
    ) {
        mainHandler.post {
            bitmap?.let { cache.put(url, it) }
            // A newer request for this view wins, and a view off the window gets nothing; this one is dropped.
            if (view.tag != url || !view.isAttachedToWindow) return@post
            if (bitmap != null) {
                view.setImageBitmap(bitmap)
                onSuccess?.invoke()
            } else {
                onFailure?.invoke()
            }
        }
    }
}
