/*
 * Holds one process-wide camera that is being tried for connection and carries it across
 * instance-state saves: its uid and model name are written into a Bundle, and when no camera is
 * held it is rebuilt from that Bundle and reconnected.
 */
package com.calvirio.commonlib.bean;

import android.os.Bundle;

import com.tutk.IOTC.L;
import com.calvirio.commonlib.App;
import com.calvirio.commonlib.R;

public class TwsPrivateStaticValue {
    private static TwsPrivateStaticValue instance;

    /**
     * Created on the first call and reused afterwards.
     */
    public static TwsPrivateStaticValue getInstance() {
        if (instance == null) {
            instance = new TwsPrivateStaticValue();
        }
        return instance;
    }

    private TwsPrivateStaticValue() {
    }
    /**
     * The camera saved and restored here; null means there is nothing to save.
     */
    IMyCamera tryConnectcamera=null;
    /**
     * 用来写入到savedInstanceState bundle.putString("KEY", "VAL");
     *
     * @param bundle
     */
    public void saveInstanceState(Bundle bundle) {
        L.i("TwsPrivateStaticValue","Save");
        // With no camera held nothing is written, so a later restore finds no uid and the field
        // stays null.
        if (tryConnectcamera != null) {
            L.i("TwsPrivateStaticValue","Save Name:"+tryConnectcamera.getModelName());
            bundle.putString("TwsPrivateStaticValue.tryConnectcameraUID", tryConnectcamera.getUid());
            bundle.putString("TwsPrivateStaticValue.tryConnectcameraModelName", tryConnectcamera.getModelName());
        }
    }


    /**
     * 用来恢复savedInstanceState bundle = savedInstanceState.getString("KEY");
     *
     * @param bundle
     */
    public void onRestoreInstanceState(Bundle bundle) {
        L.i("TwsPrivateStaticValue","Restore");
        if (tryConnectcamera == null) {
            L.i("TwsPrivateStaticValue","get Cache");
            String camerauid = bundle.getString("TwsPrivateStaticValue.tryConnectcameraUID");
            if (camerauid != null) {
                L.i("createcamera", "onRestoreInstanceState");
                // A rebuilt camera gets the default name string resource and admin credentials,
                // and the saved model name is set before connect() is called.
                tryConnectcamera = IMyCamera.MyCameraFactory.shareInstance().createCamera(App.getContext().getString(R.string.hint_input_camera_name), camerauid, "admin", "admin");
                String cameramodelname = bundle.getString("TwsPrivateStaticValue.tryConnectcameraModelName");
                tryConnectcamera.setModelName(cameramodelname);
                tryConnectcamera.connect();
                L.i("TwsPrivateStaticValue","Cache is not null,model name:"+tryConnectcamera.getModelName());

            } else {
                L.i("TwsPrivateStaticValue","Cache is null");
            }

        }else{
            L.i("TwsPrivateStaticValue","Read Uid:"+tryConnectcamera.getUid());
            L.i("TwsPrivateStaticValue","Read Name:"+tryConnectcamera.getModelName());
            // A camera already held is kept as it is; only a missing model name is filled in from
            // the Bundle.
            if(tryConnectcamera.getModelName()==null){
                String cameramodelname = bundle.getString("TwsPrivateStaticValue.tryConnectcameraModelName");
                tryConnectcamera.setModelName(cameramodelname);
            }
        }
    }
}
