/*
 * Groups a camera, its alarm-input config, a guard-schedule list and a Context as private fields,
 * with no methods.
 */
package com.calvirio.commonlib.bean;

import android.content.Context;

import com.tutk.IOTC.AVIOCTRLDEFs;

import java.util.List;

public class CameraAlarmCfg {
    private MyCamera myCamera;
    private AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg model;
    private List<GuardScheduleModel> mGuardScheduleList;
    private Context mContext;
}
