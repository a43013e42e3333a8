/*
 * Plain int codes for message types, conference states and member states, kept apart from the
 * enums elsewhere in the package. Values only need to be unique within one group, so the same
 * number can appear in different groups.
 */
package com.calvodor.conference;

public class RKCloudConfMessage {
    // txt内容类型:文本消息为1，更新消息为2
    public static final int CONF_TXT_TYPE_MSG = 1;
    public static final int CONF_UPDATE_TYPE_MSG = 2;

    // 会议状态
    public static final int CONF_STATE_INIT = 0;// 会议初始状态
    public static final int CONF_STATE_START = 1; //会议已经开始
    public static final int CONF_STATE_END = 2;// 会议已经结束

    //成员状态
    public static final int CONF_MEMBER_STATE_JOIN = 1; // JOIN 成员加入会议
    public static final int CONF_MEMBER_STATE_LEAVE = 2; // LEAVE 成员离开会议
    /**
     * Member codes reuse values. MUTE and AMUTE equal JOIN (1), UNAMUTE equals LEAVE (2), and
     * CLOSE equals UNVMUTE (4). A bare 1 or 4 therefore cannot be told apart by number alone.
     */
    public static final int  CONF_MEMBER_STATE_MUTE = 1; // MUTE 成员发起了静音
    public static final int CONF_MEMBER_STATE_AMUTE = 1; // 成员发起了音频静音
    public static final int CONF_MEMBER_STATE_UNAMUTE= 2; //CONF_MEMBER_STATE_UNAMUTE 成员取消了静音
    public static final int CONF_MEMBER_STATE_VMUTE= 3; // 成员发起了视频静音
    public static final int CONF_MEMBER_STATE_UNVMUTE= 4; // 成员取消了视频静音
    public static final int CONF_MEMBER_STATE_WEAKNET = 5;  // 成员出现了弱网
    public static final int CONF_MEMBER_STATE_CLOSE= 4;
    public static final int CONF_MEMBER_STATE_NETFINE = 6;
}
