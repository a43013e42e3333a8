/*
 * What mute acts on: the audio stream, the video stream, or all of them.
 */
package com.calvodor.conference;

public enum RKConfMuteType {
    CONF_MUTE_TYPE_AUDIO,
    CONF_MUTE_TYPE_VIDEO,
    CONF_MUTE_TYPE_ALL
}
