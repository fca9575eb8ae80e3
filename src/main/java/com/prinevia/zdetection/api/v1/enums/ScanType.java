package com.prinevia.zdetection.api.v1.enums;

/**
 * Where a malware scan looks: the local engine, the scan server, or both.
 */
public enum ScanType {
    LOCAL, SERVER, LOCAL_AND_SERVER
}
