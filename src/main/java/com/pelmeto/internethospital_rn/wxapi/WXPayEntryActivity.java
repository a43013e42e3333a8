package com.pelmeto.internethospital_rn.wxapi;

import android.app.Activity;
import android.os.Bundle;

public class WXPayEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Closes as soon as it is created, so it never shows a screen.
        finish();
    }

}
