/*
 * Serializable holder of a number, id and router id, where isAuthorize starts true.
 */
package com.cylenor.sdk.event;

import java.io.Serializable;

public class DesktopAuthorizeEvent implements Serializable {
    public String number;
    public Integer id;
    public Integer routerId;
    public boolean isAuthorize = true;
}
