package com.newland.mtype.module.common.security;

/**
 * The way a bidirectional authentication runs. The code names none of its constants, so it has
 * none yet.
 */
public enum AuthenticationType {
}
