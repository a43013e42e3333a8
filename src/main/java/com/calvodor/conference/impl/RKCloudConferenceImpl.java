package com.calvodor.conference.impl;

import android.view.ViewGroup;

import com.calvodor.conference.RKCloudConfInfo;
import com.calvodor.conference.RKCloudConfUserObj;
import com.calvodor.conference.RKCloudConference;
import com.calvodor.conference.RKConfMediaType;
import com.calvodor.conference.RKConfMuteType;
import com.calvodor.conference.RKConfVideoQuality;
import com.calvodor.conference.interfaces.RKCloudConfCallback;

import java.util.HashMap;
import java.util.Map;

// SKELETON: signatures only, filled by the conference SDK work.
public class RKCloudConferenceImpl extends RKCloudConference {
    private static final RKCloudConferenceImpl instance = new RKCloudConferenceImpl();

    public static RKCloudConference getInstance() {
        return instance;
    }

    @Override public String sdkVision() { return null; }
    @Override public boolean init() { return false; }
    @Override public void unInit() { }
    @Override public boolean joinRoom(String attendeeAccount, RKCloudConfCallback conferenceCallback) { return false; }
    @Override public void setVideoRenderMode(int renderMode) { }
    @Override public void setVideoDisplay(String attendeeAccount, ViewGroup localview) { }
    @Override public boolean startCamera() { return false; }
    @Override public boolean stopCamera() { return false; }
    @Override public boolean switchMediaTo(RKConfMediaType confMeidaType) { return false; }
    @Override public boolean mute(boolean ismuteFlag, RKConfMuteType rkRongConfMuteType) { return false; }
    @Override public boolean leaveRoom() { return false; }
    @Override public String[] enumVideoCapture() { return new String[0]; }
    @Override public boolean selectVideoCapture(String selDevName) { return false; }
    @Override public void setVideoQuality(RKConfVideoQuality confVideoQuality) { }
    @Override public void switchVideoQuality(RKConfVideoQuality confVideoQuality) { }
    @Override public RKCloudConfInfo getConferenceInfo() { return null; }
    @Override public Map<String, RKCloudConfUserObj> getCurrAttendees() { return new HashMap<>(); }
}
