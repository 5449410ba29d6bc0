// Stand-in for the HTML5 host program's activity (the host is not available): a plain
// Activity whose content is one WebView (window "root") showing the intent's "startUrl".
//
// JavaScript contract of the bridge object "api" (added with addJavascriptInterface, so a
// page - or a test through ShadowWebView.getJavascriptInterface("api") - calls it directly):
//   api.accessNative(JSON.stringify({name: "appVersions", extra: {...}}))
//       -> onHtml5AccessRequest(provider, new UZModuleContext(thatObject)) on the UI thread.
//   api.addEventListener(JSON.stringify({name: "aVersions"}), "onVersions")
//       -> the global function onVersions becomes a listener of event "aVersions"
//          (the second argument is the name of a global function, since a WebView bridge
//          cannot take a JavaScript function).
// sendEventToHtml5("aVersions", {"Version":"1.0"}) then evaluates, on the UI thread,
//   try{onVersions({"Version":"1.0"},"aVersions");}catch(e){console.error(e);}
// (one such call per listener, all in one evaluateJavascript), which a test reads back with
// ShadowWebView.getLastEvaluatedJavascript(). Events with no listener are dropped. Listeners
// stay registered for the life of the activity (a reloaded page may register again; the
// same function name is kept once).
package com.uzmap.pkg.openapi;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ExternalActivity extends Activity {

    private static final String TAG = "ExternalActivity";
    private static final String DEFAULT_URL = "file:///android_asset/widget/index.html";
    private static final String WIN_NAME = "root";
    private static final Pattern FUNCTION_NAME =
            Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    private WebView webView;
    private WebViewProvider provider;
    private volatile boolean destroyed;
    /** event name -> names of the page's global listener functions */
    private final Map<String, List<String>> listeners = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // the widget may be served from the app's own files folder (hot update)
        settings.setAllowFileAccess(true);
        provider = new WebViewProvider(webView, WIN_NAME);
        webView.addJavascriptInterface(new JsBridge(), "api");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                ExternalActivity.this.onPageFinished(provider, url);
            }
        });
        setContentView(webView);
        String url = getIntent().getStringExtra("startUrl");
        webView.loadUrl(TextUtils.isEmpty(url) ? DEFAULT_URL : url);
    }

    /** Called when a page of the window has finished loading. */
    protected void onPageFinished(WebViewProvider webViewProvider, String url) {
    }

    /** Called on the UI thread for each api.accessNative(...) of the page. */
    protected boolean onHtml5AccessRequest(WebViewProvider webViewProvider, UZModuleContext moduleContext) {
        return false;
    }

    /** Delivers an event to the page's listeners of that name; callable from any thread. */
    public void sendEventToHtml5(String event, JSONObject extra) {
        List<String> names;
        synchronized (listeners) {
            List<String> list = listeners.get(event);
            names = list == null ? null : new ArrayList<>(list);
        }
        if (names == null || names.isEmpty()) {
            return;
        }
        String args = (extra == null ? "{}" : extra.toString()) + "," + JSONObject.quote(event);
        StringBuilder script = new StringBuilder();
        for (String name : names) {
            script.append("try{").append(name).append('(').append(args).append(");}catch(e){console.error(e);}");
        }
        evaluateJavascript(WIN_NAME, script.toString());
    }

    /** Runs a script in the named window (this activity has the one window "root"). */
    public void evaluateJavascript(final String winName, final String script) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!destroyed && (winName == null || winName.equals(provider.getWinName()))) {
                    provider.webView.evaluateJavascript(script, null);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        webView.destroy();
        super.onDestroy();
    }

    /** The object a page reaches as window.api. */
    public class JsBridge {

        @JavascriptInterface
        public void accessNative(String json) {
            final JSONObject request;
            try {
                request = new JSONObject(json);
            } catch (JSONException | NullPointerException e) {
                Log.w(TAG, "accessNative: not a JSON object: " + json);
                return;
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!destroyed) {
                        onHtml5AccessRequest(provider, new UZModuleContext(request));
                    }
                }
            });
        }

        @JavascriptInterface
        public void addEventListener(String json, String functionName) {
            String name;
            try {
                name = new JSONObject(json).optString("name");
            } catch (JSONException | NullPointerException e) {
                name = "";
            }
            if (name.isEmpty() || functionName == null || !FUNCTION_NAME.matcher(functionName).matches()) {
                Log.w(TAG, "addEventListener: bad arguments " + json + ", " + functionName);
                return;
            }
            synchronized (listeners) {
                List<String> list = listeners.get(name);
                if (list == null) {
                    list = new ArrayList<>();
                    listeners.put(name, list);
                }
                if (!list.contains(functionName)) {
                    list.add(functionName);
                }
            }
        }
    }
}
