/*
 * Reports whether the device has an encoder for the H.264 (video/avc) type that is not one of the
 * platform's software codecs. It scans the regular codec list on each call and keeps no state.
 */
package com.quaviro.videocomponent;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Whether the device has a hardware H.264 video encoder.
 */
public class HWSupportList {
    public static boolean isHWVideoEncodeSupport() {
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder())
                    continue;
                String name = info.getName().toLowerCase();
                // Codecs whose names start with these prefixes are the platform's software codecs,
                // so they do not count as hardware support.
                if (name.startsWith("omx.google.") || name.startsWith("c2.android."))
                    continue;
                for (String type : info.getSupportedTypes()) {
                    if ("video/avc".equalsIgnoreCase(type))
                        return true;
                }
            }
        } catch (RuntimeException e) {
            // If listing the codecs throws a runtime error, the method answers "no hardware
            // support" instead of passing the error on.
            return false;
        }
        return false;
    }
}
