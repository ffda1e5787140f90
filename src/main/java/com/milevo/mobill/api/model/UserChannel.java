package com.milevo.mobill.api.model;

/**
 * The user's channel, sent with every server request. GF is the default.
 */
public enum UserChannel {
    GF
}
