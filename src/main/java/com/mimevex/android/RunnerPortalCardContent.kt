/*
 * Shows a search card whose buttons pick a portal path and reveal an embedded web page for it. The
 * class is itself a composable lambda, so the caller invokes it like any content block. It keeps
 * no state of its own and only reads and writes the two MutableState holders passed in, which the
 * caller shares. Each button writes the path first and then sets visibility to true, and Compose
 * recomposes to show the header row, the WebView and a footer note. The WebView stores the URL it
 * last loaded in its tag, so later recompositions reload the page only when the path changes.
 */
package com.mimevex.android

import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The caller supplies both states, so other code that reads them sees the path and visibility set
 * here. Changing them elsewhere opens or closes the portal as well.
 */
class RunnerPortalCardContent(
    private val runnerPortalPath: MutableState<String>,
    private val runnerPortalVisible: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                Icon(Icons.Default.Search, null, tint = Blue, modifier = Modifier.size(24.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "Cari Foto • BIB & Wajah",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        "Pencarian resmi Lensio Runner, mengikuti event dan izin akses akun.",
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // Both runner buttons write the same "/" path and differ only in label and button
                // style, so either one opens the same page.
                Button(
                    onClick = {
                        runnerPortalPath.value = "/"
                        runnerPortalVisible.value = true
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("Runner BIB") }
                OutlinedButton(
                    onClick = {
                        runnerPortalPath.value = "/"
                        runnerPortalVisible.value = true
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("Runner Face") }
            }

            // Only this button writes "/admin", which is the one value the header title below
            // checks for.
            OutlinedButton(
                onClick = {
                runnerPortalPath.value = "/admin"
                runnerPortalVisible.value = true
            },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Photographer Admin") }

            // When visibility turns false, the AndroidView leaves composition and its WebView is
            // dropped. Reopening runs the factory again, which builds a fresh WebView and loads
            // the current path.
            if (runnerPortalVisible.value) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Any path other than exactly "/admin", including "/", shows the search title.
                    Text(
                        if (runnerPortalPath.value == "/admin") "Kelola Event & Pesanan" else "Pencarian BIB & Wajah",
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f)
                    )
                    // Closing clears only visibility, and the path keeps its last value.
                    IconButton(onClick = { runnerPortalVisible.value = false }) {
                        Icon(Icons.Default.Close, "Tutup Runner Portal")
                    }
                }

                // The height stays between 520 and 720 dp, so the page gets a bounded area inside
                // the surrounding layout.
                AndroidView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 520.dp, max = 720.dp),
                    factory = { context ->
                        WebView(context).apply {
                            isVerticalScrollBarEnabled = true
                            isHorizontalScrollBarEnabled = false
                            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                            // Keep scroll gestures inside the WebView instead of the surrounding layout
                            setOnTouchListener { webView, event ->
                                when (event.actionMasked) {
                                    // While a finger is down or moving, the parent is asked not to
                                    // intercept, so a scrolling ancestor cannot take over the
                                    // drag. On release or cancel the request is lifted so the
                                    // outer layout can scroll again.
                                    MotionEvent.ACTION_DOWN,
                                    MotionEvent.ACTION_MOVE,
                                    MotionEvent.ACTION_POINTER_DOWN -> webView.parent?.requestDisallowInterceptTouchEvent(true)
                                    MotionEvent.ACTION_UP,
                                    MotionEvent.ACTION_CANCEL -> webView.parent?.requestDisallowInterceptTouchEvent(false)
                                }
                                // Returning false leaves the event unconsumed, so the WebView
                                // still receives and handles it as usual.
                                false
                            }
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.loadsImagesAutomatically = true
                            settings.blockNetworkImage = false
                            // LOAD_NO_CACHE sends every load to the network, which matches the
                            // footer's note that a connection is required.
                            settings.cacheMode = WebSettings.LOAD_NO_CACHE
                            settings.allowFileAccess = false
                            settings.allowContentAccess = false
                            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                            settings.javaScriptCanOpenWindowsAutomatically = false
                            settings.setSupportMultipleWindows(false)
                            CookieManager.getInstance().setAcceptCookie(true)
                            // Third-party cookies are enabled only for this WebView instance,
                            // while the first-party setting above applies to the process-wide
                            // CookieManager.
                            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                            webViewClient = BibSearchWebViewClient(context)
                            webChromeClient = WebChromeClient()
                            isFocusable = true
                            isFocusableInTouchMode = true
                            // The tag holds the last URL loaded. It is set before loading so that
                            // update can compare against it.
                            tag = "https://search.portal.example${runnerPortalPath.value}"
                            loadUrl(tag as String)
                        }
                    },
                    update = { webView ->
                        val target = "https://search.portal.example${runnerPortalPath.value}"
                        if (webView.tag != target) {
                            // For example, if the tag ends in "/" and the target ends in "/admin",
                            // they differ, so the tag is updated and the admin page loads. If the
                            // path is unchanged, recomposition causes no reload.
                            webView.tag = target
                            webView.loadUrl(target)
                        }
                    }
                )
                // The footer appears only while the portal is visible, below the WebView.
                Text(
                    "Halaman memakai sesi resmi Runner. Login dan hak akses event tetap diverifikasi oleh Worker; koneksi memerlukan internet.",
                    color = Color.Gray,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        } }

}
