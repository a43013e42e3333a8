/*
 * Fan-out adapter: it forwards each overridden engine callback unchanged to every EventHandler in
 * mHandlers. Listeners join and leave through addHandler and removeHandler at any time. Each loop
 * iterates over a snapshot of the CopyOnWriteArrayList, so a listener that removes itself or
 * another during dispatch neither throws nor changes the event in progress. Any engine callback
 * not overridden here reaches no listener.
 */
package com.tx.agora.rtc;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one handler given to the engine. Every engine callback goes on to each EventHandler added,
 * in the order they were added. The engine may call back on its own thread, so the list may
 * change while an event is being handed out.
 */
public class AgoraEventHandler extends IRtcEngineEventHandler {

    /**
     * Every add or remove copies the whole backing array, while reads and iteration take no lock.
     */
    private final List<EventHandler> mHandlers = new CopyOnWriteArrayList<>();

    /**
     * Duplicates are judged by equals, which for a listener without an override means the same
     * object.
     */
    public void addHandler(EventHandler handler) {
        // 同一个监听只加一次，否则每个事件会收到两遍
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /**
     * Removing a listener that was never added does nothing; a loop already running on its
     * snapshot may still call the removed listener once.
     */
    public void removeHandler(EventHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        // Handlers are called in the order they were added; one that throws stops delivery to
        // those after it, since no loop here catches.
        for (EventHandler handler : mHandlers) {
            handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onFirstLocalAudioFrame(int elapsed) {
        for (EventHandler handler : mHandlers) {
            handler.onFirstLocalAudioFrame(elapsed);
        }
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        // The same stats object is passed to every listener, with no copy made here.
        for (EventHandler handler : mHandlers) {
            handler.onLeaveChannel(stats);
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        // Listeners added earlier learn of the join first.
        for (EventHandler handler : mHandlers) {
            handler.onJoinChannelSuccess(channel, uid, elapsed);
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        // uid and reason are passed through exactly as the engine gave them.
        for (EventHandler handler : mHandlers) {
            handler.onUserOffline(uid, reason);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        for (EventHandler handler : mHandlers) {
            handler.onUserJoined(uid, elapsed);
        }
    }

    @Override
    public void onLastmileQuality(int quality) {
        for (EventHandler handler : mHandlers) {
            handler.onLastmileQuality(quality);
        }
    }

    @Override
    public void onLastmileProbeResult(LastmileProbeResult result) {
        for (EventHandler handler : mHandlers) {
            handler.onLastmileProbeResult(result);
        }
    }

    @Override
    public void onLocalVideoStats(LocalVideoStats stats) {
        for (EventHandler handler : mHandlers) {
            handler.onLocalVideoStats(stats);
        }
    }

    @Override
    public void onLocalAudioStats(LocalAudioStats stats) {
        for (EventHandler handler : mHandlers) {
            handler.onLocalAudioStats(stats);
        }
    }

    @Override
    public void onClientRoleChanged(int oldRole, int newRole) {
        for (EventHandler handler : mHandlers) {
            handler.onClientRoleChanged(oldRole, newRole);
        }
    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        for (EventHandler handler : mHandlers) {
            handler.onConnectionStateChanged(state, reason);
        }
    }

    @Override
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
        for (EventHandler handler : mHandlers) {
            handler.onRemoteAudioStateChanged(uid, state, reason, elapsed);
        }
    }

    @Override
    public void onRemoteSubscribeFallbackToAudioOnly(int uid, boolean isFallbackOrRecover) {
        for (EventHandler handler : mHandlers) {
            handler.onRemoteSubscribeFallbackToAudioOnly(uid, isFallbackOrRecover);
        }
    }

    @Override
    public void onAudioMixingFinished() {
        for (EventHandler handler : mHandlers) {
            handler.onAudioMixingFinished();
        }
    }

    @Override
    public void onAudioMixingStateChanged(int state, int errorCode) {
        for (EventHandler handler : mHandlers) {
            handler.onAudioMixingStateChanged(state, errorCode);
        }
    }

    @Override
    public void onRtcStats(RtcStats stats) {
        for (EventHandler handler : mHandlers) {
            handler.onRtcStats(stats);
        }
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        for (EventHandler handler : mHandlers) {
            handler.onNetworkQuality(uid, txQuality, rxQuality);
        }
    }

    @Override
    public void onRemoteVideoStats(RemoteVideoStats stats) {
        for (EventHandler handler : mHandlers) {
            handler.onRemoteVideoStats(stats);
        }
    }

    @Override
    public void onRemoteAudioStats(RemoteAudioStats stats) {
        for (EventHandler handler : mHandlers) {
            handler.onRemoteAudioStats(stats);
        }
    }

    @Override
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
        // The speakers array is shared by all listeners, so a change one listener makes is seen by
        // those called after it.
        for (EventHandler handler : mHandlers) {
            handler.onAudioVolumeIndication(speakers, totalVolume);
        }
    }

    @Override
    public void onActiveSpeaker(int uid) {
        for (EventHandler handler : mHandlers) {
            handler.onActiveSpeaker(uid);
        }
    }

    @Override
    public void onAudioRouteChanged(int routing) {
        // routing is passed through raw and is not interpreted here.
        for (EventHandler handler : mHandlers) {
            handler.onAudioRouteChanged(routing);
        }
    }
}
