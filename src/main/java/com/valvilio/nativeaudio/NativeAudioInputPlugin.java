/*
 * Exposes microphone listing, output listing and capture start/stop to JavaScript, passing each
 * call to one NativeAudioInput built in load(). Calls that need the microphone check RECORD_AUDIO
 * first; if it is missing they request the "audio" alias and return, and Capacitor later calls the
 * named callback, which rejects on denial or re-enters the original method. Captured buffers come
 * back through sendAudioDataEvent from the capture object's reading thread.
 */
package com.valvilio.nativeaudio;

import android.Manifest;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Capacitor plugin wrapper for NativeAudioInput
 */
@CapacitorPlugin(
    name = "NativeAudioInput",
    permissions = {
        @Permission(
            alias = "audio",
            strings = { Manifest.permission.RECORD_AUDIO }
        )
    }
)
public class NativeAudioInputPlugin extends Plugin {
    // Null until load() runs, so every plugin method depends on load having completed first.
    private NativeAudioInput implementation;

    @Override
    public void load() {
        implementation = new NativeAudioInput(getContext(), this);
    }

    @PluginMethod
    public void enumerateDevices(PluginCall call) {
        // Check if we have permission to access audio devices
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            // The third argument must match the callback method's name exactly, or the permission
            // result never reaches it.
            requestPermissionForAlias("audio", call, "enumerateDevicesAfterPermission");
            return;
        }

        JSArray devices = implementation.enumerateDevices();
        JSObject ret = new JSObject();
        ret.put("devices", devices);
        call.resolve(ret);
    }

    @PermissionCallback
    public void enumerateDevicesAfterPermission(PluginCall call) {
        // Capacitor invokes this after the prompt whether it was granted or denied
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            call.reject("Microphone permission was denied");
            return;
        }
        // Permission was granted, now enumerate devices
        enumerateDevices(call);
    }

    @PluginMethod
    public void enumerateOutputDevices(PluginCall call) {
        // Unlike input listing, no permission check comes before output listing.
        JSArray devices = implementation.enumerateOutputDevices();
        JSObject ret = new JSObject();
        ret.put("devices", devices);
        call.resolve(ret);
    }

    @PluginMethod
    public void startCapture(PluginCall call) {
        // Check if we have permission to record audio
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            requestPermissionForAlias("audio", call, "startCaptureAfterPermission");
            return;
        }

        String deviceId = call.getString("deviceId");
        // Defaults apply when the JavaScript call omits a field: 48000 Hz, stereo, 4096 frames,
        // and all processing off, which selects the unprocessed source.
        Integer sampleRate = call.getInt("sampleRate", 48000);
        Integer channelCount = call.getInt("channelCount", 2);
        Integer bufferSize = call.getInt("bufferSize", 4096);
        Boolean echoCancellation = call.getBoolean("echoCancellation", false);
        Boolean noiseSuppression = call.getBoolean("noiseSuppression", false);
        Boolean autoGainControl = call.getBoolean("autoGainControl", false);

        try {
            // An active capture is stopped inside startCapture first, so calling this twice
            // restarts capture instead of running two recorders.
            implementation.startCapture(deviceId, sampleRate, channelCount, bufferSize,
                echoCancellation, noiseSuppression, autoGainControl);
            call.resolve();
        } catch (Exception e) {
            // Failures from buffer sizing or AudioRecord initialization reach JavaScript as a
            // rejected promise carrying the exception message.
            call.reject("Failed to start capture: " + e.getMessage(), e);
        }
    }

    @PermissionCallback
    public void startCaptureAfterPermission(PluginCall call) {
        // Capacitor invokes this after the prompt whether it was granted or denied
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            call.reject("Microphone permission was denied");
            return;
        }
        // Permission was granted, now start capture
        startCapture(call);
    }

    @PluginMethod
    public void stopCapture(PluginCall call) {
        // Resolves even when nothing was capturing, since stopCapture skips a missing thread and
        // recorder.
        implementation.stopCapture();
        call.resolve();
    }

    /**
     * Send audio data to JavaScript as an "audioData" event
     */
    public void sendAudioDataEvent(JSObject data) {
        // Called from the capture thread after each successful read; each "audioData" listener
        // gets the interleaved samples with channels, sampleRate and timestamp.
        notifyListeners("audioData", data);
    }
}
