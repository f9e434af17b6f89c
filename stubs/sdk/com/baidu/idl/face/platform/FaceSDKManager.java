/*
 * Stand-in for Baidu's face platform (not served by any registry): holds the face settings.
 * initialize keeps the context and licence names; there is no licence server to ask.
 */
package com.baidu.idl.face.platform;

import android.content.Context;

public class FaceSDKManager {
    static final FaceSDKManager instance = new FaceSDKManager();
    FaceConfig config = new FaceConfig();
    Context context;
    String licenseID, licenseFileName;

    public static FaceSDKManager getInstance() { return instance; }

    public void initialize(Context context, String licenseID, String licenseFileName) {
        this.context = context.getApplicationContext();
        this.licenseID = licenseID;
        this.licenseFileName = licenseFileName;
    }

    public FaceConfig getFaceConfig() { return config; }

    public void setFaceConfig(FaceConfig config) { this.config = config; }
}
