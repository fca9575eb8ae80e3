package com.prinevia.zips.zcloud;

import com.prinevia.zcloud.proto.ZCloudProto;

/**
 * Serialises commands for the native engine.
 */
public final class ZCommandHelper {
    private ZCommandHelper() {
    }

    public static byte[] toByteArray(ZCloudProto.ZCloudCommand command) {
        return command.toByteArray();
    }
}
