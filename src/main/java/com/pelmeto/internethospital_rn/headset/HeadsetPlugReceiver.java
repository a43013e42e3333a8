/*
 * Turns broadcasts into callbacks: each broadcast received is passed unchanged, with its context,
 * to the listener given at construction.
 */
package com.pelmeto.internethospital_rn.headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetPlugReceiver extends BroadcastReceiver{
    
    private HeadsetPlugListener mHeadsetPlugListener;

    public HeadsetPlugReceiver(HeadsetPlugListener listener){
        mHeadsetPlugListener = listener;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // The listener is not null-checked, so a receiver built with null throws on its first
        // broadcast.
        mHeadsetPlugListener.onStatusChanged(context, intent);
    }
    
    public interface HeadsetPlugListener {
        public void onStatusChanged(Context context, Intent intent);
    }
    
}
