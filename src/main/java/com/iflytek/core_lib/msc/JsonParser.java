/*
 * Turns one dictation result JSON string into plain text with fastjson by joining the first
 * candidate word of each entry.
 */
package com.iflytek.core_lib.msc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 听写结果解析
 */
public class JsonParser {

    /**
     * 结果格式：{"ws":[{"cw":[{"w":"词"}, ...]}, ...]}，ws 为逐词结果，cw 为该词的候选，
     * 每个词取第一个（最优）候选拼成文字。无法解析时返回空串。
     */
    public static String parseIatResult(String json) {
        StringBuilder ret = new StringBuilder();
        try {
            // A null input or a missing ws key throws inside the try, so the result is then empty.
            JSONArray words = JSON.parseObject(json).getJSONArray("ws");
            for (int i = 0; i < words.size(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                // An empty cw array throws here, and the catch then returns the words already
                // joined, not an empty string; for example, ws entries with w of a, b give "ab".
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }
}
