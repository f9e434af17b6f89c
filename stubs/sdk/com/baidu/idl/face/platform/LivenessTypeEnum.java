/* Stand-in for Baidu's face platform (not served by any registry): the liveness actions the app names. */
package com.baidu.idl.face.platform;

public enum LivenessTypeEnum { Eye, Mouth, HeadLeft, HeadRight, HeadLeftOrRight, HeadUp, HeadDown }
