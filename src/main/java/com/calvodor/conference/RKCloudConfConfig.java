/*
 * Holds the settings for joining a conference room: the room id, the ICE server address, the media
 * server host and two integer ports, wss and ws. The string constants look like keys for these
 * settings, but nothing in this class reads them. getMsServer combines the host with the ws port.
 */
package com.calvodor.conference;

public class RKCloudConfConfig {
    public static final String ICESERVER="ice";
    public static final String MSSERVER="ms";
    public static final String ROOMID="room";
    public static final String WSSERVER="wss";
    public static final String WSERVER="ws";
    private String roomId;
    private String iceServer;
    private String msServer;
    private int wss;
    private int ws;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getIceServer() {
        return iceServer;
    }

    public void setIceServer(String iceServer) {
        this.iceServer = iceServer;
    }

    // 返回 "msServer:ws"
    public String getMsServer() {
        // Appends ws, not wss. With msServer "host" and ws 8080 it returns "host:8080". If neither
        // field was set, it returns "null:0".
        return msServer+":"+ws;
    }

    public void setMsServer(String msServer) {
        this.msServer = msServer;
    }

    public int getWss() {
        return wss;
    }

    public void setWss(int wss) {
        this.wss = wss;
    }

    public int getWs() {
        return ws;
    }

    public void setWs(int ws) {
        this.ws = ws;
    }
}
