/*
 * Listener passed to joinRoom. It receives error codes, join and leave results, attendee state
 * changes, and requests to render a given attendee's video.
 */
package com.calvodor.conference.interfaces;

import com.calvodor.conference.RKCloudConfMemberState;

public interface RKCloudConfCallback {
    void onConfErrorCallBack(final int errorcode);//错误的返回，参考RKCloudConfErrorCode定义

    void onConfJoinRoomSuccess();

    void onConfLeaveRoomSuccess();

    void onConfMemberStateChangeCallBack(String attendeeAccount, RKCloudConfMemberState rkCloudConfMemberState);

    void onConfMemberRequireRenderCallBack(final String attendeeAccount);
}
