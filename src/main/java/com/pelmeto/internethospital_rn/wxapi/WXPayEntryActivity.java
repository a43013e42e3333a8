package com.pelmeto.internethospital_rn.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.pelmeto.internethospital_rn.rctexports.pay.UMSPosPayModule;

public class WXPayEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hands WeChat's response on to the pay module, then closes, so it never shows a screen.
        UMSPosPayModule.handleIntent(getIntent());
        finish();
    }

}
