// Stand-in for the HTML5 host's window handle (the host program is not available):
// one named window, i.e. the WebView of an ExternalActivity.
package com.uzmap.pkg.openapi;

import android.webkit.WebView;

public class WebViewProvider {

    final WebView webView;
    private final String winName;

    WebViewProvider(WebView webView, String winName) {
        this.webView = webView;
        this.winName = winName;
    }

    public String getWinName() {
        return winName;
    }
}
