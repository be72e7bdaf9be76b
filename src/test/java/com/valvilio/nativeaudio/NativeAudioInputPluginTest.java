/*
 * Drives the NativeAudioInput plugin end to end under Robolectric, the way the web layer would:
 * each test posts JSON messages into the WebView's androidBridge interface and reads the replies
 * back from the scripts the bridge evaluates. awaitAnswers turns those recorded scripts into JSON
 * and keeps those with a given callbackId, polling until enough arrive or 20 seconds pass.
 * Microphone permission is either granted before the call or answered afterwards through
 * answerMicrophonePrompt, which must follow the send that triggers the prompt. A fake audio source
 * stands in for the device microphone.
 */
package com.valvilio.nativeaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.valvilio.player.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeAudioInputPluginTest.RecordingWebView.class)
public class NativeAudioInputPluginTest {
    /** Keeps every script that the bridge sends to the WebView, where Robolectric keeps the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because the shadow instance is not reachable from the test; it is shared by every
         * WebView and every test, so setUp must clear it.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling the parent keeps Robolectric's own record of the last script intact.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Three distinct values of mixed sign, so a test can check both the order and the values of an
     * event exactly.
     */
    private static final float[] SAMPLES = { 0.25f, -0.5f, 0.75f };

    private MainActivity activity;
    private AudioManager audioManager;
    /**
     * A fresh test instance per test makes callback ids restart at 1.
     */
    private int nextCallbackId;
    /**
     * Callback id of the addListener call; audioData events come back under this id.
     */
    private String listener;

    @Before
    public void setUp() {
        // Cleared first, because ids restart at 1 in each test and answers recorded by an earlier
        // test would otherwise match.
        RecordingWebView.scripts.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The microphone: each read blocks a little, as a device does, and gives SAMPLES.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean isBlocking) {
                try {
                    // Without the pause each read returns at once and events pile up as fast as
                    // the capture loop runs.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Catching the exception clears the interrupt flag, so it is set again for the
                    // caller to notice.
                    Thread.currentThread().interrupt();
                }
                // Each read fills only the first three slots and reports 3, which is why an event
                // carries exactly SAMPLES.length values.
                System.arraycopy(SAMPLES, 0, data, offset, SAMPLES.length);
                return SAMPLES.length;
            }
        });
    }

    @Test
    public void enumerateDevicesListsTheInputDevices() throws Exception {
        grantMicrophone();
        // Two devices in a known order; the assertions below check them by index.
        shadowOf(audioManager).setInputDevices(List.of(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(),
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build()));

        JSONArray devices = call("enumerateDevices", "{}").getJSONObject("data").getJSONArray("devices");

        assertEquals(2, devices.length());
        assertDevice(devices.getJSONObject(0), "Wired Headset");
        assertDevice(devices.getJSONObject(1), "USB Headset");
    }

    @Test
    public void enumerateOutputDevicesListsTheOutputDevices() throws Exception {
        // No grant here: listing output devices is answered without any microphone permission.
        shadowOf(audioManager).setOutputDevices(List.of(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));

        JSONArray devices = call("enumerateOutputDevices", "{}").getJSONObject("data").getJSONArray("devices");

        assertEquals(1, devices.length());
        assertDevice(devices.getJSONObject(0), "Built-in Speaker");
    }

    @Test
    public void startCaptureStreamsTheSamplesAsAsked() throws Exception {
        JSONObject event = startCaptureAndAwaitEvent("{\"sampleRate\":16000,\"channelCount\":1}");

        assertEquals(1, event.getInt("channels"));
        assertEquals(16000, event.getInt("sampleRate"));
        JSONArray data = event.getJSONArray("data");
        assertEquals(SAMPLES.length, data.length());
        for (int i = 0; i < SAMPLES.length; i++) {
            // A delta of 0 works because 0.25, -0.5 and 0.75 are exact binary fractions and
            // survive the float to JSON to double round trip unchanged.
            assertEquals(SAMPLES[i], data.getDouble(i), 0);
        }
        call("stopCapture", "{}");
    }

    @Test
    public void startCaptureDefaultsTo48000HzStereo() throws Exception {
        // Empty options, so the event shows the defaults the plugin picks.
        JSONObject event = startCaptureAndAwaitEvent("{}");

        assertEquals(2, event.getInt("channels"));
        assertEquals(48000, event.getInt("sampleRate"));
        call("stopCapture", "{}");
    }

    @Test
    public void stopCaptureEndsTheEvents() throws Exception {
        startCaptureAndAwaitEvent("{}");

        assertTrue(call("stopCapture", "{}").getBoolean("success"));
        // A count of 0 returns after one pass, giving a snapshot of the events so far; with reads
        // of about 10 ms, a capture still running would add around 20 events during the 200 ms
        // sleep.
        int events = awaitAnswers(listener, 0).size();
        Thread.sleep(200);
        assertEquals(events, awaitAnswers(listener, 0).size());
    }

    @Test
    public void startCaptureRejectsAnUnsupportedSampleRate() throws Exception {
        grantMicrophone();

        // A rate of 1 Hz makes starting fail, and the failure comes back as an answer rather than
        // an exception.
        JSONObject answer = call("startCapture", "{\"sampleRate\":1}");

        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("error").getString("message").startsWith("Failed to start capture:"));
    }

    @Test
    public void enumerateDevicesGoesOnAfterAGrantedPrompt() throws Exception {
        shadowOf(audioManager).setInputDevices(List.of(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        // The call is sent without waiting, because it is only answered once the prompt below has
        // been answered.
        String callbackId = send("enumerateDevices", "{}");

        answerMicrophonePrompt(true);

        JSONArray devices = awaitAnswers(callbackId, 1).get(0).getJSONObject("data").getJSONArray("devices");
        assertEquals(1, devices.length());
    }

    @Test
    public void startCaptureGoesOnAfterAGrantedPrompt() throws Exception {
        // The listener is registered first so that the events capture produces after the grant
        // have a callback id to arrive under.
        listener = send("addListener", "{\"eventName\":\"audioData\"}");
        String callbackId = send("startCapture", "{}");

        answerMicrophonePrompt(true);

        assertTrue(awaitAnswers(callbackId, 1).get(0).getBoolean("success"));
        assertFalse("no audioData event", awaitAnswers(listener, 1).isEmpty());
        call("stopCapture", "{}");
    }

    @Test
    public void aDeniedPromptRejectsEnumerateDevicesOnce() throws Exception {
        assertADeniedPromptRejectsOnce("enumerateDevices");
    }

    @Test
    public void aDeniedPromptRejectsStartCaptureOnce() throws Exception {
        assertADeniedPromptRejectsOnce("startCapture");
    }

    /** The call is rejected once, and no second prompt follows. */
    private void assertADeniedPromptRejectsOnce(String method) throws Exception {
        String callbackId = send(method, "{}");

        PermissionsRequest prompt = answerMicrophonePrompt(false);

        // Wait for the first answer, then give a second one time to appear before counting.
        awaitAnswers(callbackId, 1);
        Thread.sleep(200);
        List<JSONObject> answers = awaitAnswers(callbackId, 0);
        assertEquals(1, answers.size());
        assertEquals("Microphone permission was denied", answers.get(0).getJSONObject("error").getString("message"));
        // The same request object still being the last one shows that no second prompt was raised.
        assertSame(prompt, shadowOf(activity).getLastRequestedPermission());
    }

    /** Waits, bounded, for the permission prompt, checks that it asks for the microphone and answers it. */
    private PermissionsRequest answerMicrophonePrompt(boolean grant) throws Exception {
        // Idling the main looper runs queued bridge work that may lead to the prompt; the deadline
        // makes a missing prompt fail the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 20000;
        PermissionsRequest prompt;
        while ((prompt = shadowOf(activity).getLastRequestedPermission()) == null) {
            assertTrue("no permission prompt", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, prompt.requestedPermissions);
        if (grant) {
            // Granted before the result is delivered, so a permission check made from the callback
            // sees it as granted.
            grantMicrophone();
        }
        // Delivered as the system would, with one result for the single requested permission.
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
            new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        return prompt;
    }

    private void grantMicrophone() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static void assertDevice(JSONObject device, String type) throws Exception {
        assertEquals("0", device.getString("deviceId")); // Robolectric gives every device id 0
        assertEquals("robolectric", device.getString("label")); // and this product name
        assertEquals(type, device.getString("type"));
    }

    /** Listens for audioData, starts capture with the options and returns the first event's data. */
    private JSONObject startCaptureAndAwaitEvent(String options) throws Exception {
        grantMicrophone();
        listener = send("addListener", "{\"eventName\":\"audioData\"}");
        assertTrue(call("startCapture", options).getBoolean("success"));
        List<JSONObject> events = awaitAnswers(listener, 1);
        assertFalse("no audioData event", events.isEmpty());
        return events.get(0).getJSONObject("data");
    }

    /** Calls the plugin as the web layer does, through the bridge's JavaScript interface. */
    private String send(String method, String options) {
        // Pre-increment, so the first id in a test is "1".
        String callbackId = String.valueOf(++nextCallbackId);
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        // Options are pasted in as raw text, so callers must pass a valid JSON object such as
        // "{}".
        handler.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"NativeAudioInput\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return callbackId;
    }

    private JSONObject call(String method, String options) throws Exception {
        // Only the first answer is returned; later ones under the same id are ignored here.
        return awaitAnswers(send(method, options), 1).get(0);
    }

    /** Waits, bounded, until the bridge has sent the WebView at least count answers to a call. */
    private List<JSONObject> awaitAnswers(String callbackId, int count) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs main-thread work, including posted evaluateJavascript calls, before the scripts
            // are read.
            shadowOf(Looper.getMainLooper()).idle();
            List<JSONObject> answers = new ArrayList<>();
            for (String script : RecordingWebView.scripts) {
                // Keeps the text between the first '(' and the last character, so a script of the
                // form name({...}) yields its JSON argument {...}.
                JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
                if (answer.getString("callbackId").equals(callbackId)) {
                    answers.add(answer);
                }
            }
            // On timeout the list may hold fewer than count answers; callers that need one check
            // for emptiness.
            if (answers.size() >= count || System.currentTimeMillis() > deadline) {
                return answers;
            }
            Thread.sleep(10);
        }
    }
}
