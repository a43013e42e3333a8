/*
 * Conference snapshot that holds only the current RKCloudConfState, which stays null until
 * setCurrentConfState is called.
 */
package com.calvodor.conference;

public class RKCloudConfInfo {
    private RKCloudConfState currentConfState;//当前的会议状态

    public RKCloudConfState getCurrentConfState() {
        return currentConfState;
    }

    public void setCurrentConfState(RKCloudConfState currentConfState) {
        this.currentConfState = currentConfState;
    }
}
