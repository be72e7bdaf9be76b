package com.valvilio.nativeaudio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;

import org.json.JSONException;

/**
 * NativeAudioInput
 *
 * Provides direct access to the Android AudioRecord API for microphone capture.
 *
 * Key features:
 * - Direct AudioRecord access
 * - Device enumeration (input and output devices)
 * - Continuous audio streaming via plugin events
 * - Support for mono or stereo capture
 * - Unprocessed source when echo cancellation, noise suppression and auto gain control are all off
 */
public class NativeAudioInput {
    private static final String TAG = "NativeAudioInput";

    private Context context;
    private Plugin plugin;
    // Reads and writes of isRecording, audioRecord and recordingThread happen on both the caller's
    // thread and the capture thread.
    private volatile AudioRecord audioRecord;
    private Thread recordingThread;
    private volatile boolean isRecording = false;
    private int sampleRate;
    private int channelCount;
    private int bufferSize;

    public NativeAudioInput(Context context, Plugin plugin) {
        this.context = context;
        this.plugin = plugin;
    }

    /**
     * Enumerate available input (microphone) devices
     */
    public JSArray enumerateDevices() {
        JSArray devices = new JSArray();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Get all input devices (microphones)
        AudioDeviceInfo[] inputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);

        for (AudioDeviceInfo device : inputDevices) {
            JSObject deviceObj = new JSObject();
            deviceObj.put("deviceId", String.valueOf(device.getId()));
            deviceObj.put("label", getDeviceLabel(device));
            deviceObj.put("type", getDeviceTypeName(device.getType()));
            devices.put(deviceObj);
            Log.d(TAG, "Found input device: " + getDeviceLabel(device) + " (ID: " + device.getId() + ")");
        }

        return devices;
    }

    /**
     * Enumerate available output (speaker/headphone) devices
     */
    public JSArray enumerateOutputDevices() {
        JSArray devices = new JSArray();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Get all output devices (speakers, headphones, etc.)
        AudioDeviceInfo[] outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        for (AudioDeviceInfo device : outputDevices) {
            JSObject deviceObj = new JSObject();
            deviceObj.put("deviceId", String.valueOf(device.getId()));
            deviceObj.put("label", getDeviceLabel(device));
            deviceObj.put("type", getDeviceTypeName(device.getType()));
            devices.put(deviceObj);
            Log.d(TAG, "Found output device: " + getDeviceLabel(device) + " (ID: " + device.getId() + ")");
        }

        return devices;
    }

    /**
     * Start audio capture from specified device
     *
     * @param deviceId Device ID or null for default
     * @param sampleRate Sample rate in Hz (44100, 48000, etc.)
     * @param channelCount Number of channels (1=mono, 2=stereo)
     * @param bufferSize Buffer size in frames
     * @param echoCancellation Enable echo cancellation (false for raw audio)
     * @param noiseSuppression Enable noise suppression (false for raw audio)
     * @param autoGainControl Enable auto gain control (false for raw audio)
     */
    public void startCapture(String deviceId, int sampleRate, int channelCount, int bufferSize,
                            boolean echoCancellation, boolean noiseSuppression, boolean autoGainControl)
                            throws Exception {
        // A second start stops and releases the running capture first, so only one AudioRecord and
        // one reader thread exist at a time.
        if (isRecording) {
            stopCapture();
        }

        // The reader thread and sendAudioData read these fields, so they must be set before
        // startRecordingThread runs.
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bufferSize = bufferSize;

        // Determine audio configuration
        int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        // Float PCM takes 4 bytes per sample, and the reads below fill a float[] of the same
        // encoding.
        int audioFormat = AudioFormat.ENCODING_PCM_FLOAT;

        // Calculate minimum buffer size
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // getMinBufferSize returns a negative error code for an unsupported rate, channel or
        // encoding combination, so the AudioRecord is never built with it.
        if (minBufferSize <= 0) {
            throw new Exception("Invalid buffer size: " + minBufferSize);
        }

        // Use larger of minimum or requested buffer size
        int actualBufferSize = Math.max(bufferSize * channelCount * Float.BYTES, minBufferSize);

        // UNPROCESSED when all processing is off, otherwise VOICE_COMMUNICATION
        int audioSource = (echoCancellation || noiseSuppression || autoGainControl)
            ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
            : MediaRecorder.AudioSource.UNPROCESSED;

        Log.d(TAG, audioSource == MediaRecorder.AudioSource.UNPROCESSED
            ? "Using UNPROCESSED source (no processing)"
            : "Using VOICE_COMMUNICATION source (with processing)");

        // Create AudioRecord instance
        audioRecord = new AudioRecord(
            audioSource,
            sampleRate,
            channelConfig,
            audioFormat,
            actualBufferSize
        );

        // Set preferred audio device if specified
        if (deviceId != null && !deviceId.isEmpty()) {
            // If no input device matches deviceId, no preference is set and the system default
            // input is used without error.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);

            for (AudioDeviceInfo device : devices) {
                if (String.valueOf(device.getId()).equals(deviceId)) {
                    boolean success = audioRecord.setPreferredDevice(device);
                    Log.d(TAG, "setPreferredDevice(" + getDeviceLabel(device) + "): " + success);
                    break;
                }
            }
        }

        // Check if AudioRecord was initialized
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            throw new Exception("AudioRecord failed to initialize");
        }

        // Start recording
        audioRecord.startRecording();
        isRecording = true;

        // Log configuration
        Log.d(TAG, "Started recording:");
        Log.d(TAG, "  Sample rate: " + sampleRate);
        Log.d(TAG, "  Channels: " + channelCount);
        Log.d(TAG, "  Buffer size: " + bufferSize);
        Log.d(TAG, "  Actual buffer: " + actualBufferSize);
        Log.d(TAG, "  Device ID: " + (deviceId != null ? deviceId : "default"));

        // Log actual routed device
        AudioDeviceInfo routedDevice = audioRecord.getRoutedDevice();
        if (routedDevice != null) {
            Log.d(TAG, "  Routed to: " + getDeviceLabel(routedDevice) + " (ID: " + routedDevice.getId() + ")");
        }

        // Start recording thread
        startRecordingThread();
    }

    /**
     * Stop audio capture
     */
    public void stopCapture() {
        // Clearing the flag first lets the reader loop exit after its current blocking read,
        // before the record is stopped and released.
        isRecording = false;

        // Stop recording thread
        if (recordingThread != null) {
            try {
                // The join is bounded, so the field is cleared and the record released even if the
                // thread has not finished by then.
                recordingThread.join(1000); // Wait up to 1 second
            } catch (InterruptedException e) {
                Log.e(TAG, "Error stopping recording thread", e);
            }
            recordingThread = null;
        }

        // Stop and release AudioRecord
        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (Exception e) {
                Log.e(TAG, "Error releasing AudioRecord", e);
            }
            // Cleared so the reader thread's null check ends its loop. A later stopCapture then
            // does nothing.
            audioRecord = null;
        }

        Log.d(TAG, "Stopped recording");
    }

    /**
     * Start the recording thread that continuously reads audio data
     */
    private void startRecordingThread() {
        recordingThread = new Thread(() -> {
            // Buffer for interleaved float data
            float[] audioBuffer = new float[bufferSize * channelCount];

            while (isRecording) {
                // A local copy is taken so a concurrent stopCapture that nulls the field cannot
                // null it between the check and the read.
                AudioRecord record = audioRecord;
                if (record == null) {
                    break;
                }

                // Read audio data (blocking call)
                int samplesRead = record.read(audioBuffer, 0, audioBuffer.length, AudioRecord.READ_BLOCKING);

                // A zero count loops again. A negative error code ends the thread while
                // isRecording stays true.
                if (samplesRead > 0) {
                    // Successfully read audio data
                    sendAudioData(audioBuffer, samplesRead);
                } else if (samplesRead < 0) {
                    // Error reading audio
                    Log.e(TAG, "Error reading audio data: " + samplesRead);
                    break;
                }
            }
        });

        // Raised priority reduces the chance of the blocking reads falling behind the device.
        recordingThread.setPriority(Thread.MAX_PRIORITY);
        recordingThread.start();
    }

    /**
     * Send captured audio data to JavaScript as a plugin event
     */
    private void sendAudioData(float[] audioBuffer, int sampleCount) {
        try {
            JSObject data = new JSObject();

            // Convert float array to JSArray (JavaScript array)
            JSArray jsAudioData = new JSArray();
            // Every interleaved sample read is copied. Samples left over from an earlier, longer
            // read are never sent.
            for (int i = 0; i < sampleCount; i++) {
                jsAudioData.put(audioBuffer[i]);
            }

            data.put("data", jsAudioData);
            data.put("channels", channelCount);
            data.put("sampleRate", sampleRate);
            data.put("timestamp", System.currentTimeMillis());

            // Send to JavaScript via the plugin
            ((NativeAudioInputPlugin)plugin).sendAudioDataEvent(data);
        } catch (JSONException e) {
            Log.e(TAG, "Error sending audio data", e);
        }
    }

    /**
     * Get human-readable device label
     */
    private String getDeviceLabel(AudioDeviceInfo device) {
        // The type name is the fallback when the product name is empty.
        String productName = device.getProductName().toString();
        if (!productName.isEmpty()) {
            return productName;
        }

        return getDeviceTypeName(device.getType());
    }

    /**
     * Get human-readable device type
     */
    private String getDeviceTypeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "Built-in Microphone";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "Built-in Speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "Wired Headphones";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "Wired Headset";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB Headset";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "USB Audio Device";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return "USB Accessory";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "Bluetooth SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "Bluetooth A2DP";
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return "AUX Line";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "Telephony";
            case AudioDeviceInfo.TYPE_HDMI:
                return "HDMI";
            default:
                // Unlisted types still get a label, with the raw type number shown.
                return "Unknown (" + type + ")";
        }
    }
}
