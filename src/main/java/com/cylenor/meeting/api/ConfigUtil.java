/*
 * Keeps app settings and the saved session in the SharedPreferences file "config", opened through
 * SDKApplication on every call in MODE_MULTI_PROCESS. Each setter writes one key and commits
 * synchronously, and each getter reads the key back with a fixed default, so the object itself
 * caches nothing. One instance is created lazily by getInstance, and every accessor dereferences
 * SDKApplication.getInstance() directly.
 */
package com.cylenor.meeting.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.sdk.event.MicEvent;
import com.cylenor.util.L;

public class ConfigUtil {
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private volatile static ConfigUtil instance;
    public static ConfigUtil getInstance(){
        if(instance==null){
            synchronized(ConfigUtil.class){
                if(instance==null){
                    instance=new ConfigUtil();
                }
            }
        }
        return instance;
    }

    private ConfigUtil() {


    }

    /**
     * Removes every key in the file, including account, uid, token and all flags, so each getter
     * returns its default afterwards.
     */
    public void cleanAll(){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor=pref.edit();
        editor.clear();
        editor.commit();
    }

    public void setAccount(String account){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor=pref.edit();
        editor.putString("account",account);
        // commit writes to disk before returning, so it blocks the calling thread.
        editor.commit();
    }
    public String getAccount(){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        return pref.getString("account","");
    }

    /**
     * The password is stored only when SDKApplication.isFishBox is set; otherwise the call writes
     * nothing.
     */
    public void setPassword(String password){
        if(SDKApplication.getInstance().isFishBox) {
            SharedPreferences pref = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("password", password);
            editor.commit();
        }
    }
    /**
     * Mirrors setPassword: outside isFishBox it returns an empty string even if a password was
     * stored earlier.
     */
    public String getPassword(){
        if(SDKApplication.getInstance().isFishBox) {
            SharedPreferences pref = SDKApplication.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
            return pref.getString("password", "");
        }else{
            return "";
        }
    }

    public void setUid(int uid){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor=pref.edit();
        editor.putInt("uid",uid);
        editor.commit();
    }
    public int getUid(){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        // -1 means no uid has been saved.
        return pref.getInt("uid",-1);
    }

    public void setToken(String token){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor=pref.edit();
        editor.putString("token",token);
        editor.commit();
    }
    public String getToken(){
        // Logs the application instance and the preferences object on each call, then returns the
        // token, or an empty string when none is saved.
        L.e("getToken->SDKApplication:"+SDKApplication.getInstance());
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        L.e("getToken->config:"+pref);
        return pref.getString("token","");
    }

    public void setLockBoard(boolean ctrl){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor=pref.edit();
        editor.putBoolean("lockBoard",ctrl);
        editor.commit();
    }
    public boolean isLockBoard(){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        // Defaults to true when never set, as do the camera, toolbar and both auto-connection
        // flags below.
        return pref.getBoolean("lockBoard",true);
    }

    public void setAutoConnection_host(boolean ctrl){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor=pref.edit();
        editor.putBoolean("autoConnection_host",ctrl);
        editor.commit();
    }
    /**
     * The host and watch auto-connection settings are kept under separate keys and can differ.
     */
    public boolean isAutoConnection_host(){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        return pref.getBoolean("autoConnection_host",true);
    }

    public void setAutoConnection_watch(boolean ctrl){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor=pref.edit();
        editor.putBoolean("autoConnection_watch",ctrl);
        editor.commit();
    }
    public boolean isAutoConnection_watch(){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        return pref.getBoolean("autoConnection_watch",true);
    }


    public void setOpenCamera(boolean ctrl){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor=pref.edit();
        editor.putBoolean("opencamera",ctrl);
        editor.commit();
    }
    public boolean isOpenCamera(){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        return pref.getBoolean("opencamera",true);
    }

    /**
     * 麦克风输入模式
     * @param type
     */
    public void setMicinput(int type){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor=pref.edit();
        editor.putInt("micinput",type);
        editor.commit();
    }
    public int getMicinput(){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        // Defaults to MicEvent.INPUT_BOTH until a mode is saved.
        return pref.getInt("micinput",MicEvent.INPUT_BOTH);
    }

    /**
     * 记住工具条显示状态
     * @param state
     */
    public void setCloseToolbar(boolean state){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor=pref.edit();
        editor.putBoolean("closeToolbar",state);
        editor.commit();
    }
    public boolean isCloseToolbar(){
        SharedPreferences pref=SDKApplication.getInstance().getSharedPreferences("config",Context.MODE_MULTI_PROCESS);
        return pref.getBoolean("closeToolbar",true);
    }
}
