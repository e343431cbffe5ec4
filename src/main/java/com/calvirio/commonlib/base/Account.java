/*
 * Reads and saves the account private key in the app's default SharedPreferences. The preference
 * key is built from the logged-in account's id, so each account keeps its own value. When App has
 * no context, both methods return a neutral result ("" or false) without touching storage.
 */
package com.calvirio.commonlib.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvirio.commonlib.App;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.viewmodel.AccountViewModel;

/**
 * 账号私钥（十六进制字符串），保存在本机，按当前登录账号分开存放。
 * 云端只存私钥的校验值 privateKeyHashHex（见 CameraCloudEncryptor.getAccountHex）。
 */
public class Account {
    private static final String KEY_PREFIX = "account_private_key_";

    /**
     * 当前账号的私钥，没有保存过时为 ""
     */
    public static String getCurrent() {
        Context context = App.getContext();
        if (context == null) {
            return "";
        }
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is resolved from the database on every call, so after another account logs in, a
        // value saved under the previous account is no longer returned.
        return spf.getString(prefKey(context), "");
    }

    /**
     * 保存当前账号的私钥，写入成功返回 true
     */
    public static boolean saveAccountkey(String key) {
        Context context = App.getContext();
        if (context == null) {
            return false;
        }
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously and reports whether the write succeeded, which is what the
        // boolean result passes on.
        return spf.edit().putString(prefKey(context), key).commit();
    }

    private static String prefKey(Context context) {
        AccountViewModel account = new DatabaseManager(context).getAccount();
        // With no stored account, or an account with a null id, the id is empty, so all such cases
        // share the single key KEY_PREFIX.
        String id = account == null || account.getId() == null ? "" : account.getId();
        return KEY_PREFIX + id;
    }
}
