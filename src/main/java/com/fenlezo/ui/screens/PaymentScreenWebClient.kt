/*
 * Watches the payment WebView and bumps a shared counter when a return address appears or the main
 * page fails to load, and observers of that counter start a payment check. A failure also fills in
 * and shows a status dialog. Return addresses are caught both when a page starts loading and when
 * navigation is offered for override.
 */
package com.fenlezo.ui.screens

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.Locale

/** WebView оплаты: ловит переход на адрес возврата и ошибки загрузки, после чего запускает проверку. */
class PaymentScreenWebClient internal constructor(
    private val checkTrigger: MutableIntState,
    private val statusDialogMessage: MutableState<String>,
    private val showStatusDialog: MutableState<Boolean>,
) : WebViewClient() {

    fun isReturnUrl(raw: String?): Boolean {
        val s = (raw ?: "").lowercase(Locale.ROOT)
        return s.startsWith("fenlezo://") ||
            s.startsWith("http://fenlezo.example/") ||
            s.startsWith("http://fenlezo.example//") ||
            s.startsWith("https://fenlezo.example/") ||
            s.startsWith("https://fenlezo.example//")
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (isReturnUrl(url)) {
            view?.stopLoading()
            checkTrigger.intValue++
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Only main-frame failures count, so a failed image or script inside the page raises no
        // dialog.
        if (request != null && request.isForMainFrame) {
            statusDialogMessage.value =
                "Не удалось открыть страницу оплаты. Проверьте соединение и попробуйте снова."
            showStatusDialog.value = true
            checkTrigger.intValue++
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val u = request?.url?.toString() ?: return false
        // Returning true keeps the WebView from opening the return address, while the counter
        // still starts a check.
        if (isReturnUrl(u)) {
            checkTrigger.intValue++
            return true
        }
        return false
    }
}
