/*
 * Serializable holder for one queued packet, which VideoDecoder reads for its bytes, infoJson and
 * speaker id array.
 */
package com.cylenor.videomodule.entity;

import java.io.Serializable;
import java.util.List;

public class ReceivedData implements Serializable {
    public byte[] data;
    public int index;
    public int bmode;
    public int vcnt;
    public int myid;
    public String infoJson;
    public List<H264Info> info_array;
    public int[] curSpeakerIds;
}
