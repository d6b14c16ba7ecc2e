// Stand-in for the QuickBlox Android SDK (com.quickblox.videochat.webrtc.AppRTCAudioManager): the audio route
// of a call. It chooses among the audio devices present (earpiece and speaker, and a wired headset while the
// platform's headset broadcast says one is plugged in; this stand-in has no Bluetooth device), sets the platform
// AudioManager's speakerphone to match, and reports every change of the chosen device or of the devices present
// to the listener given to start.
package com.quickblox.videochat.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

public class AppRTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    public interface BluetoothAudioDeviceStateListener {
        void onStateChanged(boolean connected);
    }

    public interface OnWiredHeadsetStateListener {
        void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone);
    }

    private final Context context;
    private final AudioManager audioManager;
    private boolean manageHeadsetByDefault;
    /**
     * This stub stores the flag but never reads it, so the speaker never follows the proximity
     * sensor, unlike the SDK, which uses the sensor to switch between speakerphone and earpiece.
     */
    private boolean manageSpeakerPhoneByProximity;
    private OnWiredHeadsetStateListener wiredHeadsetStateListener;
    /**
     * This stub keeps the listener but never calls it, since it finds no Bluetooth device, whereas
     * the SDK reports Bluetooth connection changes to it.
     */
    private BluetoothAudioDeviceStateListener bluetoothStateListener;
    private AudioManagerEvents events;
    private boolean wiredHeadset;
    private AudioDevice defaultDevice = AudioDevice.SPEAKER_PHONE;
    private AudioDevice userSelected;
    private AudioDevice selected;
    private Set<AudioDevice> available = EnumSet.noneOf(AudioDevice.class);
    private int savedMode;
    private boolean savedSpeakerphone;
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onWiredHeadsetChanged(intent.getIntExtra("state", 0) == 1, intent.getIntExtra("microphone", 0) == 1);
        }
    };

    private AppRTCAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    public void setManageHeadsetByDefault(boolean manage) {
        manageHeadsetByDefault = manage;
    }

    public void setManageSpeakerPhoneByProximity(boolean manage) {
        manageSpeakerPhoneByProximity = manage;
    }

    public void setOnWiredHeadsetStateListener(OnWiredHeadsetStateListener listener) {
        wiredHeadsetStateListener = listener;
    }

    public void setBluetoothAudioDeviceStateListener(BluetoothAudioDeviceStateListener listener) {
        bluetoothStateListener = listener;
    }

    public synchronized void start(AudioManagerEvents events) {
        this.events = events;
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG), Context.RECEIVER_EXPORTED);
        update();
    }

    /** Gives the platform audio back as start found it; no more changes are reported. */
    public synchronized void stop() {
        if (events == null) return;
        events = null;
        context.unregisterReceiver(headsetReceiver);
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMode(savedMode);
    }

    public synchronized void selectAudioDevice(AudioDevice device) {
        userSelected = device;
        update();
    }

    public synchronized void setDefaultAudioDevice(AudioDevice device) {
        defaultDevice = device;
        update();
    }

    public synchronized AudioDevice getSelectedAudioDevice() {
        return selected;
    }

    public synchronized AudioDevice getDefaultAudioDevice() {
        return defaultDevice;
    }

    private void onWiredHeadsetChanged(boolean plugged, boolean hasMicrophone) {
        synchronized (this) {
            wiredHeadset = plugged;
            if (manageHeadsetByDefault) userSelected = null;
            update();
        }
        if (wiredHeadsetStateListener != null) wiredHeadsetStateListener.onWiredHeadsetStateChanged(plugged, hasMicrophone);
    }

    private void update() {
        Set<AudioDevice> devices = EnumSet.of(AudioDevice.EARPIECE, AudioDevice.SPEAKER_PHONE);
        if (wiredHeadset) devices.add(AudioDevice.WIRED_HEADSET);
        AudioDevice device;
        if (userSelected != null && devices.contains(userSelected)) {
            device = userSelected;
        } else if (wiredHeadset) {
            device = AudioDevice.WIRED_HEADSET;
        } else {
            device = defaultDevice;
        }
        if (events == null || (device == selected && devices.equals(available))) return;
        selected = device;
        available = devices;
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        events.onAudioDeviceChanged(device, EnumSet.copyOf(devices));
    }
}
