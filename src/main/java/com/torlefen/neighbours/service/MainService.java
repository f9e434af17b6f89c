/*
 * Sends requests to the neighbours endpoint of a mobile web service. Each public method formats
 * its arguments into a small JSON text and passes it, with an operation name and a true or false
 * flag, to the inherited InvokeWebFunction. The calls share only inherited state: the httpUrl set
 * once in the constructor and the mobile number that RegisterCode and Register overwrite. Numeric
 * arguments go out as quoted JSON strings, not as JSON numbers.
 */
package com.torlefen.neighbours.service;

import android.location.Location;
import android.os.Handler;

import com.torlefen.base.Tools;
import com.torlefen.data.SJson;
import com.torlefen.service.MobileService;

public abstract class MainService extends MobileService
{
    /**
     * This is public, static and not final, but the constructor reads it only once, so a change
     * affects only instances created afterwards.
     */
    public static String MainServeUrl = "https://www.vendor.example/MobileService/";
    Handler handler = null;



    public MainService(String fromDeviceID, String fromMobile) {
        super(fromDeviceID, fromMobile);
        // The endpoint is fixed at construction as the base URL followed by neighbours.axd, and
        // every call on this instance goes to it.
        httpUrl = MainServeUrl + "neighbours.axd";
    }

    public void CheckVersion()
    {
        String param = "{\"应用类型\":\"2\"}";
        InvokeWebFunction("CheckVersion", true, param);
    }
    public void RegisterCode(String tel)
    {
        // The body stays empty, so the number reaches the service only through the inherited
        // mobile field set here.
        mobile = tel;
        String param = "";
        InvokeWebFunction("RegisterCode", true, param);
    }
    public void Register(String tel, String code, String name)
    {
        mobile = tel;
        // All three values are inserted verbatim between quotes, with no escaping, so they must
        // not contain characters that need JSON escaping.
        String param = String.format("{\"mobile\":\"%s\",\"logincode\":\"%s\",\"name\":\"%s\"}", tel, code, name);
        InvokeWebFunction("Register", true, param);
    }
    public void Login()
    {
        String param = "";
        InvokeWebFunction("Login", true, param);
    }
    public void Logout()
    {
        String param = "";
        InvokeWebFunction("Logout", true, param);
    }
    public void GetProjects(int serverID, int projectID)
    {
        // For example, serverID 3 and projectID 7 give {"serverID":"3","projectID":"7"}.
        String param = String.format("{\"serverID\":\"%d\",\"projectID\":\"%d\"}",
                serverID, projectID);
        InvokeWebFunction("GetProjects", true, param);
    }
    public void ProvinceLists()
    {
        String param = "";
        InvokeWebFunction("ProvinceLists", true, param);
    }
    public void CityLists(int province)
    {
        String param = String.format("{\"provinceID\":\"%d\"}", province);
        InvokeWebFunction("CityLists", true, param);
    }
    public void DistrictLists(int city)
    {
        String param = String.format("{\"cityID\":\"%d\"}", city);
        InvokeWebFunction("DistrictLists", true, param);
    }
    public void NProjectLists(int district)
    {
        String param = String.format("{\"districtID\":\"%d\"}", district);
        InvokeWebFunction("NProjectLists", true, param);
    }
    public void NProjectByCoordinate(Location location)
    {
        // Longitude comes before latitude, each with six decimals: 116.4 and 39.9 become
        // "116.400000,39.900000".
        String param = String.format("{\"coordinate\":\"%f,%f\"}",
                location.getLongitude(), location.getLatitude() );
        InvokeWebFunction("NProjectByCoordinate", true, param);
    }
    public void SetCurrentProjectID(int ID, int type)
    {
        // The second argument is sent under the key regionID.
        String param = String.format("{\"projectID\":\"%d\",\"regionID\":\"%d\"}", ID, type);
        InvokeWebFunction("SetCurrentProjectID", false, param);

    }
    public void FocusProject( String code)
    {
        String param = String.format("{\"code\":\"%s\"}", code);
        InvokeWebFunction("FocusProject", false, param);
    }
    public void FocusProjectLists()
    {
        String param = "";
        InvokeWebFunction("FocusProjectLists", false, param);
    }
    public void BindIDCode(String idCode)
    {
        String param = String.format("{\"code\":\"%s\"}", idCode);
        InvokeWebFunction("BindIDCode", false, param);
    }
    public void UpdateUserDetail(String jsonString)
    {
        // The caller's text is sent unchanged, so it must already be a complete JSON object.
        String param = jsonString;
        InvokeWebFunction("UpdateUserDetail", false, param);
    }
    public void ScanBarcode( String barcode)
    {
        String param = String.format("{\"barcode\":\"%s\"}", barcode);
        InvokeWebFunction("ScanBarcode", true, param);
    }
    public void ScanBarcodeNormal( String barcode)
    {
        String param = String.format("{\"barcode\":\"%s\"}", barcode);
        InvokeWebFunction("ScanBarcodeNormal", true, param);
    }
    public void NewsList(int number)
    {
        String param = String.format("{\"number\":\"%d\"}", number);
        InvokeWebFunction("NewsList", false, param);
    }
    public void NewsDetail(int ID)
    {
        String param = String.format("{\"newsID\":\"%d\"}", ID);
        InvokeWebFunction("NewsDetail", false, param);
    }
    public void NewsReply(int ID, int replys_id, String content)
    {
        // Only the free-text content goes through SJson.Encode; the two IDs are plain integers and
        // need no escaping.
        String param = String.format("{\"newsID\":\"%d\",\"replyID\":\"%d\",\"content\":\"%s\"}",
                ID, replys_id, SJson.Encode(content));
        InvokeWebFunction("NewsReply", false, param);
    }
    public void NewsReplyList(int ID)
    {
        String param = String.format("{\"newsID\":\"%d\"}", ID);
        InvokeWebFunction("NewsReplyList", false, param);
    }
    public void NewsReplyAgree(int ID)
    {
        String param = String.format("{\"replyID\":\"%d\"}", ID);
        InvokeWebFunction("NewsReplyAgree", false, param);
    }
    public void NewsReplyNotAgree(int ID)
    {
        String param = String.format("{\"replyID\":\"%d\"}", ID);
        InvokeWebFunction("NewsReplyNotAgree", false, param);
    }
    public void GetPushNotice()
    {
        String param = "";
        InvokeWebFunction("GetPushNotice", true, param);
    }
    public void SetToastUri(String token)
    {
        // The type is 2 when Tools.isEMUI() returns true and 3 otherwise; the token is inserted
        // without escaping.
        int type = Tools.isEMUI()? 2 : 3;
        String param = String.format("{\"type\":\"%d\",\"toastUri\":\"%s\"}", type, token);
        InvokeWebFunction("SetToastUri", false, param);
    }


}
