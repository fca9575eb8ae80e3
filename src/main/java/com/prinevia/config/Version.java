package com.prinevia.config;

/**
 * Build flavour of the SDK: debug-only paths (comm.dat, body logging, threat dumps) stay off in a release.
 */
public final class Version {
    public static final boolean IS_RELEASE_VER = true;

    private Version() {
    }
}
