/*
 * XFXY.onRegistered calls exactly one of these per request, always with a non-null bean.
 */
package com.iflytek.core_lib.util;

import com.iflytek.core_lib.ResponseBean;

/**
 * 网络请求回调，在主线程回调。
 */
public interface IHttpCallBack {
    void onSuccess(ResponseBean result);

    void onFailure(ResponseBean responseBean);
}
