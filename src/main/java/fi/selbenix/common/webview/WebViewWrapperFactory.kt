package fi.selbenix.common.webview

import android.content.Context

object WebViewWrapperFactory {
    fun webViewWrapper(context: Context, basePath: String?, nestedScrollEnabled: Boolean): WebViewWrapper =
        WebViewWrapper(context, basePath, nestedScrollEnabled)
}
