/*
 * The app's start: a WebView that opens the site. The page reaches VoiceBridge through
 * NativeBridge.call(id, method, argsJson) and is answered through window.aiNativeReply(id, result).
 */
package com.torviza.suite;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

  private WebView web;
  private VoiceBridge voice;

  // The page's entry; the WebView calls it off the main thread.
  public class NativeBridge {
    @JavascriptInterface
    public void call(int id, String method, String argsJson) {
      runOnUiThread(() -> voice.handle(id, method, argsJson, MainActivity.this::reply));
    }
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    setContentView(web);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setUserAgentString(
        web.getSettings().getUserAgentString() + " " + BuildConfig.UA_MARKER);
    web.setWebViewClient(new WebViewClient());
    voice = new VoiceBridge(this, js -> web.evaluateJavascript(js, null));
    web.addJavascriptInterface(new NativeBridge(), "NativeBridge");
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    web.loadUrl(BuildConfig.SITE + BuildConfig.START_PATH);
  }

  // A null result (unknown method or failure) reaches the page as null.
  private void reply(int id, Object result) {
    web.evaluateJavascript("window.aiNativeReply && window.aiNativeReply(" + id + ","
        + String.valueOf(result) + ")", null);
  }

  @Override
  protected void onPause() {
    voice.stopAll();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    voice.shutdown();
    web.destroy();
    super.onDestroy();
  }
}
