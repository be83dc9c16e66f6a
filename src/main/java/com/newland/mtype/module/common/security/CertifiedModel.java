package com.newland.mtype.module.common.security;

/**
 * The certification model a device identification runs under. The code names none of its
 * constants, so it has none yet.
 */
public enum CertifiedModel {
}
