/*
 * Describes a local media file and, for .mp4 videos, the path of its JPEG thumbnail; any other
 * file serves as its own thumbnail.
 */
package com.calvirio.commonlib.bean;

public class LocalPichModel {

    public int type;
    public String path;//文件路径
    public String thumbPath;//视频的缩略图片
    public boolean checked;

    public LocalPichModel(String path, int type) {
        this.type = type;
        this.path = path;
        // For "a.mp4", type 1 gives "a.mp4.jpg" and any other type gives "a.jpg".
        if (isVideo()) {
            if (type == 1) {
                thumbPath = path + ".jpg";
            } else {
                thumbPath = path.substring(0, path.lastIndexOf(".mp4")) + ".jpg";
            }
        }else{
            thumbPath=path;
        }
    }

    public boolean isVideo(){
        return path!=null&&path.endsWith(".mp4");
    }
}
