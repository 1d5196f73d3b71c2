package com.cylenor.meeting.entity;

import java.io.Serializable;

/**
 * Serializable so it can be passed through an Intent or Bundle extra.
 */
public class Version implements Serializable {

    /**
     * appVersion : 0
     * updateExplain : string
     * address : string
     * coerceUpdate : true
     */

    public int appVersion;
    public String updateExplain;
    public String address;
    public boolean coerceUpdate;


}
