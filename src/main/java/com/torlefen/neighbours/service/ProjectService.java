/*
 * Sends requests to a project-specific web service whose URL and secret come from the caller
 * rather than from a fixed base. As in the main service, each method builds a JSON parameter
 * string with String.format and passes it, with the flag false, to the inherited
 * InvokeWebFunction. The constructor sets the inherited httpUrl and password fields, which all
 * later calls on the instance use.
 */
package com.torlefen.neighbours.service;

import android.os.Handler;

import com.torlefen.data.SJson;
import com.torlefen.service.MobileService;

public abstract class ProjectService extends MobileService
{

    public static String MainServeUrl = "https://www.vendor.example/MobileService/";
    Handler handler = null;

    public ProjectService(String fromDeviceID, String fromMobile, String webUrl, String secret)
    {
        super(fromDeviceID, fromMobile);
        // The caller supplies the full address, so no handler path is appended here.
        httpUrl = webUrl;
        // The secret is stored in the inherited password field; this class does not read it again.
        password = secret;
    }

    /**
     * The caller chooses the operation name, so the same projectID body can be sent to any list
     * operation.
     */
    public void NewsList(int projectID, String method)
    {
        String param = String.format("{\"projectID\":\"%d\"}", projectID);
        InvokeWebFunction(method, false, param);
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
        // ID is sent as parseID and type as value; only the free-text result is escaped with
        // SJson.Encode.
        String param = String.format("{\"parseID\":\"%d\",\"jbrcqqkID\":\"%d\",\"value\":\"%d\",\"judge\":\"%s\"}",
                ID, jbrcqqkId, type, SJson.Encode(result));
        InvokeWebFunction("SubmitJudge", false, param);
    }
    public void GetSigningRate(int projectID)
    {
        String param = String.format("{\"projectID\":\"%d\"}", projectID);
        InvokeWebFunction("GetSigningRate", false, param);
    }
    public void PrepairAgency(int projectID, String idCode, String image, String data, int special)
    {
        // The idCode, image and data strings are inserted verbatim, so they must contain no
        // quotes, backslashes or control characters.
        String param = String.format("{\"projectID\":\"%d\",\"idCode\":\"%s\",\"image\":\"%s\",\"data\":\"%s\",\"special\":\"%d\"}",
                projectID, idCode, image, data, special);
        InvokeWebFunction("PrepairAgency", false, param);
    }
    public void CheckFace(String idCard, String name, String face)
    {
        String param = String.format("{\"idNumber\":\"%s\",\"name\":\"%s\",\"image\":\"%s\"}",
                idCard, name, face);
        InvokeWebFunction("CheckFace", false, param);
    }
    public void AgencyStatus(int projectID, String idCode, String guid, int special)
    {
        // The guid is sent under the key data, the same key PrepairAgency uses for its data
        // argument.
        String param = String.format("{\"projectID\":\"%d\",\"idCode\":\"%s\",\"data\":\"%s\",\"special\":\"%d\"}",
                projectID, idCode, guid, special);
        InvokeWebFunction("AgencyStatus", false, param);
    }
}
