/*
 * Abstract entry point of the conference SDK. Callers obtain the instance through getInstance,
 * which hands back RKCloudConferenceImpl's instance. The abstract methods cover setup and
 * teardown, joining and leaving a room, video display and capture devices, muting, media type and
 * video quality, and reading room state. Room events reach the app through the RKCloudConfCallback
 * given to joinRoom.
 */
package com.calvodor.conference;

import android.view.ViewGroup;

import com.calvodor.conference.impl.RKCloudConferenceImpl;
import com.calvodor.conference.interfaces.RKCloudConfCallback;

import java.util.Map;

public abstract class RKCloudConference {
    /**
     * 获取RKCloudConference实例
     *
     * @return RKCloudConference 实例
     */
    public static RKCloudConference getInstance() {
        // Whatever instance handling RKCloudConferenceImpl.getInstance performs applies to every
        // caller of this method.
        return RKCloudConferenceImpl.getInstance();
    }

    public abstract String sdkVision();

    public abstract boolean init();

    public abstract void unInit();

    /**
     * Errors and state changes for this room are reported through conferenceCallback, with error
     * codes from RKCloudConfErrorCode.
     */
    public abstract boolean joinRoom(String attendeeAccount,
                                     final RKCloudConfCallback conferenceCallback);

    public abstract void setVideoRenderMode(final int renderMode);

    public abstract void setVideoDisplay(final String attendeeAccount, final ViewGroup localview);

    public abstract boolean startCamera();

    public abstract boolean stopCamera();

    public abstract boolean switchMediaTo(final RKConfMediaType confMeidaType);

    /**
     * ismuteFlag chooses mute or unmute, and the RKConfMuteType chooses audio, video or both.
     */
    public abstract boolean mute(boolean ismuteFlag, final RKConfMuteType rkRongConfMuteType);

    public abstract boolean leaveRoom();

    public abstract String[] enumVideoCapture();

    public abstract boolean selectVideoCapture(final String selDevName);

    public abstract void setVideoQuality(final RKConfVideoQuality confVideoQuality);

    public abstract void switchVideoQuality(final RKConfVideoQuality confVideoQuality);

    public abstract RKCloudConfInfo getConferenceInfo();

    public abstract Map<String, RKCloudConfUserObj> getCurrAttendees();
}
