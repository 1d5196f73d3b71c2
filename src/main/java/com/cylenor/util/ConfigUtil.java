/*
 * Reads and writes app settings in the SharedPreferences file "config", fetched from the
 * SDKApplication instance on every call. Each setter writes one key and commits, so the value is
 * on disk when the call returns. Each getter returns a fixed default for a missing key: "" for
 * account, password and token, -1 for uid, true for the board-lock, auto-connection, camera and
 * toolbar flags, and MicEvent.INPUT_BOTH for mic input. cleanAll removes every key, so all getters
 * fall back to those defaults. The password is stored and read only while the application's
 * isFishBox flag is set.
 */
package com.cylenor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.sdk.event.MicEvent;

public class ConfigUtil {
    /**
     * volatile, so the double-checked lock in getInstance never hands out a partly built instance.
     */
    private static volatile ConfigUtil instance;

    /**
     * Checks once without locking on the fast path and again inside the class lock, so concurrent
     * first calls still create only one instance.
     */
    public static ConfigUtil getInstance() {
        if (instance == null) {
            synchronized (ConfigUtil.class) {
                if (instance == null) {
                    instance = new ConfigUtil();
                }
            }
        }
        return instance;
    }

    private ConfigUtil() {}

    public void cleanAll() {
        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file when it changed on disk,
        // so values written by another process can be seen.
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = config.edit();
        edit.clear();
        // commit writes synchronously on the calling thread, unlike apply.
        edit.commit();
    }

    public void setAccount(String account) {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = config.edit();
        edit.putString("account", account);
        edit.commit();
    }

    public String getAccount() {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        return config.getString("account", "");
    }

    /**
     * When isFishBox is false, the call does nothing. getPassword then returns "" without reading
     * the file, so a password stored while the flag was set stays on disk but is not returned.
     */
    public void setPassword(String password) {
        if (SDKApplication.getInstance().isFishBox){
            SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor edit = config.edit();
            edit.putString("password", password);
            edit.commit();
        }
    }

    public String getPassword() {
        if (SDKApplication.getInstance().isFishBox){
            SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
            return config.getString("password", "");
        }else{
            return "";
        }
    }

    public void setUid(int uid) {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = config.edit();
        edit.putInt("uid", uid);
        edit.commit();
    }

    public int getUid() {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        // -1 means no uid has been stored, including after cleanAll.
        return config.getInt("uid", -1);
    }

    public void setToken(String token) {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = config.edit();
        edit.putString("token", token);
        edit.commit();
    }

    public String getToken() {
        L.e("getToken->SDKApplication:"+SDKApplication.getInstance());
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        L.e("getToken->config:"+config);

        String token = config.getString("token", "");
        return token;
    }

    public void setLockBoard(boolean lock) {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = config.edit();
        edit.putBoolean("lockBoard", lock);
        edit.commit();
    }

    public boolean isLockBoard() {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        // Defaults to true, so a fresh or cleared config reports the board as locked.
        return config.getBoolean("lockBoard", true);
    }

    public void setAutoConnection_host(boolean isAuto) {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = config.edit();
        edit.putBoolean("autoConnection_host", isAuto);
        edit.commit();
    }

    public boolean isAutoConnection_host() {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        // Both auto-connection flags default to true until false is stored.
        return config.getBoolean("autoConnection_host", true);
    }

    public void setAutoConnection_watch(boolean isAuto) {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = config.edit();
        edit.putBoolean("autoConnection_watch", isAuto);
        edit.commit();
    }

    public boolean isAutoConnection_watch() {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        return config.getBoolean("autoConnection_watch", true);
    }

    public void setOpenCamera(boolean isAuto) {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = config.edit();
        edit.putBoolean("opencamera", isAuto);
        edit.commit();
    }

    public boolean isOpenCamera() {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        return config.getBoolean("opencamera", true);
    }

    public void setMicinput(int input) {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = config.edit();
        edit.putInt("micinput", input);
        edit.commit();
    }

    public int getMicinput() {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        // The value is a MicEvent bit mask. The default INPUT_BOTH (3) has both bits set, and 2
        // means INPUT_MIRROR only.
        return config.getInt("micinput", MicEvent.INPUT_BOTH);
    }


    public void setCloseToolbar(boolean close) {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = config.edit();
        edit.putBoolean("closeToolbar", close);
        edit.commit();
    }

    public boolean isCloseToolbar() {
        SharedPreferences config = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        // Defaults to true, so the toolbar counts as closed until setCloseToolbar(false) is
        // stored.
        return config.getBoolean("closeToolbar", true);
    }

}
