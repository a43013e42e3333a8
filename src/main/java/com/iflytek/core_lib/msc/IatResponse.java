/*
 * Result object with setters only and no getters; fields left unset stay null, false and 0.
 */
package com.iflytek.core_lib.msc;

/**
 * 回传给页面的结果：content 为内容（识别文字等），last 表示是否最后一段，volume 为音量。
 */
public class IatResponse {
    private String content;
    private boolean last;
    private int volume;

    public void setContent(String content) {
        this.content = content;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
