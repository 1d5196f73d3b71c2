/*
 * Scans every codec the device lists for decoders of one mime type and reports the largest frame
 * any of them accepts, so a stream can be sized before it is decoded.
 */
package com.cylenor.opengles.decoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Range;

/**
 * What the device's decoders can do.
 */
public class MediaCodecUtils {

    /**
     * The largest frame, as "WxH", that a decoder of the mime type takes; null when none decodes
     * it.
     */
    public static String getSupportMax(String mimeType) {
        int maxW = 0, maxH = 0;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mimeType)) {
                    continue;
                }
                MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                if (caps == null) {
                    continue;
                }
                Range<Integer> widths = caps.getSupportedWidths();
                Range<Integer> heights = caps.getSupportedHeights();
                // Decoders are ranked by area, not width. Uppers 1920 and 1088 (2,088,960) lose to
                // 4096 and 2160 (8,847,360). An equal area keeps the one found first.
                if (widths.getUpper() * heights.getUpper() > maxW * maxH) {
                    maxW = widths.getUpper();
                    maxH = heights.getUpper();
                }
            }
        }
        return maxW > 0 ? maxW + "x" + maxH : null;
    }
}
