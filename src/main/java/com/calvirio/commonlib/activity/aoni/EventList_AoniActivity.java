package com.calvirio.commonlib.activity.aoni;

import com.calvirio.commonlib.activity.dg.EventList_DgActivity;

/**
 * Event list of the AN cameras. The AN supplier rides on the DG screens (its cameras are DgCamera
 * objects and answer the same SD-card record commands), so this is the DG list under the name the
 * live view starts for Supllier.AN.
 */
public class EventList_AoniActivity extends EventList_DgActivity {
}
