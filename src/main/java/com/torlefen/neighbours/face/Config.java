/*
 * Holds the license id and license file name passed to FaceSDKManager.initialize before a face
 * check.
 */
package com.torlefen.neighbours.face;

/**
 * 人脸识别平台的授权（由平台发放，这里是占位）
 */
public class Config {
    public static String licenseID = "YOUR_FACE_LICENSE_ID";
    public static String licenseFileName = "YOUR_FACE_LICENSE_FILE";
}
