/*
 * Answers voice requests arriving as a method name plus a JSON argument array, and sends each
 * result back through a Replier under the caller's id. One listen and one speak can be pending at
 * a time. Each keeps its id and Replier in fields that finishListen or finishSpeak clear before
 * replying, so every request is settled once and a later attempt is a no-op. The speech engine is
 * created lazily on first speak, and tasks wait in a queue until it reports in. Engine and timeout
 * callbacks are posted to the main-thread Handler, so state changes happen there.
 */
package com.torviza.suite;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

// Native voice: on-device speech recognition (SpeechRecognizer)
// + text-to-speech (TextToSpeech). Handles the aiVoice* calls:
//   aiVoiceInfo, aiVoiceListen, aiVoiceStopListening, aiVoiceSpeak, aiVoiceStop.
// Partial speech is pushed back via the JS evaluator (window.aiVoicePartial).
class VoiceBridge {

  /**
   * Receives the result for one request id; a null result signals an unknown method or a failure.
   */
  interface Replier {
    void reply(int id, Object result);
  }

  private final Context ctx;
  private final Consumer<String> js; // evaluates JavaScript in the WebView
  private final Handler main = new Handler(Looper.getMainLooper());

  private TextToSpeech tts;
  private boolean ttsReady;
  private boolean ttsFailed; // the engine reported in but did not start
  /**
   * Tasks waiting for the speech engine to finish starting; they are run once, in order, on the
   * main thread.
   */
  private final List<Runnable> afterTts = new ArrayList<>();

  private SpeechRecognizer stt;
  /**
   * An id of -1 together with a null listenReply means no listen is pending.
   */
  private int listenId = -1;
  private Replier listenReply;
  /**
   * Latest transcript, from partial or final results, for the current listen.
   */
  private String heard = "";

  private int speakId = -1;
  private Replier speakReply;
  /**
   * Number of spoken chunks whose onDone has not yet arrived; reaching zero settles the speak
   * request.
   */
  private int speakParts;

  VoiceBridge(Context ctx, Consumer<String> js) {
    this.ctx = ctx;
    this.js = js;
  }

  void handle(int id, String method, String argsJson, Replier reply) {
    // Only the first array element is read, and only if it is an object. Missing or malformed args
    // leave an empty object, so the optString defaults apply.
    JSONObject a = new JSONObject();
    try {
      JSONArray arr = new JSONArray(argsJson == null ? "[]" : argsJson);
      if (arr.length() > 0 && arr.get(0) instanceof JSONObject) a = arr.getJSONObject(0);
    } catch (Exception ignore) {}
    try {
      switch (method) {
        case "aiVoiceInfo":
          // Speech output is always reported as available; it is never checked against the engine.
          reply.reply(id, new JSONObject()
              .put("stt", SpeechRecognizer.isRecognitionAvailable(ctx))
              .put("tts", true));
          break;
        case "aiVoiceListen":
          listen(id, a.optString("locale", "en-US"), reply);
          break;
        case "aiVoiceStopListening":
          // Nothing is settled here. The pending listen is answered later by onResults, onError or
          // the timeout.
          if (stt != null) stt.stopListening();
          reply.reply(id, true);
          break;
        case "aiVoiceSpeak":
          speak(id, a.optString("text", "").trim(), a.optString("lang", "en-US"), reply);
          break;
        case "aiVoiceStop":
          stopSpeaking();
          reply.reply(id, true);
          break;
        default:
          reply.reply(id, null);
      }
    } catch (Exception e) {
      reply.reply(id, null);
    }
  }

  // ---------------------------------------------------------------- STT ----

  private void finishListen(JSONObject result) {
    // The fields are cleared before replying, so a Replier that starts a new listen is not
    // overwritten or answered twice.
    if (listenReply == null) return;
    int id = listenId;
    Replier r = listenReply;
    listenReply = null;
    listenId = -1;
    r.reply(id, result);
  }

  private static JSONObject obj(String key, String value) {
    try {
      return new JSONObject().put(key, value);
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  // The transcript heard so far, or the given error if nothing was heard.
  private JSONObject heardOr(String errorIfEmpty) {
    // For example, heard " hi " gives {"text":"hi"}, while a blank heard gives {"error":
    // errorIfEmpty}.
    if (heard.trim().isEmpty()) return obj("error", errorIfEmpty);
    return obj("text", heard.trim());
  }

  private void listen(int id, String locale, Replier reply) {
    if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
      reply.reply(id, obj("error", "not-allowed"));
      return;
    }
    // A new listen stops any speech and settles an earlier listen with "aborted" before the fields
    // are reused.
    stopSpeaking();
    finishListen(obj("error", "aborted")); // settle any earlier listen
    if (stt != null) {
      stt.cancel();
      stt.destroy();
    }
    heard = "";
    listenId = id;
    listenReply = reply;

    stt = SpeechRecognizer.createSpeechRecognizer(ctx);
    stt.setRecognitionListener(new RecognitionListener() {
      @Override public void onPartialResults(Bundle b) {
        ArrayList<String> m = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (m != null && !m.isEmpty() && !m.get(0).isEmpty()) {
          heard = m.get(0);
          // JSONObject.quote turns the transcript into a quoted, escaped JavaScript string
          // literal.
          js.accept("window.aiVoicePartial && window.aiVoicePartial(" + JSONObject.quote(heard) + ")");
        }
      }

      @Override public void onResults(Bundle b) {
        ArrayList<String> m = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Empty final results keep the last partial transcript.
        if (m != null && !m.isEmpty() && !m.get(0).isEmpty()) heard = m.get(0);
        finishListen(heardOr("no-speech"));
      }

      @Override public void onError(int e) {
        String code;
        if (e == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) code = "not-allowed";
        else if (e == SpeechRecognizer.ERROR_NETWORK
            || e == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
            || e == SpeechRecognizer.ERROR_SERVER) code = "network";
        else if (isLanguageError(e)) code = "language-not-supported";
        else code = "no-speech";
        // A transcript captured from partial results still wins over the error.
        finishListen(heardOr(code));
      }

      @Override public void onReadyForSpeech(Bundle b) {}
      @Override public void onBeginningOfSpeech() {}
      @Override public void onRmsChanged(float v) {}
      @Override public void onBufferReceived(byte[] p) {}
      @Override public void onEndOfSpeech() {}
      @Override public void onEvent(int t, Bundle p) {}
    });

    Intent in = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    in.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    in.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale); // BCP-47, e.g. zh-CN / ms-MY
    in.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    // Silence-length hints for the recognizer.
    in.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 3000L);
    in.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 3000L);
    stt.startListening(in);

    // Safety net: settle this listen after 60 s if it is still pending. The listenId guard
    // makes this harmless once the listen has already been settled.
    main.postDelayed(() -> {
      // Another listen may have started since this one; for example, if listen 7 replaced listen
      // 5, the timer for 5 sees listenId 7 and does nothing.
      if (listenId == id) {
        if (stt != null) stt.stopListening();
        finishListen(heardOr("no-speech"));
      }
    }, 60000);
  }

  private static boolean isLanguageError(int e) {
    // These codes exist only from API 31 (S). Before that this returns false, so such errors are
    // reported as "no-speech".
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && (e == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
          || e == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
  }

  // ---------------------------------------------------------------- TTS ----

  private void withTts(Runnable task) {
    if (ttsReady || ttsFailed) {
      task.run();
      return;
    }
    afterTts.add(task);
    if (tts != null) return; // already initializing
    tts = new TextToSpeech(ctx, status -> main.post(() -> {
      // Queued tasks run even when startup fails, and speak then replies true without speaking;
      // later tasks then run at once.
      ttsReady = (status == TextToSpeech.SUCCESS);
      ttsFailed = !ttsReady;
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override public void onStart(String id) {}
        @Override public void onDone(String id) {
          // onDone is counted per chunk, but an error or a stop on any chunk settles the whole
          // request. Reports for an earlier, flushed request are ignored.
          main.post(() -> { if (isCurrent(id)) partDone(); });
        }

        @Override public void onError(String id) {
          main.post(() -> { if (isCurrent(id)) finishSpeak(); });
        }

        @Override public void onStop(String id, boolean interrupted) {
          main.post(() -> { if (isCurrent(id)) finishSpeak(); });
        }
      });
      List<Runnable> tasks = new ArrayList<>(afterTts);
      afterTts.clear();
      for (Runnable r : tasks) r.run();
    }));
  }

  // Whether an utterance id such as "p4_0" belongs to the pending speak request.
  private boolean isCurrent(String utteranceId) {
    return utteranceId.startsWith("p" + speakId + "_");
  }

  private void partDone() {
    speakParts--;
    // With three chunks, the third onDone brings the count to 0 and replies.
    if (speakParts <= 0) finishSpeak();
  }

  private void finishSpeak() {
    if (speakReply == null) return;
    int id = speakId;
    Replier r = speakReply;
    speakReply = null;
    speakId = -1;
    r.reply(id, true);
  }

  private void speak(int id, String text, String lang, Replier reply) {
    // Empty text is answered at once and never starts the engine.
    if (text.isEmpty()) {
      reply.reply(id, true);
      return;
    }
    withTts(() -> {
      if (!ttsReady) {
        reply.reply(id, true);
        return;
      }
      // An earlier speak is settled first. QUEUE_FLUSH on the first chunk also drops any earlier
      // queued speech.
      finishSpeak();
      setLanguage(lang);
      List<String> parts = chunks(text, 3500);
      speakId = id;
      speakReply = reply;
      speakParts = parts.size();
      for (int i = 0; i < parts.size(); i++) {
        // Utterance ids look like "p4_0", "p4_1" for request 4.
        tts.speak(parts.get(i), i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
            null, "p" + id + "_" + i);
      }
    });
  }

  private void setLanguage(String tag) {
    // Normalize the BCP-47-ish code, but map a few families onto the usual installed voice.
    String t = tag.toLowerCase(Locale.ROOT);
    String[] candidates;
    // For example, "ms-BN" tries ms-MY then id-ID, and "fr-FR" tries fr-FR then en-US.
    // isLanguageAvailable returns a non-negative code when a locale can be used.
    if (t.startsWith("ms")) candidates = new String[]{"ms-MY", "id-ID"};
    else if (t.startsWith("zh")) candidates = new String[]{"zh-CN", "zh-TW"};
    else candidates = new String[]{tag, "en-US"};
    for (String c : candidates) {
      Locale loc = Locale.forLanguageTag(c);
      if (tts.isLanguageAvailable(loc) >= 0) {
        tts.setLanguage(loc);
        return;
      }
    }
    // Leave the current language if nothing matches.
  }

  // Split long replies on sentence boundaries so the TTS queue stays responsive.
  private static List<String> chunks(String text, int max) {
    List<String> out = new ArrayList<>();
    String rest = text;
    while (rest.length() > max) {
      int cut = -1;
      String ends = ".!?。！？\n";
      // The scan runs backward from index max down to just above max/2, so the cut is the last
      // sentence end in that window. The end character stays with the earlier chunk.
      for (int i = Math.min(max, rest.length() - 1); i > max / 2; i--) {
        if (ends.indexOf(rest.charAt(i)) >= 0) {
          cut = i;
          break;
        }
      }
      // With no sentence end in the window, the chunk is exactly max characters. For example, 5000
      // characters with a period only at index 2000 split into 2001 and 2999.
      if (cut < 0) cut = max - 1;
      out.add(rest.substring(0, cut + 1));
      rest = rest.substring(cut + 1);
    }
    // A remainder of only whitespace is dropped.
    if (!rest.trim().isEmpty()) out.add(rest);
    return out;
  }

  private void stopSpeaking() {
    // A later onStop for the stopped request is ignored.
    if (tts != null) tts.stop();
    finishSpeak();
  }

  void stopAll() {
    stopSpeaking();
    if (stt != null) stt.cancel();
    // A transcript already heard is returned as text; otherwise the listen ends with "aborted".
    finishListen(heardOr("aborted"));
  }

  void shutdown() {
    stopAll();
    if (stt != null) stt.destroy();
    if (tts != null) tts.shutdown();
  }
}
