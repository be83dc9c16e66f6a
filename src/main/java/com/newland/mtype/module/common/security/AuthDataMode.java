package com.newland.mtype.module.common.security;

/**
 * Whether the signature data of a bidirectional authentication comes through the server. The code
 * names none of its constants, so it has none yet.
 */
public enum AuthDataMode {
}
