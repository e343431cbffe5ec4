/*
 * Holds one camera folder's summary for display, with its thumbnail path, uid, camera name and its
 * photo and video counts, all set by the constructor.
 */
package com.calvirio.commonlib.base;

public class FolderInfoModel {

	public FolderInfoModel(String thumbPath, String uid, String cameraName,
			int photoCount, int videoCount){
		this.thumbPath = thumbPath;
		this.uid = uid;
		this.cameraName = cameraName;
		this.photoCount = photoCount;
		this.videoCount = videoCount;
	}
	
	public String thumbPath;
	public String uid;
	public String cameraName;
	public int photoCount;
	public int videoCount;
}
