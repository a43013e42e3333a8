// Stand-in for the UnifyPay plug-in's result listener (a billing service).
package com.chinaums.pppay.unify;

public interface UnifyPayListener {
    void onResult(String resultCode, String resultInfo);
}
