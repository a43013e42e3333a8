/*
 * Four video quality levels from lowest to highest, accepted by setVideoQuality and
 * switchVideoQuality.
 */
package com.calvodor.conference;

public enum RKConfVideoQuality {
    CONF_VIDEO_QUALITY_LOW,
    CONF_VIDEO_QUALITY_MEDIUM,
    CONF_VIDEO_QUALITY_HIGH,
    CONF_VIDEO_QUALITY_VERYHIGH
}
