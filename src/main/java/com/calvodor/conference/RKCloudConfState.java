/*
 * Conference lifecycle stages, declared in order: initial, started, ended.
 */
package com.calvodor.conference;

public enum  RKCloudConfState {
    CONF_STATE_INIT,
    CONF_STATE_START,
    CONF_STATE_END,
}
