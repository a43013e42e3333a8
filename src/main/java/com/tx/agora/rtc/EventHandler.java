/*
 * Declares the engine callbacks as abstract methods with no default bodies, so any class
 * implementing this interface must define every one of them, including events it ignores.
 * Statistics, probe results and speaker volumes arrive as nested types of IRtcEngineEventHandler.
 * Identifiers, qualities, states and reasons arrive as plain ints, the channel as a String and the
 * fallback flag as a boolean.
 */
package com.tx.agora.rtc;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * The engine events a listener hears through AgoraEventHandler: the same callbacks, with the same
 * arguments, as IRtcEngineEventHandler.
 */
public interface EventHandler {

    /**
     * The parameters follow the engine callback of the same name, so a forwarding implementation
     * can pass each argument through unchanged.
     */
    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onFirstLocalAudioFrame(int elapsed);

    void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    void onUserJoined(int uid, int elapsed);

    void onLastmileQuality(int quality);

    void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result);

    void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats);

    void onLocalAudioStats(IRtcEngineEventHandler.LocalAudioStats stats);

    void onClientRoleChanged(int oldRole, int newRole);

    void onConnectionStateChanged(int state, int reason);

    void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed);

    void onRemoteSubscribeFallbackToAudioOnly(int uid, boolean isFallbackOrRecover);

    void onAudioMixingFinished();

    void onAudioMixingStateChanged(int state, int errorCode);

    void onRtcStats(IRtcEngineEventHandler.RtcStats stats);

    void onNetworkQuality(int uid, int txQuality, int rxQuality);

    void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats);

    void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats);

    void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume);

    void onActiveSpeaker(int uid);

    void onAudioRouteChanged(int routing);
}
