/*
 * Answers a WebView's intercepted requests for a localhost origin with bundled web files, taking
 * protected paths from an archive reader and all others from the app's assets.
 * shouldInterceptRequest screens the URL, then hands it to a WebViewAssetLoader whose /assets/
 * handler is Assets. Assets routes protected paths to the reader that Store builds once per
 * process after a signature check, and any failure becomes an empty plain-text error response.
 * Store also caches a failed build, so later protected requests fail the same way without
 * retrying.
 */
package com.tortetra.base.webprotection

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import com.tortetra.common.util.isAppSignatureValid
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.Locale

internal class H5AssetLoader(
    context: Context
) {
    /**
     * Paths outside /assets/ make assetLoader return null, which shouldInterceptRequest turns into
     * a 404.
     */
    private val assetLoader: WebViewAssetLoader = WebViewAssetLoader.Builder()
        .setDomain("localhost")
        .setHttpAllowed(true)
        .addPathHandler(
            "/assets/",
            Assets(context.applicationContext)
        )
        .build()

    fun shouldInterceptRequest(uri: Uri): WebResourceResponse? {
        val host = uri.host
        if (!host.equals("localhost", ignoreCase = true)) {
            return null
        }

        val scheme = uri.scheme
        // 仅接受 http/https、默认端口且不带用户信息的请求
        val hasDefaultPort = uri.port == -1 ||
            (scheme == "http" && uri.port == 80) ||
            (scheme == "https" && uri.port == 443)
        if ((scheme != "http" && scheme != "https") || !hasDefaultPort || uri.userInfo != null) {
            return errorResponse(403, "Forbidden")
        }

        return assetLoader.shouldInterceptRequest(uri)
            ?: errorResponse(404, "Not Found")
    }

    private class Assets(
        context: Context
    ) : WebViewAssetLoader.PathHandler {
        private val appContext = context
        private val assetsPathHandler = WebViewAssetLoader.AssetsPathHandler(context)

        /**
         * Exceptions from validate or from reading fall into the catches: FileNotFoundException
         * becomes 404, and any other Exception becomes 503.
         */
        override fun handle(path: String): WebResourceResponse {
            return try {
                H5Archive.validate(path)
                // Refused even when the path passes validation, so the archive file Store opens
                // can't be fetched directly.
                if (path.startsWith("sm_h5/")) {
                    return errorResponse(403, "Forbidden")
                }
                val resource = if (H5Archive.isProtectedPath(path)) {
                    // Protected content is read fully into memory and marked no-store.
                    WebResourceResponse(
                        mimeTypeOf(path),
                        Charsets.UTF_8.name(),
                        200,
                        "OK",
                        mapOf(
                            "Cache-Control" to "no-store",
                            "X-Content-Type-Options" to "nosniff"
                        ),
                        ByteArrayInputStream(Store.getReader(appContext).readResource(path))
                    )
                } else {
                    assetsPathHandler.handle(path)
                        ?: return errorResponse(404, "Not Found")
                }
                // Font responses get a wildcard CORS header, since browsers apply CORS checks to
                // font loads.
                if (path.endsWith(".ttf", ignoreCase = true) ||
                    path.endsWith(".woff", ignoreCase = true) ||
                    path.endsWith(".woff2", ignoreCase = true)
                ) {
                    resource.responseHeaders =
                        (resource.responseHeaders ?: emptyMap()) +
                            ("Access-Control-Allow-Origin" to "*")
                }
                resource
            } catch (e: FileNotFoundException) {
                errorResponse(404, "Not Found")
            } catch (e: Exception) {
                errorResponse(503, "Protected Resource Unavailable")
            }
        }
    }

    private object Store {
        @Volatile
        private var cachedReader: Result<H5Archive.Reader>? = null

        fun getReader(context: Context): H5Archive.Reader {
            // Lock-free fast path. @Volatile makes a Result published under the lock visible to
            // other threads.
            cachedReader?.let { return it.getOrThrow() }
            return synchronized(this) {
                (cachedReader ?: runCatching {
                    // A failed signature check is cached as a failed Result, so every later call
                    // rethrows this IOException.
                    if (!isAppSignatureValid(context)) {
                        throw IOException("H5 package signature rejected")
                    }
                    H5Archive.Reader(
                        openResourceStream = { openResourceStream(context) },
                        aesKey = GeneratedH5Protection.keyBytes,
                        publicKey = GeneratedH5Protection.publicKeyBytes
                    )
                }.also { cachedReader = it }).getOrThrow()
            }
        }

        private fun openResourceStream(context: Context): InputStream {
            return context.assets.openFd("sm_h5/resources.h5b")
                .createInputStream()
        }
    }

    companion object {
        /**
         * Error responses carry an empty body and the same no-store headers as protected content.
         */
        private fun errorResponse(statusCode: Int, reasonPhrase: String): WebResourceResponse {
            return WebResourceResponse(
                "text/plain",
                Charsets.UTF_8.name(),
                statusCode,
                reasonPhrase,
                mapOf(
                    "Cache-Control" to "no-store",
                    "X-Content-Type-Options" to "nosniff"
                ),
                ByteArrayInputStream(ByteArray(0))
            )
        }

        private fun mimeTypeOf(path: String): String {
            // Uses the text after the last dot, lowercased: "app.JS" maps to
            // application/javascript, and a name with no dot yields an empty extension and
            // application/octet-stream.
            return when (path.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
                "js", "mjs" -> "application/javascript"
                "css" -> "text/css"
                "htm", "html" -> "text/html"
                "map", "json" -> "application/json"
                "svg" -> "image/svg+xml"
                else -> "application/octet-stream"
            }
        }
    }
}
