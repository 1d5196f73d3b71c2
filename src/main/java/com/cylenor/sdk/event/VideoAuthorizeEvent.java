/*
 * Serializable holder of an authorization flag with an id, number and routerId.
 */
package com.cylenor.sdk.event;

import java.io.Serializable;

public class VideoAuthorizeEvent implements Serializable{
    public boolean isAuthorize;
    public Integer id;
    public String number;
    public  Integer routerId;
}
