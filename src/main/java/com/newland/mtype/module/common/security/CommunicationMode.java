package com.newland.mtype.module.common.security;

/** How the terminal talks to its host. */
public enum CommunicationMode {
}
