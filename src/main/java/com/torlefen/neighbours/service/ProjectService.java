package com.torlefen.neighbours.service;

import android.os.Handler;

import com.torlefen.data.SJson;
import com.torlefen.service.MobileService;

public abstract class ProjectService extends MobileService
{

    public static String MainServeUrl = "https://www.vendor.example/MobileService/";
    Handler handler = null;

    public ProjectService(String serverID, String commemorative, String webUrl, String secret)
    {
        super(serverID, commemorative);
        httpUrl = webUrl;
        password = secret;
    }

    public void NewsList(int projectID, String ns)
    {
        String param = String.format("{\"projectID\":\"%d\"}", projectID);
        InvokeWebFunction(ns, false, param);
    }

    public void JudgeList(int projectID)
    {
        String param = String.format("{\"projectID\":\"%d\"}", projectID);
        InvokeWebFunction("JudgeList", false, param);
    }
    public void NewsDetail(int ID)
    {
        String param = String.format("{\"newsID\":\"%d\"}", ID);
        InvokeWebFunction("NewsDetail", false, param);
    }
    public void VilageList(int projectID)
    {
        String param = String.format("{\"projectID\":\"%d\"}", projectID);
        InvokeWebFunction("VilageList", false, param);
    }
    public void VilageDetail(int ID)
    {
        String param = String.format("{\"vilageID\":\"%d\"}", ID);
        InvokeWebFunction("VilageDetail", false, param);
    }
    public void SubmitJudge(int ID, int jbrcqqkId, int type, String result)
    {
        String param = String.format("{\"parseID\":\"%d\",\"jbrcqqkID\":\"%d\",\"value\":\"%d\",\"judge\":\"%s\"}",
                ID, jbrcqqkId, type, SJson.Encode(result));
        InvokeWebFunction("SubmitJudge", false, param);
    }
    public void GetSigningRate(int projectID)
    {
        String param = String.format("{\"projectID\":\"%d\"}", projectID);
        InvokeWebFunction("GetSigningRate", false, param);
    }
    public void PrepairAgency(int projectID, String idCode, String image, String data, int feature)
    {
        String param = String.format("{\"projectID\":\"%d\",\"idCode\":\"%s\",\"image\":\"%s\",\"data\":\"%s\",\"special\":\"%d\"}",
                projectID, idCode, image, data, feature);
        InvokeWebFunction("PrepairAgency", false, param);
    }
    public void CheckFace(String idCard, String name, String face)
    {
        mobile = mobile;
        String param = String.format("{\"idNumber\":\"%s\",\"name\":\"%s\",\"image\":\"%s\"}",
                idCard, name, face);
        InvokeWebFunction("CheckFace", false, param);
    }
    public void AgencyStatus(int projectID, String idCode, String guid, int feature)
    {
        String param = String.format("{\"projectID\":\"%d\",\"idCode\":\"%s\",\"data\":\"%s\",\"special\":\"%d\"}",
                projectID, idCode, guid, feature);
        InvokeWebFunction("AgencyStatus", false, param);
    }
}
