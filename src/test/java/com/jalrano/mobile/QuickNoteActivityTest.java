/*
 * Drives QuickNoteActivity under Robolectric: its stored look and dialog width, saving a note into
 * the share queue, and asking for the microphone. Dictation runs through a shadowed
 * SpeechRecognizer, covering partial text, insertion at the cursor, the retry rules for each
 * error, and the sound meter that counts suspect rounds. setUp registers a fake recognition
 * service and pauses the Choreographer. It also stores two suspect rounds, so most tests run
 * without the real-time meter thread. Time moves only through idle(ms), which advances the clock
 * before draining the main looper so that delayed posts come due.
 */
package com.jalrano.mobile;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The quick-note dialog as the widget's button and the tile open it, and dictation in it. */
@RunWith(RobolectricTestRunner.class)
public class QuickNoteActivityTest {
  final Application app = RuntimeEnvironment.getApplication();
  QuickNoteActivity a;

  @Before
  public void setUp() throws Exception {
    ShadowChoreographer.setPaused(true); // the wave animates without end
    // Registers a service for the recognition interface so the package manager reports a speech
    // recognizer.
    ComponentName service = new ComponentName(app, "test.Recognizer");
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(app.getPackageManager()).addIntentFilterForService(service,
        new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    prefs("jalrano_quick_note").edit().putInt("meter_suspect_rounds", 2).commit(); // no meter thread
  }

  SharedPreferences prefs(String name) {
    return app.getSharedPreferences(name, 0);
  }

  /**
   * Uses the same launch flags that the widget's add button is checked for in the widget test.
   */
  void open() {
    a = Robolectric.buildActivity(QuickNoteActivity.class,
        new Intent(app, QuickNoteActivity.class).addFlags(0x10008000)).setup().get();
  }

  // Moves the clock so that a frame runs too: the layout a frame owes holds plain posts back.
  void idle(long ms) {
    ShadowSystemClock.advanceBy(Duration.ofMillis(ms + 20));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Permission must already be granted. The click starts a round, the idle lets it reach the
   * recognizer, and the shadow of the newest recognizer is returned.
   */
  ShadowSpeechRecognizer startVoice() {
    a.voiceButton.performClick();
    idle(0);
    return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  /**
   * Wraps a single text as the recognizer's result list.
   */
  static Bundle results(String text) {
    Bundle bundle = new Bundle();
    bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
    return bundle;
  }

  @Test
  @Config(qualifiers = "w600dp-night")
  public void opensInStoredLookAndSavesAQuickNote() throws Exception {
    prefs("jalrano_quick_note_appearance").edit().putString("style", "weave").commit(); // mode "system"
    open();
    assertEquals(0xFF000000 | 15264507, ((TextView) a.findViewById(R.id.title)).getCurrentTextColor()); // weave, dark
    assertEquals(440, a.getWindow().getAttributes().width); // 600 - 32 dp capped at 440, density 1
    assertFalse(a.saveButton.isEnabled());
    // Text that is only whitespace keeps save disabled. The saved note is trimmed, so " buy milk "
    // is stored as "buy milk".
    a.input.setText("  ");
    assertFalse(a.saveButton.isEnabled());
    a.input.setText(" buy milk ");
    assertTrue(a.saveButton.isEnabled());
    a.saveButton.performClick();
    assertEquals("已记下，打开织记后自动归档", ShadowToast.getTextOfLatestToast());
    assertTrue(a.isFinishing());
    // The note is queued as the first entry of a JSON array in the share preferences, marked with
    // the quick-note kind.
    JSONObject note = new JSONArray(prefs("jalrano_android_share").getString("pending_shares", "")).getJSONObject(0);
    assertEquals("quick-note", note.getString("kind"));
    assertEquals("buy milk", note.getString("text"));
  }

  @Test
  public void failedSaveKeepsTheDialogAndCloseFinishes() {
    prefs("jalrano_android_share").edit().putInt("pending_shares", 1).commit(); // an unreadable queue
    open();
    a.input.setText("note");
    a.saveButton.performClick();
    assertEquals("保存失败，请重试", ShadowToast.getTextOfLatestToast());
    // After a failed save the dialog stays open so the text is not lost.
    assertFalse(a.isFinishing());
    a.findViewById(R.id.closeBtn).performClick();
    assertTrue(a.isFinishing());
  }

  @Test
  public void microphonePermissionIsAskedAndARefusalExplained() {
    open();
    // The first answer (-1) refuses and shows the explanation toast. The second answer (0) grants,
    // and the voice panel opens.
    for (int grant : new int[] {-1, 0}) {
      a.voiceButton.performClick();
      PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
      assertArrayEquals(new String[] {RECORD_AUDIO}, asked.requestedPermissions);
      a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {grant});
    }
    assertEquals("没有麦克风权限，无法语音输入", ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, a.voicePanel.getVisibility()); // the second answer granted it
  }

  @Test
  public void dictationShowsPartialTextInsertsResultsAtTheCursorAndEndsOnDone() {
    shadowOf(app).grantPermissions(RECORD_AUDIO);
    open();
    a.input.setText("abc");
    // Selecting 1 to 2 covers "b", so the final result "XY" replaces it to give "aXYc" and leaves
    // the cursor after the insert, at 3.
    a.input.setSelection(1, 2);
    ShadowSpeechRecognizer rec = startVoice();
    // While listening, the voice button is hidden and save is disabled.
    assertEquals(View.INVISIBLE, a.voiceButton.getVisibility());
    assertFalse(a.saveButton.isEnabled());
    assertFalse(a.meterActive); // two suspect rounds stored: no meter
    Intent asked = rec.getLastRecognizerIntent();
    assertEquals("free_form", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
    assertTrue(asked.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
    rec.triggerOnRmsChanged(4f); // -2..10 dB → 0..1
    rec.triggerOnRmsChanged(-20f); // a drop eases 60 % of the way
    // 4 dB maps to (4 + 2) / 12 = 0.5. -20 dB falls below the range to 0, and the level eases 60 %
    // of the way down: 0.5 - 0.3 = 0.2.
    assertArrayEquals(new float[] {0.5f, 0.2f}, Arrays.copyOfRange(a.wave.levels, 34, 36), 1e-6f);
    rec.triggerOnPartialResults(results(" X "));
    // Partial text is trimmed and shown only in the status line; the input is untouched until the
    // final result.
    assertEquals("X", a.voiceStatus.getText().toString());
    assertEquals("abc", a.input.getText().toString());
    rec.triggerOnResults(results("XY"));
    assertEquals("aXYc", a.input.getText().toString());
    assertEquals(3, a.input.getSelectionStart());
    idle(350); // the next round
    assertEquals(app.getString(R.string.listening), a.voiceStatus.getText().toString());
    a.voiceDone.performClick();
    assertEquals(app.getString(R.string.quick_note_voice_done), a.voiceStatus.getText().toString());
    // After done, the 2500 ms wait ends the session: the panel closes, the voice button returns
    // and save is enabled again.
    idle(2500);
    assertEquals(View.GONE, a.voicePanel.getVisibility());
    assertEquals(View.VISIBLE, a.voiceButton.getVisibility());
    assertTrue(a.saveButton.isEnabled());
  }

  @Test
  public void recognizerErrorsRetryOrStopByKind() {
    shadowOf(app).grantPermissions(RECORD_AUDIO);
    open();
    // Arguments: the error code, how many errors end the session, the time since the round started
    // before each error, and the expected toast (null for none).
    assertStops(9, 1, 0, "系统语音识别没有麦克风权限，请在系统设置的应用管理里为它开启");
    assertStops(2, 1, 0, "语音识别需要联网，请检查网络后再试");
    assertStops(5, 3, 600, "语音识别暂时不可用，请稍后再试"); // busy: two retries whatever the timing
    assertStops(6, 3, 0, null); // quick no-match: three in a row
    assertStops(7, 12, 600, null); // slow timeouts: twelve
    assertStops(3, 1, 0, "语音识别出错（3）");
  }

  /**
   * In each round the panel must still be open. The test then waits, fires the error and idles 350
   * ms for any retry; after the last error the panel must be gone.
   */
  void assertStops(int error, int errors, long afterStartMs, String toast) {
    // The reset makes the final toast check see only toasts from this call.
    ShadowToast.reset();
    ShadowSpeechRecognizer rec = startVoice();
    for (int i = 0; i < errors; i++) {
      assertEquals("error " + error + " #" + i, View.VISIBLE, a.voicePanel.getVisibility());
      idle(afterStartMs);
      rec.triggerOnError(error);
      idle(350);
    }
    assertEquals("error " + error, View.GONE, a.voicePanel.getVisibility());
    assertEquals(toast, ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void meterHearingSoundWithoutWordsCountsSuspectRoundsUntilItIsLeftOff() throws Exception {
    prefs("jalrano_quick_note").edit().putInt("meter_suspect_rounds", 1).commit();
    // Each read sleeps 2 ms and fills the buffer with a constant loud sample, so the meter thread
    // hears steady sound.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        try {
          Thread.sleep(2);
        } catch (InterruptedException e) {
          return 0;
        }
        Arrays.fill(data, offset, offset + size, (short) 3000); // about -21 dBFS: loud
        return size;
      }
    });
    shadowOf(app).grantPermissions(RECORD_AUDIO);
    open();
    ShadowSpeechRecognizer rec = startVoice();
    assertTrue(a.meterActive);
    // Waits up to about five seconds in real time for the meter level to reach 30.
    for (int i = 0; i < 1000 && a.meter.level < 30; i++) { // the meter thread runs in real time
      Thread.sleep(5);
    }
    // The idle delivers the meter's posted update, so the wave shows live sound.
    idle(0);
    assertTrue(a.wave.live);
    // A no-match while the meter heard sound is a suspect round. The stored count goes from 1 to
    // 2, the meter stops and the user is asked to speak again.
    rec.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    idle(300);
    assertEquals(2, prefs("jalrano_quick_note").getInt("meter_suspect_rounds", 0));
    assertFalse(a.meter.running);
    assertEquals("没听清，请再说一遍", ShadowToast.getTextOfLatestToast());
    rec.triggerOnError(SpeechRecognizer.ERROR_AUDIO); // ends the session
    startVoice();
    assertFalse(a.meterActive); // two suspect rounds: the next session goes without the meter
  }
}
