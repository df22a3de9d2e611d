package com.gardafen.members.sdk.utils.imageloader

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc

import kotlin.jvm.JvmStatic

/**
 * Object class that contains the main functionality for handling image loading utilities.
 * It builds the request URL headers, and it loads the image into an ImageView.
 *
 * Images are loaded either from absolute URLs or from URLs relative to the API.
 * The [loadImage] method loads images asynchronously using Glide, with disk caching disabled.
 */
object ImageLoader {

    /**
     * Created on first use. Listener callbacks are posted here so they always run on the main
     * thread, whatever thread Glide reports from.
     */
    private val mainThreadHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Loads an image into the provided [view] or returns it via the [listener] callback.
     *
     * @param context The context used for loading the image.
     * @param url The URL of the image. May be absolute or relative.
     * @param view The target [ImageView] to load the image into. Can be null.
     * @param listener Callback to receive the loaded [Bitmap] or handle failure.
     * @param isAbsoluteUrl Whether the provided [url] is an absolute URL.
     * @param circleCrop Whether to apply a circular crop to the image. Defaults to false.
     */
    @JvmStatic
    @JvmOverloads
    @SuppressLint("CheckResult")
    fun loadImage(
        context: Context,
        url: String,
        view: ImageView?,
        listener: OnCompleteListener?,
        isAbsoluteUrl: Boolean,
        circleCrop: Boolean = false
    ) {
        // The application context ties the Glide request to the app's lifetime rather than to an
        // Activity's, and supplies the device info header.
        val appContext = context.applicationContext
        // Absolute URLs are fetched with no extra headers. Relative ones are resolved against the
        // API and carry the API headers.
        val glideUrl = if (isAbsoluteUrl) {
            GlideUrl(url)
        } else {
            // Header values are read once, here. The Authorization header is an empty string when
            // no API instance or token is available.
            GlideUrl(
                GardafenAPI.formUrlString(url),
                LazyHeaders.Builder()
                    .addHeader("Mobile-APP-Request", Misc.getDeviceInfoForApp(appContext))
                    .addHeader("Gardafen-API-Request-Token", GardafenAPI.gardafenApiToken)
                    .addHeader("Authorization", getAuthHeader())
                    .build()
            )
        }

        val requestListener = object : RequestListener<Bitmap> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>,
                isFirstResource: Boolean
            ): Boolean {
                Logger.TDLogE(this, "Image loading failed: ${e?.message ?: ""}")
                listener?.let { mainThreadHandler.post { it.onFailure() } }
                // Returning false lets Glide go on with its normal failure handling on the target.
                return false
            }

            override fun onResourceReady(
                resource: Bitmap,
                model: Any,
                target: Target<Bitmap>,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                listener?.let {
                    mainThreadHandler.post { it.onImageLoaded(resource) }
                }
                // Returning false lets Glide still deliver the bitmap to the target view.
                return false
            }
        }

        // The timeout is in milliseconds, so 10000 is 10 seconds.
        var builder = Glide.with(appContext).asBitmap().timeout(10000).load(glideUrl)
        if (circleCrop) {
            builder = builder.apply(RequestOptions().circleCrop())
        }
        // Disk caching is turned off before the listener is attached. If the reflective call
        // fails, Glide's default strategy stays in place.
        setCacheStrategy(builder)
        val callback = builder.listener(requestListener)
        // With a view the bitmap is set into it. Without one, submit() loads it in the background
        // and only the listener sees the result.
        if (view != null) {
            callback.into(view)
        }else{
            callback.submit()
        }
    }

    /**
     * Disables the Glide disk cache for the request, set via reflection.
     */
    private fun setCacheStrategy(builder: RequestBuilder<Bitmap>) {
        val strategy = DiskCacheStrategy.NONE
        try {
            // Looks up the public diskCacheStrategy(DiskCacheStrategy) method. Any lookup or
            // invocation exception is swallowed.
            val method = builder.javaClass.getMethod(
                "diskCacheStrategy",
                DiskCacheStrategy::class.java
            )
            method.invoke(builder, strategy)
        } catch (_: Exception) {
            // fallback: do nothing
        }
    }

    /**
     * Retrieves the authorization header from the GardafenAPI instance or SDK if available.
     *
     * @return The authorization header string.
     */
    private fun getAuthHeader(): String {
        var authHeader = ""
        if (ApiInstance.gardafenAPI != null) {
            if (Misc.isSdk() && ApiInstance.gardafenAPI.jwt?.token != null) {
                authHeader = "Bearer ${ApiInstance.gardafenAPI.jwt.token}"
            }
            val credentials = ApiInstance.gardafenAPI.credentials
            // Order decides precedence. Credentials, used as-is with no Bearer prefix, override
            // everything. Otherwise accessToken overrides the JWT, so the JWT is used only when
            // both are null.
            when {
                credentials != null -> {
                    authHeader = credentials
                }

                ApiInstance.gardafenAPI.accessToken != null -> {
                    authHeader = "Bearer ${ApiInstance.gardafenAPI.accessToken}"
                }
            }
        }
        return authHeader
    }
}
