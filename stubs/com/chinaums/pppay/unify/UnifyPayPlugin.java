// Stand-in for the UnifyPay plug-in (a billing service, not rebuilt). No payment app is reached:
// every request is answered unpaid, unless a test's own call has set the next answer.
package com.chinaums.pppay.unify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.List;

public class UnifyPayPlugin {
    public static final String CODE_UNPAID = "1000";
    public static final String INFO_UNPAID = "未支付";

    private static UnifyPayPlugin instance;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final WXListener mWXListener = new WXListener();
    private UnifyPayListener mListener;
    private UnifyPayRequest mLastRequest;
    private String[] mNextResult;

    public static synchronized UnifyPayPlugin getInstance(Context context) {
        if (instance == null) {
            instance = new UnifyPayPlugin();
        }
        return instance;
    }

    public UnifyPayPlugin setListener(UnifyPayListener listener) {
        mListener = listener;
        return this;
    }

    /** Answers on the main thread with the result a test set, or else unpaid. */
    public void sendPayRequest(UnifyPayRequest request) {
        mLastRequest = request;
        String[] result = mNextResult != null ? mNextResult : new String[]{CODE_UNPAID, INFO_UNPAID};
        mNextResult = null;
        UnifyPayListener listener = mListener;
        mMainHandler.post(() -> {
            if (listener != null) {
                listener.onResult(result[0], result[1]);
            }
        });
    }

    public UnifyPayRequest getLastRequest() {
        return mLastRequest;
    }

    /** For a test's own call only: the answer to the next request. */
    public void setNextResultForTest(String resultCode, String resultInfo) {
        mNextResult = new String[]{resultCode, resultInfo};
    }

    public WXListener getWXListener() {
        return mWXListener;
    }

    /** Hears the responses WeChat sends back after a payment mini program; keeps them in order. */
    public static class WXListener {
        private final List<BaseResp> mResponses = new ArrayList<>();

        public void onResponse(Context context, BaseResp resp) {
            mResponses.add(resp);
        }

        public List<BaseResp> getResponses() {
            return mResponses;
        }
    }
}
