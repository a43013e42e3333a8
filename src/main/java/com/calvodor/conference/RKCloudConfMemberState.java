package com.calvodor.conference;

/**
 * Member events reported through onConfMemberStateChangeCallBack, one value per change.
 */
public enum RKCloudConfMemberState {
    CONF_MEMBER_STATE_JOIN, /*成员加入会议*/
    CONF_MEMBER_STATE_LEAVE,/*成员离开会议*/
    CONF_MEMBER_STATE_AMUTE,/*成员发起了音频静音*/
    CONF_MEMBER_STATE_UNAMUTE,/*成员取消了音频静音*/
    CONF_MEMBER_STATE_VMUTE,/*成员发起了视频静音*/
    CONF_MEMBER_STATE_UNVMUTE,/*成员取消了视频静音*/
    CONF_MEMBER_STATE_WEAKNET,/*成员出现了弱网 */
    CONF_MEMBER_STATE_CLOSE,/*成员关闭*/
    CONF_MEMBER_STATE_EVICTED,/*成员被踢出了会议*/
}
