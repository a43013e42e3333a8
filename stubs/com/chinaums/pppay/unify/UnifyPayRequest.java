// Stand-in for the UnifyPay plug-in's request (a billing service): the channel and the order data.
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
    public String payChannel;
    public String payData;
}
