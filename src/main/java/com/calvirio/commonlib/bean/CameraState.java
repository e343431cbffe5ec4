/*
 * Lists None plus a pending Will state and an ongoing state for each of rebooting, resetting and
 * upgrading.
 */
package com.calvirio.commonlib.bean;

public enum CameraState {
    None,
    WillRebooting, Rebooting,
    WillReseting, Reseting,
    WillUpgrading, Upgrading
}
