package com.torlefen.neighbours.face;

/**
 * 人脸识别平台的授权
 */
public class Config {
    public static String licenseID = "neighbours-face-android";
    public static String licenseFileName = "idl-license.face-android";
}
