/*
 * A fixed, lazily built catalog of supported camera models. Each entry holds picture and note
 * resource ids, Wi-Fi setup capability flags and switches for guide videos. getCameraModelByName
 * resolves a name against the catalog and falls back to the trailing other entry. The video URL
 * getters build file names from the model name, the supplier of the try-connect camera held in
 * TwsDataValue, and a language code from getLocale. The same try-connect camera's UID length
 * overrides the QR, audio and smartlink capability answers, so those getters depend on
 * TwsDataValue state at call time.
 */
package com.calvirio.commonlib.bean;

import android.content.Context;

import com.calvirio.commonlib.App;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.controller.InstallVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CameraModel {
    private String modelName;
    private String resetVideoUrl;
    private String setupVideoUrl;
    /**
     * resetPic and cameraPic hold drawable ids, and resetNotes and switchApNotes hold string ids,
     * exactly as passed in getOriginalCameraModelList.
     */
    private int resetPic;
    private int cameraPic;
    private int order;
    private int resetNotes;
    /**
     * Identifies the model; 990 is reserved for the trailing other entry and makes the URL getters
     * use the token other instead of the localized name.
     */
    private int modelIndex;
    private int checkValue;
    private int switchApNotes;
    private boolean hasResetVideo;
    private boolean hasSetupVideo;
    /**
     * Set only in the constructor, as a copy of supportAPConfigWiFi, so every AP-capable model
     * builds a switch-AP video URL.
     */
    private boolean hasApConnecteionVideo;
    private boolean supportWired;
    private boolean supportAudioConfigWiFi;
    private boolean supportSmartlinkConfigWiFi;
    private boolean supportAPConfigWiFi;

    public int getResetPic() {
        return resetPic;
    }


    public String getModelName() {
        return modelName;
    }

    /**
     * Infers the UI language by comparing the current translation of lab_searchevent_from with one
     * known phrase per language, fetching the string again for each comparison. Any text that
     * matches none, including a new translation, gives en. For example, Da gives it, which then
     * appears in the video file names.
     */
    public static String getLocale(Context context) {
        if (context.getResources().getString(R.string.lab_searchevent_from).equals("Von")) {//de
            return "de";
        } else if (context.getResources().getString(R.string.lab_searchevent_from).equals("De"))//es
        {
            return "es";
        } else if (context.getResources().getString(R.string.lab_searchevent_from).equals("À partir de"))//fr
        {
            return "fr";
        } else if (context.getResources().getString(R.string.lab_searchevent_from).equals("Da"))//it
        {
            return "it";
        } else if (context.getResources().getString(R.string.lab_searchevent_from).equals("～から"))//ja
        {
            return "ja";
        } else if (context.getResources().getString(R.string.lab_searchevent_from).equals("从"))//zh
        {
            return "zh";
        } else
            return "en";
    }

    /**
     * When hasResetVideo is set, the URL is rebuilt on every call; otherwise the last stored value
     * is returned (null at first). The "other" entry (modelIndex 990) becomes the fixed token "other",
     * and the whole URL is lowercased. Example: TH661 with no try-connect camera and locale "de"
     * gives guide_reset_th661_de.mp4.
     */
    public String getResetVideoUrl() {
        if (hasResetVideo) {
            IMyCamera tryConnectcamera = TwsDataValue.getTryConnectcamera();
            String checkModelName = modelName;
            if (modelIndex == 990) {
                checkModelName = "other";
            }
            if (tryConnectcamera != null)
                resetVideoUrl = String.format("https://www.camera-guides.example/app/newvideo/guide_reset_%s_%s_%s.mp4", checkModelName,tryConnectcamera.getSupplier().toString(),getLocale(App.getContext())).toLowerCase(Locale.ROOT);
            else
                resetVideoUrl = String.format("https://www.camera-guides.example/app/newvideo/guide_reset_%s_%s.mp4", checkModelName,getLocale(App.getContext())).toLowerCase(Locale.ROOT);
        }
        return resetVideoUrl;
    }

    /**
     * Same scheme as getResetVideoUrl, but gated on hasApConnecteionVideo and using the switchAP
     * prefix, which lowercasing turns into switchap. For example, T8805 with no try-connect camera
     * and locale fr gives guide_switchap_t8805_fr.mp4.
     */
    public String getApConnectionVideoUrl() {
        if (hasApConnecteionVideo) {
            IMyCamera tryConnectcamera = TwsDataValue.getTryConnectcamera();
            String checkModelName = modelName;
            if (modelIndex == 990) {
                checkModelName = "other";
            }
            if (tryConnectcamera != null)
                resetVideoUrl = String.format("https://www.camera-guides.example/app/newvideo/guide_switchAP_%s_%s_%s.mp4", checkModelName, tryConnectcamera.getSupplier().toString(), getLocale(App.getContext())).toLowerCase(Locale.ROOT);
            else
                resetVideoUrl = String.format("https://www.camera-guides.example/app/newvideo/guide_switchAP_%s_%s.mp4", checkModelName, getLocale(App.getContext())).toLowerCase(Locale.ROOT);
        }
        return resetVideoUrl;
    }

    /**
     * Rebuilt on each call when hasSetupVideo is set, with the type's toString placed before
     * _setup_ and the whole string lowercased. The supplier segment appears only when a
     * try-connect camera is set, giving guide_<type>_setup_<model>_<supplier>_<locale>.mp4 or the
     * same name without the supplier segment.
     */
    public String getSetupVideoUrl(InstallVideoView.InstallVideoType type) {
        if (hasSetupVideo) {
            IMyCamera tryConnectcamera = TwsDataValue.getTryConnectcamera();
            String checkModelName = modelName;
            if (modelIndex == 990) {
                checkModelName = "other";
            }
            if (tryConnectcamera != null)
                setupVideoUrl = String.format("https://www.camera-guides.example/app/newvideo/guide_%s_setup_%s_%s_%s.mp4", type.toString(), checkModelName,tryConnectcamera.getSupplier().toString(),getLocale(App.getContext())).toLowerCase(Locale.ROOT);
            else
                setupVideoUrl = String.format("https://www.camera-guides.example/app/newvideo/guide_%s_setup_%s_%s.mp4", type.toString(), checkModelName,getLocale(App.getContext())).toLowerCase(Locale.ROOT);
        }

        return setupVideoUrl;
    }

    public int getModelIndex() {
        return modelIndex;
    }

    public int getSwitchApNotes() {
        return switchApNotes;
    }

    public int getCameraPic() {
        return cameraPic;
    }

    public boolean isSupportWired() {
        return supportWired;
    }

    public boolean isSupportQrCode() {
        // Returns true only when the try-connect camera's UID is exactly 23 characters, whatever
        // the model; it needs a try-connect camera to be set when called.
        String tryDeviceUid = TwsDataValue.getTryConnectcamera().getUid();
        if (tryDeviceUid.length() == 23)
            return true;
        return false;
    }

    public int getResetNotes() {
        return resetNotes;
    }

    /**
     * A 23-character try-connect UID forces false; otherwise the model flag decides. TH661 with a
     * 20-character UID gives true, and with a 23-character UID gives false.
     */
    public boolean isSupportAudioConfigWiFi() {
        String tryDeviceUid = TwsDataValue.getTryConnectcamera().getUid();
        if (tryDeviceUid.length() == 23)
            return false;
        return supportAudioConfigWiFi;
    }

    /**
     * Same UID rule as the audio getter, applied to the smartlink flag.
     */
    public boolean isSupportSmartlinkConfigWiFi() {
        String tryDeviceUid = TwsDataValue.getTryConnectcamera().getUid();
        if (tryDeviceUid.length() == 23)
            return false;
        return supportSmartlinkConfigWiFi;
    }

    /**
     * Unlike the audio and smartlink getters, not affected by the UID length.
     */
    public boolean isSupportAPConfigWiFi() {
        return supportAPConfigWiFi;
    }

    /**
     * The positional order matters when adding entries: after cameraPic come audio, AP and
     * smartlink, then wired, order, resetNotes and switchApNotes. This differs from the field
     * order, so a swapped boolean silently changes a model's setup options.
     */
    private CameraModel(String modelName, int modelIndex, int resetPic, boolean hasResetVideo, boolean hasSetupVideo, int cameraPic, boolean supportAudioConfigWiFi, boolean supportAPConfigWiFi, boolean supportSmartlinkConfigWiFi, boolean supportWired, int order, int resetNotes, int switchApNotes) {
        this.modelName = modelName;
        this.resetPic = resetPic;
        this.hasResetVideo = hasResetVideo;
        this.hasSetupVideo = hasSetupVideo;
        this.modelIndex = modelIndex;
        this.cameraPic = cameraPic;
        this.order = order;
        this.resetNotes = resetNotes;
        this.supportAudioConfigWiFi = supportAudioConfigWiFi;
        this.supportSmartlinkConfigWiFi = supportSmartlinkConfigWiFi;
        this.supportAPConfigWiFi = supportAPConfigWiFi;
        this.supportWired = supportWired;
        this.hasApConnecteionVideo = this.supportAPConfigWiFi;
        this.switchApNotes = switchApNotes;
    }

    /**
     * Matches modelName exactly and case-sensitively. A null, empty or unmatched name returns the
     * last entry, the other model, so th661 gets other rather than TH661. The list is cached, so
     * the repeated getCameraModelList calls do not rebuild it.
     */
    public static CameraModel getCameraModelByName(String cameraModelName) {
        if (cameraModelName == null || cameraModelName.isEmpty())
            return getCameraModelList().get(getCameraModelList().size() - 1);

        for (CameraModel item : getCameraModelList()) {
            if (item.getModelName().equals(cameraModelName))
                return item;
        }
        return getCameraModelList().get(getCameraModelList().size() - 1);
    }

    public int getCheckValue() {
        return 1;
    }

    private static int[] quots = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static int[] mapCheckValues = new int[]{1, 0, 10, 9, 8, 7, 6, 5, 4, 3, 2};

    private static List<CameraModel> getOriginalCameraModelList() {
        List<CameraModel> listResult = new ArrayList<CameraModel>(18);
        // modelIndex values skip numbers, so they are not list positions; lookups go by name or
        // index, never by position.
        listResult.add(new CameraModel("TH661", 1, R.drawable.reset_th661, true, true, R.drawable.camera_th661, true, true, false, true, 1, R.string.tips_add_camera_reset_notes, R.string.tips_add_camera_switchap_notes));
        listResult.add(new CameraModel("T8810", 2, R.drawable.reset_t8810, true, true, R.drawable.camera_t8810, true, true, false, true, 2, R.string.tips_add_camera_reset_notes, R.string.tips_add_camera_switchap_notes));
        listResult.add(new CameraModel("T8805", 3, R.drawable.reset_t8805, true, true, R.drawable.camera_t8805, true, true, true, false, 3, R.string.tips_add_camera_reset_notes, R.string.tips_add_camera_switchap_notes));
        listResult.add(new CameraModel("T8817", 4, R.drawable.reset_t8817, true, true, R.drawable.camera_t8817, true, true, true, false, 4, R.string.tips_add_camera_reset_notes, R.string.tips_add_camera_switchap_notes));
        listResult.add(new CameraModel("TH692", 5, R.drawable.reset_th692, true, true, R.drawable.camera_th692, false, true, true, true, 5, R.string.tips_add_camera_cable_reset_notes, R.string.tips_add_camera_cable_switchap_notes));

        listResult.add(new CameraModel("TA702", 11, R.drawable.reset_ta702, true, true, R.drawable.camera_ta702, false, true, false, true, 6, R.string.tips_add_camera_cable_reset_notes, R.string.tips_add_camera_cable_switchap_notes));
        listResult.add(new CameraModel("T3862S", 12, R.drawable.reset_t3862s, true, true, R.drawable.camera_t3862s, false, true, false, true, 7, R.string.tips_add_camera_cable_reset_notes, R.string.tips_add_camera_cable_switchap_notes));
        listResult.add(new CameraModel("IPROBOT3", 13, R.drawable.reset_th661, true, true, R.drawable.camera_iprobot3, true, true, true, true, 8, R.string.tips_add_camera_reset_notes, R.string.tips_add_camera_switchap_notes));
        listResult.add(new CameraModel("T8862", 15, R.drawable.reset_t8862, true, true, R.drawable.camera_t8862, false, true, true, true, 10, R.string.tips_add_camera_cable_reset_notes, R.string.tips_add_camera_cable_switchap_notes));
        listResult.add(new CameraModel("T8880", 22, R.drawable.reset_t4862, true, true, R.drawable.camera_t8880, true, true, true, true, 12, R.string.tips_add_camera_cable_reset_notes, R.string.tips_add_camera_cable_switchap_notes));
        listResult.add(new CameraModel("T4862", 23, R.drawable.reset_t4862, true, true, R.drawable.camera_t4862, true, true, true, true, 13, R.string.tips_add_camera_cable_reset_notes, R.string.tips_add_camera_cable_switchap_notes));

        listResult.add(new CameraModel("T8601", 42, R.drawable.reset_th661, true, true, R.drawable.camera_t8601, true, true, false, true, 1, R.string.tips_add_camera_reset_notes, R.string.tips_add_camera_switchap_notes));

        // Must stay last. Its name is the label in the language active when the list is first
        // built, so the URL getters recognise it by modelIndex 990.
        listResult.add(new CameraModel(App.getContext().getString(R.string.other), 990, R.drawable.reset_other, true, true, R.drawable.camera_unknown, true, true, true, true, 18, R.string.tips_add_camera_reset_notes, R.string.tips_add_camera_switchap_notes));
        return listResult;
    }

    /**
     * Built once per process on the first call, under the class lock. Every caller receives the
     * same ArrayList, so a change made through one reference is seen by all lookups.
     */
    public static List<CameraModel> getCameraModelList() {
        if (CameraModelList == null) {
            synchronized (CameraModel.class) {
                if (CameraModelList == null) {
                    CameraModelList = getOriginalCameraModelList();
                }
            }
        }
        return CameraModelList;
    }

    private static List<CameraModel> CameraModelList;

}
