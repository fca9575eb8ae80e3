package com.prinevia.zdetection.db.model;

/**
 * One settings row of the content provider: a ZConfigs text key and its integer value.
 */
public class ZConfig {
    public Long _id;
    public String key;
    public Integer value;

    public ZConfig() {
    }

    public ZConfig(String key, Integer value) {
        this.key = key;
        this.value = value;
    }
}
