/*
 * Describes the camera kinds a user can add. Each kind has a fixed id, a display title and
 * description, an icon resource, and the Wi-Fi configuration methods it accepts. Four static
 * factory methods each build one shared instance lazily, using double-checked locking on the class
 * object, so every call for a kind returns the same object after the first. The setters are public
 * and the instances are shared, so a change made through any caller is seen by every later caller
 * of that factory.
 */
package com.calvirio.commonlib.bean;

import com.calvirio.commonlib.R;

public class CameraTypeInfo {
    /**
     * Kind ids: each is passed as the first constructor argument by one factory method and
     * returned by getId.
     */
    public static final int CAMERA_TYPE_INDOOR = 8193;
    public static final int CAMERA_TYPE_OUTDOOR = 8192;
    public static final int CAMERA_TYPE_FLOODCAMERA = 8194;
    public static final int CAMERA_TYPE_OTHER = 8195;

    /**
     * Wi-Fi configuration method ids. Each instance's supported array holds some of these; for
     * example, the outdoor kind holds only CONFIG_WIFI_TYPE_HX_SMARTLINK.
     */
    public static final int CONFIG_WIFI_TYPE_HX_SMARTLINK = 4096;
    public static final int CONFIG_WIFI_TYPE_HX_AUDIO = 4097;
    public static final int CONFIG_WIFI_TYPE_FACEBER_AUDIO = 4098;
    public static final int CONFIG_WIFI_TYPE_AONI_AUDIO = 4099;

    private int id;
    /**
     * Kept in the order written in the factory method; for example, the indoor list starts with
     * HX_AUDIO before HX_SMARTLINK.
     */
    private int[] supportConfigWiFiTypes;
    private String title;
    private String desc;
    private int icon;

    /**
     * volatile lets the unsynchronized first null check see a fully built object that another
     * thread published inside the lock.
     */
    private static volatile CameraTypeInfo indoorCameraType;
    private static volatile CameraTypeInfo outdoorCameraType;
    private static volatile CameraTypeInfo floodCameraType;
    private static volatile CameraTypeInfo otherCameraType;

    /**
     * Private, so instances come only from the four factory methods below.
     */
    private CameraTypeInfo(int id, String title, String desc, int icon, int[] supportConfigWiFiTypes) {
        this.id = id;
        this.title = title;
        this.desc = desc;
        this.icon = icon;
        this.supportConfigWiFiTypes = supportConfigWiFiTypes;
    }

    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both saw null from each building an instance. The indoor kind accepts all four
     * configuration methods.
     */
    public static CameraTypeInfo IndoorCameraTypeInstance() {
        if (indoorCameraType == null) {
            synchronized (CameraTypeInfo.class) {
                if (indoorCameraType == null) {
                    indoorCameraType = new CameraTypeInfo(CAMERA_TYPE_INDOOR,
                            "Indoor Camera",
                            "indoor camera",
                            R.drawable.btn_add_camera,
                            new int[]{CONFIG_WIFI_TYPE_HX_AUDIO, CONFIG_WIFI_TYPE_HX_SMARTLINK, CONFIG_WIFI_TYPE_FACEBER_AUDIO, CONFIG_WIFI_TYPE_AONI_AUDIO});
                }
            }
        }
        return indoorCameraType;
    }

    /**
     * The outdoor kind accepts only the smartlink configuration method.
     */
    public static CameraTypeInfo OutdoorCameraTypeInstance() {
        if (outdoorCameraType == null) {
            synchronized (CameraTypeInfo.class) {
                if (outdoorCameraType == null) {
                    outdoorCameraType = new CameraTypeInfo(CAMERA_TYPE_OUTDOOR,
                            "Outdoor Camera",
                            "outdoor camera",
                            R.drawable.btn_add_camera,
                            new int[]{CONFIG_WIFI_TYPE_HX_SMARTLINK});
                }
            }
        }
        return outdoorCameraType;
    }

    /**
     * The flood kind accepts only the FACEBER_AUDIO configuration method.
     */
    public static CameraTypeInfo FloodCameraTypeInstance() {
        if (floodCameraType == null) {
            synchronized (CameraTypeInfo.class) {
                if (floodCameraType == null) {
                    floodCameraType = new CameraTypeInfo(CAMERA_TYPE_FLOODCAMERA,
                            "Flood Camera",
                            "flood camera",
                            R.drawable.btn_add_camera,
                            new int[]{CONFIG_WIFI_TYPE_FACEBER_AUDIO});
                }
            }
        }
        return floodCameraType;
    }

    /**
     * Same title, description, icon and four configuration methods as the indoor kind, but with
     * CAMERA_TYPE_OTHER as its id.
     */
    public static CameraTypeInfo OtherCameraTypeInstance() {
        if (otherCameraType == null) {
            synchronized (CameraTypeInfo.class) {
                if (otherCameraType == null) {
                    otherCameraType = new CameraTypeInfo(CAMERA_TYPE_OTHER,
                            "Indoor Camera",
                            "indoor camera",
                            R.drawable.btn_add_camera,
                            new int[]{CONFIG_WIFI_TYPE_HX_AUDIO, CONFIG_WIFI_TYPE_HX_SMARTLINK, CONFIG_WIFI_TYPE_FACEBER_AUDIO, CONFIG_WIFI_TYPE_AONI_AUDIO});
                }
            }
        }
        return otherCameraType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the stored array itself, so writing into it changes the shared instance for every
     * caller.
     */
    public int[] getSupportConfigWiFiTypes() {
        return supportConfigWiFiTypes;
    }

    public void setSupportConfigWiFiTypes(int[] supportConfigWiFiTypes) {
        this.supportConfigWiFiTypes = supportConfigWiFiTypes;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
