/*
 * Holds one API reply as an int code, a message and the data payload kept as a raw string. Callers
 * read the payload raw, or have it parsed on each call into a JSONArray, a JSONObject or one
 * string value. Each parse returns null instead of throwing when the data doesn't fit. getError
 * turns the code into a localized message through the app context.
 */
package com.calvirio.commonlib.viewmodel;

import com.calvirio.commonlib.App;
import com.calvirio.commonlib.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class TenvisApiResultModel {

    private int code;
    private String message;
    private String data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    /**
     * Parses anew on every call, so repeated calls build separate arrays. A parse failure prints
     * the stack trace and returns null.
     */
    public JSONArray getDataByJSONArray() {
        try {
            JSONArray dataObject = new JSONArray(data);
            return dataObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject getDataByJSONObject() {
        try {
            JSONObject dataObject = new JSONObject(data);
            return dataObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setData(String data) {
        this.data = data;
    }

    //Data是JSONObject 时 获取其中key的value
    public String getJSONDataKeyStringValue(String key) {
        try {
            JSONObject dataObject = new JSONObject(data);
            String value = dataObject.optString(key);
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Negative codes and a few positive ones map to string resources; any other code, including
     * success, yields an empty string. Example: 9991 gives the data-format message, while 205 and
     * -504 share the not-logged-in one.
     */
    public String getError() {
        error = "";
        switch (code) {
            case -100:
                //请求失败
                error = App.getContext().getString(R.string.tips_request_failed);
                break;
            case -101:
                //网络连接失败
                error = App.getContext().getString(R.string.tip_add_camera_check_network);
                break;
            case -102:
                //超时
                error = App.getContext().getString(R.string.time_out_retry);
                break;
            case -103:
            case -104:
            case -501:
            case 500:
            case 9990:
            case 9991:
            case 9992:
            case 9999:
                //数据格式错误
                error = App.getContext().getString(R.string.tip_data_format_error);
                break;
            case -504:
            case 205:
                //未登录
                error = App.getContext().getString(R.string.tip_not_login);
                break;
            case 206:
                //账号被锁定
                error = App.getContext().getString(R.string.tip_account_locked);
                break;
            default:
                break;
        }
        return error;

    }

    /**
     * Rewritten on every getError call.
     */
    private String error;
}
