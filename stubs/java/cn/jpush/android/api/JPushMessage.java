/*
 * Stand-in for the push SDK's tag, alias and mobile-number results (see JPushInterface).
 */
package cn.jpush.android.api;

public class JPushMessage {
    public int errorCode;
    public String value;

    @Override
    public String toString() {
        return "JPushMessage{errorCode=" + errorCode + ", value=" + value + "}";
    }
}
