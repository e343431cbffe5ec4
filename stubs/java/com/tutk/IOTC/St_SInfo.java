package com.tutk.IOTC;

/**
 * Stand-in for the TUTK P2P SDK's session-info struct St_SInfo. The app only creates one and
 * never reads it, so the stand-in carries no fields.
 */
public class St_SInfo {
}
