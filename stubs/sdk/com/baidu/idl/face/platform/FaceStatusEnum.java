/* Stand-in for Baidu's face platform (not served by any registry): the outcome of a liveness check. */
package com.baidu.idl.face.platform;

public enum FaceStatusEnum { OK, Error_Timeout }
