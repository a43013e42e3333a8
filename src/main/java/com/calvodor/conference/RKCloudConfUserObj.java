/*
 * Per-attendee record of an account name plus microphone, camera and network states as ints. It
 * implements Parcelable so Android can carry it in an Intent or Bundle between components.
 * writeToParcel and the Parcel constructor must handle the four fields in the same order (account,
 * mic, camera, net). CREATOR rebuilds objects through that constructor.
 */
package com.calvodor.conference;

import android.os.Parcel;
import android.os.Parcelable;

public class RKCloudConfUserObj implements Parcelable{

    private String attendeeAccount; //当前与会成员的账号
    private int memberMicState; //当前与会成员的麦克风状态
    private int memberCameraState;//当前与会成员的相机状态
    private int memberNetState;//当前与会成员的网络状态

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.attendeeAccount);
        dest.writeInt(this.memberMicState);
        dest.writeInt(this.memberCameraState);
        dest.writeInt(this.memberNetState);
    }

    /**
     * Starts with an empty account rather than null. Mic and camera start at 1 and net at 0, so a
     * fresh object has defined values in every field.
     */
    public RKCloudConfUserObj() {
        attendeeAccount = "";
        memberNetState = 0;
        memberMicState = 1;
        memberCameraState = 1;
    }

    /**
     * memberNetState is not set here, so it keeps the int default 0, the same value the
     * no-argument constructor gives.
     */
    public  RKCloudConfUserObj(String attendeeAccount,int memberMicState,int cameraState){
        this.attendeeAccount = attendeeAccount;
        this.memberMicState = memberMicState;
        this.memberCameraState = cameraState;

    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Reordering either side would
     * silently put the wrong int in each state field.
     */
    protected RKCloudConfUserObj(Parcel in) {
        this.attendeeAccount = in.readString();
        this.memberMicState = in.readInt();
        this.memberCameraState = in.readInt();
        this.memberNetState = in.readInt();
    }

    /**
     * Parcelable requires this public static CREATOR field, which Android uses to rebuild single
     * objects and arrays from a Parcel.
     */
    public static final Creator<RKCloudConfUserObj> CREATOR = new Creator<RKCloudConfUserObj>() {
        @Override
        public RKCloudConfUserObj createFromParcel(Parcel source) {
            return new RKCloudConfUserObj(source);
        }

        @Override
        public RKCloudConfUserObj[] newArray(int size) {
            return new RKCloudConfUserObj[size];
        }
    };

    public String getAttendeeAccount() {
        return attendeeAccount;
    }

    public void setAttendeeAccount(String attendeeAccount) {
        this.attendeeAccount = attendeeAccount;
    }

    public int getMemberMicState() {
        return memberMicState;
    }

    public void setMemberMicState(int memberMicState) {
        this.memberMicState = memberMicState;
    }

    public int getMemberCameraState() {
        return memberCameraState;
    }

    public void setMemberCameraState(int memberCameraState) {
        this.memberCameraState = memberCameraState;
    }

    public int getMemberNetState() {
        return memberNetState;
    }

    public void setMemberNetState(int memberNetState) {
        this.memberNetState = memberNetState;
    }
}
