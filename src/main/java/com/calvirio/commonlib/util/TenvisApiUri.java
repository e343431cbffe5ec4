/*
 * Holds the HTTP endpoint addresses for the camera cloud service's accounts, cameras, sharing,
 * cloud events, push and firmware update checks. Some are fixed paths and others are templates
 * whose placeholders use java.util.Formatter syntax, so values must be supplied in the order the
 * placeholders appear. Only the last address is built at run time, from the device locale.
 */
package com.calvirio.commonlib.util;

import com.calvirio.commonlib.App;

/**
 * Apart from OTA_URI, each field is a compile-time constant, so code that reads it gets a copy
 * built into its own compiled form rather than a read of this class.
 */
public class TenvisApiUri {
    public static final String LOGIN = "https://api.camcloud.example/api/UserAccount/token";
    public static final String LOGOUT = "https://api.camcloud.example/api/User/Logout";
    /**
     * The token is placed into the query string as it is, with no percent-encoding, so any
     * escaping has to be done before formatting.
     */
    public static final String REFRESH_TOKEN = "https://api.camcloud.example/api/UserInfo/RequestToken?token=%s";
    public static final String REFRESH_WEB_TOKEN = "https://api.camcloud.example/api/UserAccount/WebRequestToken?email=%s&token=%s";
    public static final String REGISTE = "https://api.camcloud.example/api/UserAccount/";
    public static final String GET_USER_CAMERAS = "https://api.camcloud.example/api/User/Cameras";
    public static final String GET_CAMERA_INFO = "https://api.camcloud.example/api/Camera/GetCameraInfo?cid=%s";
    /**
     * The second placeholder is %d, so cameraType must be an integer type. Passing a String there
     * throws IllegalFormatConversionException when the template is formatted.
     */
    public static final String GET_CAMERA_PWD = "https://api.camcloud.example/api/Camera/CameraPwd?cid=%s&cameraType=%d";
    public static final String GET_USER_INFO = "https://api.camcloud.example/api/UserInfo/";
    public static final String GET_CAMERA_CLOUD_INFO = "https://api.camcloud.example/api/Camera/GetCloudInfo?uid=%s";
    /**
     * start and end are %d and need integral arguments, such as long values. The host differs from
     * the account endpoints.
     */
    public static final String GET_CAMERA_EVENT_RECORD = "https://storage.api.camcloud.example/api/CloudCameras/GetEventDateList?cid=%s&start=%d&end=%d&region=%s";
    public static final String EDIT_USERINFO = "https://api.camcloud.example/api/UserInfo/Edit";
    public static final String CHECK_CODE = "https://api.camcloud.example/api/Code/Check?type=%d&key=%s&validKey=%s&code=%s";
    public static final String GET_CODE = "https://api.camcloud.example/api/Code/?type=%d&key=%s&validKey=%s";
    public static final String EDIT_CAMERA = "https://api.camcloud.example/api/Camera/Edit";
    public static final String DELETE_CAMERA = "https://api.camcloud.example/api/Camera/Delete";
    public static final String ADD_CAMERA = "https://api.camcloud.example/api/Camera/";
    /**
     * Only cid and name are placeholders. The type, empty recipient and timeout values are fixed
     * in the string.
     */
    public static final String SHARES_ECRET = "https://api.camcloud.example/api/CameraShare/ShareSecret?cid=%s&name=%s&type=1&to=&timeout=5";
    public static final String CAMERA_SHARE_USERS = "https://api.camcloud.example/api/CameraShare/Users?cid=%s";
    public static final String EDIT_CAMERA_SHARE = "https://api.camcloud.example/api/CameraShare/EditShareName";
    public static final String DELETE_CAMERA_SHARE = "https://api.camcloud.example/api/CameraShare/Delete";
    public static final String ADD_CAMERA_SHARE = "https://api.camcloud.example/api/CameraShare";
    public static final String UPDATE_CAMERA_INFO = "https://api.camcloud.example/openapi/UpdateCameraInfo";
    public static final String PUBLIC_UPDATE_PUSH_TOKEN = "https://api.camcloud.example/openapi/PushToken";
    public static final String USER_UPDATE_PUSH_TOKEN = "https://api.camcloud.example/api/User/PushToken";
    /**
     * Seven arguments are needed, in the order cid, start, end, max, markerKey, region, userUuid.
     * The three %d positions must be integral.
     */
    public static final String GET_CLOUD_EVENT = "https://storage.api.camcloud.example/api/CloudCameras/GetEventMsgList?cid=%s&start=%d&end=%d&max=%d&markerKey=%s&region=%s&userUuid=%s";
    public static final String DELETE_EVENTS = "https://storage.api.camcloud.example/api/CloudCameras/DeleteRecords";
    public static final String SET_CAMERA_CLOUD_INFO = "https://api.camcloud.example/api/Camera/CloudInfo";
    public static final String PUSH_CLOSE = "https://api.camcloud.example/api/Camera/PushClose";
    public static final String PUSH_OPEN = "https://api.camcloud.example/api/Camera/PushOpen";
    public static final String GET_PUSH_STATE = "https://api.camcloud.example/api/Camera/GetPushState?cid=%s";
    public static final String ACCOUNT_EXSIT = "https://api.camcloud.example/api/UserAccount/Exist?email=%s";
    public static final String FORGOTPWD = "https://api.camcloud.example/api/UserPassword/ForgetPwd";
    public static final String RESET_ACCOUNT_KEY = "https://api.camcloud.example/api/UserPassword/ResetPrivateKey";
    public static final String CHANGE_PASSWORD = "https://api.camcloud.example/api/UserPassword/Change";
    public static final String Edit_HEAD = "https://api.camcloud.example/api/UserInfo/EditHead";
    /**
     * The locale suffix is computed once, when this class is first initialized, so
     * App.getContext() must already return a context by then. Later locale changes are not picked
     * up. A null locale gives empty locale and lang values. Otherwise a device set to country US
     * and language en adds locale=us&lang=en.
     */
    public static final String OTA_URI = "https://api.camcloud.example/openapi/ota?pid=%s&swver=%s&kelver=%s&hwver=%s&tutkver=%s&locale=" + (App.getContext().getResources().getConfiguration().locale == null ?
            "" : App.getContext().getResources().getConfiguration().locale.getCountry().toLowerCase())
            + "&lang=" + (App.getContext().getResources().getConfiguration().locale == null ? "" : App.getContext().getResources().getConfiguration().locale.getLanguage().toLowerCase());
}
