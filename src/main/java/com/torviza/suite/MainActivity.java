/*
 * The app's start: a WebView that opens the site. The page reaches VoiceBridge through
 * NativeBridge.call(id, method, argsJson) and is answered through window.aiNativeReply(id, result).
 * Its file input gets a camera snapshot written through CameraFileProvider.
 */
package com.torviza.suite;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

  private WebView web;
  private VoiceBridge voice;
  private ValueCallback<Uri[]> picked; // the file input waiting for a snapshot
  private Uri shot;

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
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        picked = cb;
        shot = Uri.parse("content://" + BuildConfig.APPLICATION_ID + ".cam/shot_"
            + System.currentTimeMillis() + ".jpg");
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, shot)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION), 2);
        return true;
      }
    });
    voice = new VoiceBridge(this, js -> web.evaluateJavascript(js, null));
    web.addJavascriptInterface(new NativeBridge(), "NativeBridge");
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    web.loadUrl(BuildConfig.SITE + BuildConfig.START_PATH);
  }

  // A null result (unknown method or failure) reaches the page as null.
  private void reply(int id, Object result) {
    web.evaluateJavascript("window.aiNativeReply && window.aiNativeReply(" + id + "," + result
        + ")", null);
  }

  // A cancelled capture answers the file input with null.
  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    if (request != 2 || picked == null) return;
    picked.onReceiveValue(result == RESULT_OK ? new Uri[]{shot} : null);
    picked = null;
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
