/*
 * Drives MainActivity under Robolectric through the page's NativeBridge interface. Each answer is
 * checked as the last JavaScript the WebView evaluated, read from the WebView, speech recognizer,
 * text-to-speech and activity shadows. A fresh activity is created, started and resumed before
 * each test. Helpers call the bridge, format expected replies, register a fake recognition
 * service, fetch the newest recognizer, build result bundles and drain the main looper. The tests
 * cover startup, listening with partials, errors, aborts and the timeout, chunked speech and
 * language fallback, engine failure, pausing, and the camera file chooser.
 */
package com.torviza.suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private ActivityController<MainActivity> ctl;
  private WebView view;
  private ShadowWebView web;

  /**
   * onCreate sets the WebView as the content view, so it is the only child of the content frame.
   */
  @Before public void start() {
    ctl = Robolectric.buildActivity(MainActivity.class).setup();
    ViewGroup content = ctl.get().findViewById(android.R.id.content);
    view = (WebView) content.getChildAt(0);
    web = shadowOf(view);
  }

  // Calls the page's entry and returns the last JavaScript evaluated in the WebView.
  private String call(int id, String method, String args) {
    ((MainActivity.NativeBridge) web.getJavascriptInterface("NativeBridge")).call(id, method, args);
    // The test thread is the main thread, so runOnUiThread in NativeBridge runs the handler at
    // once. Any reply given synchronously has therefore been evaluated by the time this line reads
    // it.
    return web.getLastEvaluatedJavascript();
  }

  /**
   * Must match the string MainActivity.reply builds character for character, because the checks
   * compare whole strings.
   */
  private static String reply(int id, String result) {
    return "window.aiNativeReply && window.aiNativeReply(" + id + "," + result + ")";
  }

  /**
   * Makes the recognition-service intent resolve to a fake engine. The first test runs without
   * this.
   */
  private void addRecognizer() {
    ResolveInfo ri = new ResolveInfo();
    ri.serviceInfo = new ServiceInfo();
    ri.serviceInfo.packageName = "stt.engine";
    ri.serviceInfo.name = "stt.engine.Service";
    shadowOf(ctl.get().getPackageManager())
        .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
  }

  /**
   * Each listen creates a new recognizer, so this returns the one belonging to the latest listen.
   */
  private static ShadowSpeechRecognizer recognizer() {
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  private static Bundle heard(String text) {
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
    return b;
  }

  /**
   * Runs every task that is due now, without moving the looper clock forward.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void startOpensTheSiteAndAnswersThePage() {
    assertEquals("https://securevault.example/", web.getLastLoadedUrl());
    assertTrue(view.getSettings().getUserAgentString().endsWith(" SecureVaultApp/3"));
    assertEquals(Manifest.permission.RECORD_AUDIO,
        shadowOf(ctl.get()).getLastRequestedPermission().requestedPermissions[0]);
    // Without a recognizer, info reports stt as false, an unknown method is answered with null,
    // and listen is answered with the not-allowed error.
    assertEquals(reply(1, "{\"stt\":false,\"tts\":true}"), call(1, "aiVoiceInfo", "[]"));
    assertEquals(reply(2, "null"), call(2, "aiVoiceNope", "[]"));
    assertEquals(reply(3, "{\"error\":\"not-allowed\"}"), call(3, "aiVoiceListen", "[{}]"));
  }

  @Test public void listenPushesPartialsAndAnswersTheFinalText() {
    addRecognizer();
    call(1, "aiVoiceListen", "[]");
    // The quote in the partial must arrive escaped inside a JSON string literal.
    recognizer().triggerOnPartialResults(heard("hel\"lo"));
    assertEquals("window.aiVoicePartial && window.aiVoicePartial(\"hel\\\"lo\")",
        web.getLastEvaluatedJavascript());
    // Stop is answered at once, but listen 1 stays pending until the final results below arrive.
    assertEquals(reply(2, "true"), call(2, "aiVoiceStopListening", "[]"));
    recognizer().triggerOnResults(heard("hello"));
    assertEquals(reply(1, "{\"text\":\"hello\"}"), web.getLastEvaluatedJavascript());
  }

  @Test public void listenErrorsAbortsAndTimeouts() {
    addRecognizer();
    // Errors and codes are paired by index, so listen i must be answered with codes[i].
    int[] errors = {SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, SpeechRecognizer.ERROR_SERVER,
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE, SpeechRecognizer.ERROR_NO_MATCH};
    String[] codes = {"not-allowed", "network", "language-not-supported", "no-speech"};
    for (int i = 0; i < errors.length; i++) {
      call(i, "aiVoiceListen", "[]");
      recognizer().triggerOnError(errors[i]);
      assertEquals(reply(i, "{\"error\":\"" + codes[i] + "\"}"), web.getLastEvaluatedJavascript());
    }
    // A partial transcript wins over the error.
    call(10, "aiVoiceListen", "[]");
    recognizer().triggerOnPartialResults(heard("hi"));
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    assertEquals(reply(10, "{\"text\":\"hi\"}"), web.getLastEvaluatedJavascript());
    // A second listen settles the first; the 60 s timer settles the second.
    call(11, "aiVoiceListen", "[]");
    // call returns the abort reply for 11, not any reply for 12, which shows that starting listen
    // 12 evaluates nothing of its own.
    assertEquals(reply(11, "{\"error\":\"aborted\"}"), call(12, "aiVoiceListen", "[]"));
    // After 59 seconds the timeout has not fired. One more second brings the total to 60 and fires
    // it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
    assertNotEquals(reply(12, "{\"error\":\"no-speech\"}"), web.getLastEvaluatedJavascript());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(reply(12, "{\"error\":\"no-speech\"}"), web.getLastEvaluatedJavascript());
  }

  @Test public void speakWaitsForTheEngineAndEveryChunk() {
    // Blank text is answered true without creating any TTS engine.
    assertEquals(reply(1, "true"), call(1, "aiVoiceSpeak", "[{\"text\":\"  \"}]"));
    assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

    // Only id-ID is available, so the ms-BN request is expected to be spoken in id-ID.
    ShadowTextToSpeech.addLanguageAvailability(new Locale("id", "ID"));
    char[] text = new char[5000];
    Arrays.fill(text, 'a');
    // The 5000 characters split after the period: the first chunk is indexes 0 to 2000, which is
    // 2001 characters, and the second is 5000 − 2001 = 2999.
    text[2000] = '.';
    call(2, "aiVoiceSpeak", "[{\"text\":\"" + new String(text) + "\",\"lang\":\"ms-BN\"}]");
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    ShadowTextToSpeech tts = shadowOf(engine);
    // Nothing is spoken before the engine reports init.
    assertTrue(tts.getSpokenTextList().isEmpty());
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    // Runs the task posted after init, which queues the chunks.
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertEquals(2001, tts.getSpokenTextList().get(0).length());
    assertEquals(2999, tts.getSpokenTextList().get(1).length());
    assertEquals(new Locale("id", "ID"), tts.getCurrentLanguage());

    // Each chunk's onDone is delivered by hand; the engine's own reports go nowhere.
    UtteranceProgressListener done = tts.getUtteranceProgressListener();
    engine.setOnUtteranceProgressListener(null);
    idle();
    // Utterance ids take the form p, request id, underscore, chunk index. Request 2 is answered
    // only after its second chunk finishes.
    done.onDone("p2_0");
    idle();
    assertNotEquals(reply(2, "true"), web.getLastEvaluatedJavascript());
    done.onDone("p2_1");
    idle();
    assertEquals(reply(2, "true"), web.getLastEvaluatedJavascript());

    // aiVoiceStop settles a pending speak; ms-MY wins once it is there.
    ShadowTextToSpeech.addLanguageAvailability(new Locale("ms", "MY"));
    call(3, "aiVoiceSpeak", "[{\"text\":\"Again.\",\"lang\":\"ms-BN\"}]");
    // Late reports for the flushed request 2 leave request 3 pending.
    done.onStop("p2_1", true);
    done.onDone("p2_1");
    idle();
    assertNotEquals(reply(3, "true"), web.getLastEvaluatedJavascript());
    // Now that ms-MY is available, the same ms-BN request is spoken in ms-MY.
    assertEquals("Again.", tts.getLastSpokenText());
    assertEquals(new Locale("ms", "MY"), tts.getCurrentLanguage());
    // The last evaluated script is reply 4, so pending speak 3 was settled before stop answered.
    assertEquals(reply(4, "true"), call(4, "aiVoiceStop", "[]"));
    // A late onDone for the stopped chunk evaluates nothing more.
    done.onDone("p3_0");
    idle();
    assertEquals(reply(4, "true"), web.getLastEvaluatedJavascript());
  }

  @Test public void speakAnswersWhenTheEngineFails() {
    call(1, "aiVoiceSpeak", "[{\"text\":\"Hi\"}]");
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    // An init error still answers the pending speak with true, and nothing is spoken.
    tts.getOnInitListener().onInit(TextToSpeech.ERROR);
    idle();
    assertEquals(reply(1, "true"), web.getLastEvaluatedJavascript());
    assertTrue(tts.getSpokenTextList().isEmpty());
    // A later speak is answered too.
    assertEquals(reply(2, "true"), call(2, "aiVoiceSpeak", "[{\"text\":\"Hi\"}]"));
  }

  /**
   * Pausing answers a pending listen with its partial text, or with aborted if there is none.
   * After resume, a new listen can start.
   */
  @Test public void pauseSettlesAPendingListen() {
    addRecognizer();
    call(1, "aiVoiceListen", "[]");
    recognizer().triggerOnPartialResults(heard("so far"));
    ctl.pause();
    assertEquals(reply(1, "{\"text\":\"so far\"}"), web.getLastEvaluatedJavascript());
    ctl.resume();
    call(2, "aiVoiceListen", "[]");
    ctl.pause();
    assertEquals(reply(2, "{\"error\":\"aborted\"}"), web.getLastEvaluatedJavascript());
  }

  @Test public void fileInputGetsACameraSnapshot() throws Exception {
    Uri[][] got = new Uri[1][];
    ValueCallback<Uri[]> page = uris -> got[0] = uris;
    ShadowActivity act = shadowOf(ctl.get());
    // Runs once for a completed capture and once for a cancelled one. got starts as an empty array
    // each time, so a missing callback is not confused with a null answer.
    for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
      got[0] = new Uri[0];
      assertTrue(web.getWebChromeClient().onShowFileChooser(view, page, null));
      Intent capture = act.getNextStartedActivityForResult().intent;
      assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
      Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
      // Writes the snapshot through the provider, as the camera app would.
      ctl.get().getContentResolver().openFileDescriptor(out, "w").close();
      // Delivers the result to onActivityResult with the request code the chooser started, so the
      // pending callback is answered.
      act.receiveResult(capture, result, null);
      // A completed capture yields exactly the output URI, and a cancelled one yields null.
      assertEquals(result == Activity.RESULT_OK ? Arrays.asList(out) : null,
          got[0] == null ? null : Arrays.asList(got[0]));
    }
  }
}
