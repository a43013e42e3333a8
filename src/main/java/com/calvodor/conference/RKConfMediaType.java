/*
 * Media types that switchMediaTo can switch a conference to: audio or video.
 */
package com.calvodor.conference;

public enum RKConfMediaType {
    CONF_MEDIA_TYPE_AUDIO,
    CONF_MEDIA_TYPE_VIDEO
}
