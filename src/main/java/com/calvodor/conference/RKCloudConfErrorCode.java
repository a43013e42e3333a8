/*
 * Integer error codes in the 5000 range, to be matched against the code given to
 * RKCloudConfCallback.onConfErrorCallBack.
 */
package com.calvodor.conference;

public class RKCloudConfErrorCode {
    /*** 未知错误*/
    public static final int CONF_ERROR_NO_REASON = 5000;
    /*** 会议参与人已满*/
    public static final int CONF_ERROR_MEMBER_FULL = 5001;
    /*** 不是会议成员*/
    public static final int CONF_ERROR_NOT_MEMBER = 5002;
}
