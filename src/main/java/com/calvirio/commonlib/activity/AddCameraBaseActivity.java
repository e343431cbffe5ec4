package com.calvirio.commonlib.activity;

/**
 * Base of the add-camera screens. The camera being added is not in the camera list yet
 * (TwsDataValue.getTryConnectcamera()), so these screens connect it themselves.
 */
public class AddCameraBaseActivity extends BaseActivity {
    public AddCameraBaseActivity() {
        needConnect = false;
    }
}
