/*
 * Source-only annotation grouping the int codes for microphone button states, from none up to
 * open.
 */
package com.cylenor.meetingsdk.widget;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface MicState {
    int TYPE_NONE = 0;
    int TYPE_ADD = 1;   //正在申请
    int TYPE_MINUS = 2; //停止开麦
    int TYPE_DEFAULT = 3;   //申请开麦
    int TYPE_SHOW = 4;  //开麦中
}
