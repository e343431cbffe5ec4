package com.calvirio.commonlib.activity.aoni;

import com.calvirio.commonlib.activity.setting.OtherSettingActivity;

/**
 * "Other settings" of the AN cameras. The AN supplier rides on the DG screens, so this is the
 * generic hub under the name the settings hub starts for Supllier.AN; the hub's own rows already
 * follow the camera's family and the SD card screen has the AN branch.
 */
public class OtherSetting_AoniActivity extends OtherSettingActivity {
}
