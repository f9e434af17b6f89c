/*
 * Lets the user pick a province, city, district and project in cascade, and returns the chosen
 * project and its server id. onInit reads the saved server and project ids, asks MainService for
 * "GetProjects", and fills the four labels when the reply reaches InvokeResult. Each level is
 * picked in SelectValueActivity. The returned id goes to the matching change method, which clears
 * every lower level and asks the service for the next list. The last known location is sent to
 * "NProjectByCoordinate", and if that reply points elsewhere a dialog offers to switch. done hands
 * back serverId and projectId.
 */
package com.torlefen.neighbours;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import com.torlefen.base.Tools;
import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;
import com.torlefen.neighbours.service.MainService;
import com.torlefen.ui.DialogHelper;

public class SelectProjectActivity extends PageActivity implements LocationListener {

    /**
     * Request codes for the four pickers, matched in onActivityResult to choose which level
     * changes; they must stay distinct from each other and from PERMISSIONS_LOCATION.
     */
    static int SET_PROVINCELIST = 8021;
    static int SET_CITYLIST=8022;
    static int SET_DISTRICTLIST=8023;
    static int SET_PROJECTLIST=8024;

    /**
     * An id of 0 means nothing is chosen at that level, and done refuses to finish while projectId
     * is 0.
     */
    MainService ms;
    int provinceId=0;
    int cityId=0;
    int districtId=0;  // 区县的ID
    int projectId = 0;
    int serverId = 0;
    /**
     * Each list is an SJson array of items holding "ID" and a name field; null means not loaded
     * yet, and a tap on that level is ignored while its list is null or empty.
     */
    SJson provinceLists = null;
    SJson cityLists = null;
    SJson districtLists = null;
    SJson projectLists = null;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_select_project);
        bHaveBackButton = true;
        bHaveDoneButton = true;

        // Read before the service call, so GetProjects sends the saved ids and the label scans
        // below can match projectId.
        serverId = getSettingInt("当前区域ID");
        projectId = getSettingInt("当前项目ID");

        // Replies arrive here tagged by the call name, and the result's text is parsed as SJson;
        // when parsing yields null, the raw text is shown with alert.
        ms = new MainService(deviceUniqueId, this.getMobile()){
            @Override
            protected void InvokeResult(String called, Object result) {
                String message = result.toString();
                if(called.equals("GetProjects")) {
                    SJson projects = SJson.parseFrom(message);
                    if(projects != null) {
                        // "当前设置" holds the ids the service reports as current, and each level's
                        // label is found by a linear scan for a matching "ID"; if nothing matches,
                        // the label keeps its old text.
                        SJson curSetting = projects.NameAt("当前设置");
                        provinceId = DataTypeConv.ToInt(curSetting.getValue("省ID"));
                        provinceLists = projects.NameAt("省");
                        for(int i=0;i<provinceLists.ArrayLength();++i) {
                            SJson item = provinceLists.get(i);
                            if(provinceId == DataTypeConv.ToInt(item.getValue("ID"))) {
                                ((TextView)findViewById(R.id.province)).setText(item.getValue("省"));
                                break;
                            }
                        }

                        cityId = DataTypeConv.ToInt(curSetting.getValue("市ID"));
                        cityLists = projects.NameAt("市");
                        for(int i=0;i<cityLists.ArrayLength();++i) {
                            SJson item = cityLists.get(i);
                            if(cityId == DataTypeConv.ToInt(item.getValue("ID"))) {
                                ((TextView)findViewById(R.id.city)).setText(item.getValue("市"));
                                break;
                            }
                        }

                        districtId = DataTypeConv.ToInt(curSetting.getValue("区县ID"));
                        districtLists = projects.NameAt("区县");
                        for(int i=0;i<districtLists.ArrayLength();++i) {
                            SJson item = districtLists.get(i);
                            if(districtId == DataTypeConv.ToInt(item.getValue("ID"))) {
                                ((TextView)findViewById(R.id.district)).setText(item.getValue("区县"));
                                break;
                            }
                        }

                        // Unlike the other levels, the project is matched against projectId from
                        // the saved settings rather than an id in "当前设置", and serverId is left as
                        // read from settings.
                        projectLists = projects.NameAt("项目");
                        for(int i=0;i<projectLists.ArrayLength();++i) {
                            SJson item = projectLists.get(i);
                            if(projectId == DataTypeConv.ToInt(item.getValue("ID"))) {
                                ((TextView)findViewById(R.id.project)).setText(item.getValue("项目"));
                                break;
                            }
                        }
                    } else {
                        alert(message);
                    }
                } else if(called.equals("ProvinceLists")) {
                    // These replies only replace the list; the change method that asked for it has
                    // already cleared the labels and lower ids.
                    provinceLists = SJson.parseFrom(message);
                } else if(called.equals("CityLists")) {
                    cityLists = SJson.parseFrom(message);
                } else if(called.equals("DistrictLists")) {
                    districtLists = SJson.parseFrom(message);
                } else if(called.equals("NProjectLists")) {
                    projectLists = SJson.parseFrom(message);
                } else if(called.equals("NProjectByCoordinate")) {
                    // Declared final because the dialog listener below reads both later, when the
                    // user answers.
                    final SJson projects = SJson.parseFrom(message);
                    if(projects != null) {
                        final SJson curSetting = projects.NameAt("当前设置");
                        int AreaId = DataTypeConv.ToInt(curSetting.getValue("区县ID"));
                        final int projectID = DataTypeConv.ToInt(curSetting.getValue("项目ID"));
                        final int regionID = DataTypeConv.ToInt(curSetting.getValue("服务器ID"));
                        // Prompts when the district differs, or when a positive project or server
                        // id differs; a 0 for those two is ignored. Example: districtId 5, AreaId
                        // 5, projectID 0, regionID 3 with serverId 3 gives no dialog, while
                        // regionID 4 gives one.
                        if(AreaId != districtId || (projectID>0 && projectID != projectId) || (regionID>0 && regionID != serverId)) {
                            // The negative button has a null listener, so declining leaves the
                            // current selection untouched.
                            DialogHelper.Confirm(SelectProjectActivity.this, "切换征收基地", "是否需要切换到"+curSetting.getValue("项目名"), "好的",
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Repeats the GetProjects label fill, but with the ids and
                                    // lists from the coordinate reply.
                                    provinceId = DataTypeConv.ToInt(curSetting.getValue("省ID"));
                                    provinceLists = projects.NameAt("省");
                                    for(int i=0;i<provinceLists.ArrayLength();++i) {
                                        SJson item = provinceLists.get(i);
                                        if(provinceId == DataTypeConv.ToInt(item.getValue("ID"))) {
                                            ((TextView)findViewById(R.id.province)).setText(item.getValue("省"));
                                            break;
                                        }
                                    }

                                    cityId = DataTypeConv.ToInt(curSetting.getValue("市ID"));
                                    cityLists = projects.NameAt("市");
                                    for(int i=0;i<cityLists.ArrayLength();++i) {
                                        SJson item = cityLists.get(i);
                                        if(cityId == DataTypeConv.ToInt(item.getValue("ID"))) {
                                            ((TextView)findViewById(R.id.city)).setText(item.getValue("市"));
                                            break;
                                        }
                                    }

                                    districtId = DataTypeConv.ToInt(curSetting.getValue("区县ID"));
                                    districtLists = projects.NameAt("区县");
                                    for(int i=0;i<districtLists.ArrayLength();++i) {
                                        SJson item = districtLists.get(i);
                                        if(districtId == DataTypeConv.ToInt(item.getValue("ID"))) {
                                            ((TextView)findViewById(R.id.district)).setText(item.getValue("区县"));
                                            break;
                                        }
                                    }

                                    projectLists = projects.NameAt("项目");
                                    // projectLists must be assigned before this call, because
                                    // changeProject looks the id up there to find its label and
                                    // server id. Clearing projectId makes it look the same project up
                                    // again, for a server id that may have changed.
                                    projectId = 0;
                                    changeProject(projectID);
                                }
                            }, "不用了", null);
                        }
                    } else {
                        alert(message);
                    }
                }
            }
        };
        // The reply is asynchronous, so all four lists stay null until it lands and taps before
        // then do nothing.
        ms.GetProjects(serverId, projectId);


        findViewById(R.id.provinceview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the whole list as JSON text, plus the field name to display. The picker
                // returns the chosen item's id as "value".
                if(provinceLists!=null&&provinceLists.ArrayLength()!=0) {
                    Intent intent=new Intent(SelectProjectActivity.this, SelectValueActivity.class);
                    intent.putExtra("title", "选择所在省");
                    intent.putExtra("key", "省");
                    intent.putExtra("values", provinceLists.toString());
                    startActivityForResult(intent, SET_PROVINCELIST);
                }
            }
        });
        findViewById(R.id.cityview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cityLists!=null&&cityLists.ArrayLength()!=0) {
                    Intent intent=new Intent(SelectProjectActivity.this, SelectValueActivity.class);
                    intent.putExtra("title", "选择所在市");
                    intent.putExtra("key", "市");
                    intent.putExtra("values", cityLists.toString());
                    startActivityForResult(intent, SET_CITYLIST);
                }
            }
        });
        findViewById(R.id.districtview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(districtLists!=null&&districtLists.ArrayLength()!=0) {
                    Intent intent=new Intent(SelectProjectActivity.this, SelectValueActivity.class);
                    intent.putExtra("title", "选择区/县级市/县");
                    intent.putExtra("key", "区县");
                    intent.putExtra("values", districtLists.toString());
                    startActivityForResult(intent, SET_DISTRICTLIST);
                }
            }
        });
        findViewById(R.id.projectview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(projectLists!=null&&projectLists.ArrayLength()!=0) {
                    Intent intent=new Intent(SelectProjectActivity.this, SelectValueActivity.class);
                    intent.putExtra("title", "选择征收基地");
                    intent.putExtra("key", "项目");
                    intent.putExtra("values", projectLists.toString());
                    startActivityForResult(intent, SET_PROJECTLIST);
                }
            }
        });

        // mgr and provider are fields because onRequestPermissionsResult reuses them once
        // permission is granted.
        mgr = (LocationManager)getSystemService(LOCATION_SERVICE);
        // 定位准备， 选择定位方式
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // With enabledOnly true, a null result means no enabled provider meets the criteria.
        provider = mgr.getBestProvider(criteria, true);
        if(provider == null) {
            provider = LocationManager.NETWORK_PROVIDER; // 符合标准的定位设备不存在，降级为网络定位
        }
        // Either permission is enough to read the last known location.
        if(ActivityCompat.checkSelfPermission(SelectProjectActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(SelectProjectActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            Location lastMap = mgr.getLastKnownLocation(provider);
            if(lastMap == null) {
                // Falls back to the network provider's last fix when the chosen provider has none.
                lastMap = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if(lastMap != null) {
                // Called directly with a cached fix only; the result flows to
                // NProjectByCoordinate.
                onLocationChanged(lastMap);
            }
        } else {
            // The answer comes back in onRequestPermissionsResult under PERMISSIONS_LOCATION.
            ActivityCompat.requestPermissions(SelectProjectActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_LOCATION);
        }
    }

    @Override
    public void done() {
        if(projectId == 0) {
            alert("没有设置项目，请设置!");
            return;
        }
        Intent intent = new Intent();
        // serverId comes from the saved settings, or from the chosen item's "服务器ID" in
        // changeProject.
        intent.putExtra("regionID", serverId);
        intent.putExtra("projectID", projectId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker is ignored; a missing "value" reads as 0.
        if(resultCode != RESULT_OK) return;
        int value = data.getIntExtra("value", 0);
        if(requestCode == SET_PROVINCELIST) {
            changeProvince(value);
        } else if(requestCode == SET_CITYLIST) {
            changeCity(value);
        } else if(requestCode == SET_DISTRICTLIST) {
            changeDistrict(value);
        } else if(requestCode == SET_PROJECTLIST) {
            changeProject(value);
        }
    }

    /**
     * Does nothing if the id is unchanged or absent from provinceLists. On a match it clears the
     * city, district and project labels, lists and ids, then requests cities. cityLists stays null
     * until the CityLists reply, so city taps are ignored meanwhile.
     */
    void changeProvince(int ID) {
        if(ID == provinceId) return;
        for(int i=0;i<provinceLists.ArrayLength();++i) {
            SJson item = provinceLists.get(i);
            if(ID == DataTypeConv.ToInt(item.getValue("ID"))) {
                ((TextView)findViewById(R.id.province)).setText(item.getValue("省"));
                ((TextView)findViewById(R.id.city)).setText("");
                ((TextView)findViewById(R.id.district)).setText("");
                ((TextView)findViewById(R.id.project)).setText("");
                cityLists = null;
                districtLists = null;
                projectLists = null;
                provinceId = ID;
                cityId = 0;
                districtId = 0;
                projectId = 0;
                ms.CityLists(ID);
                break;
            }
        }
    }
    /**
     * Same pattern one level down: clears district and project, then requests the districts of the
     * new city.
     */
    void changeCity(int ID) {
        if(ID == cityId) return;
        for(int i=0;i<cityLists.ArrayLength();++i) {
            SJson item = cityLists.get(i);
            if(ID == DataTypeConv.ToInt(item.getValue("ID"))) {
                ((TextView)findViewById(R.id.city)).setText(item.getValue("市"));
                ((TextView)findViewById(R.id.district)).setText("");
                ((TextView)findViewById(R.id.project)).setText("");
                districtLists = null;
                projectLists = null;
                cityId = ID;
                districtId = 0;
                projectId = 0;
                ms.DistrictLists(ID);
                break;
            }
        }
    }
    /**
     * Clears only the project, then asks NProjectLists for the projects of the new district.
     */
    void changeDistrict(int ID) {
        if(ID == districtId) return;
        for(int i=0;i<districtLists.ArrayLength();++i) {
            SJson item = districtLists.get(i);
            if(ID == DataTypeConv.ToInt(item.getValue("ID"))) {
                ((TextView)findViewById(R.id.district)).setText(item.getValue("区县"));
                ((TextView)findViewById(R.id.project)).setText("");
                projectLists = null;
                districtId = ID;
                projectId = 0;
                ms.NProjectLists(ID);
                break;
            }
        }
    }
    /**
     * Unlike the other change methods, this one clears serverId, projectId and the label before
     * searching. An id not in projectLists therefore leaves no project chosen, and done will
     * refuse. No further service call is made.
     */
    void changeProject(int ID) {
        if(ID == projectId) return;
        serverId = 0;
        projectId = 0;
        ((TextView)findViewById(R.id.project)).setText("");
        for(int i=0;i<projectLists.ArrayLength();++i) {
            SJson item = projectLists.get(i);
            if(ID == DataTypeConv.ToInt(item.getValue("ID"))) {
                ((TextView)findViewById(R.id.project)).setText(item.getValue("项目"));
                serverId = DataTypeConv.ToInt(item.getValue("服务器ID"));
                projectId = ID;
                break;
            }
        }
    }


    @Override
    protected boolean OnMessage(String message) {

        return false;
    }

    /**
     * Sends the position to the service, whose reply is handled under "NProjectByCoordinate" in
     * InvokeResult.
     */
    @Override
    public void onLocationChanged(Location location) {
        ms.NProjectByCoordinate(location);
    }


    LocationManager mgr;
    /**
     * Request code for the location permission prompt, kept apart from the 8021–8024 picker codes.
     */
    final int PERMISSIONS_LOCATION = 8025;
    String provider;
    /**
     * The remaining LocationListener callbacks have empty bodies.
     */
    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_LOCATION) {
            // Goes on if the first or second requested permission was granted. It checks again
            // before reading the location, and unlike onInit it has no network fallback when the
            // provider has no fix.
            if(grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                if(ActivityCompat.checkSelfPermission(SelectProjectActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(SelectProjectActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // 获得最后一次已知位置
                    Location lastMap = mgr.getLastKnownLocation(provider);
                    if(lastMap != null) {
                        onLocationChanged(lastMap);
                    }
                }
            } else {
                // On refusal, offers to open the app's permission settings through
                // Tools.setApplicationRights; the other button just closes the dialog.
                DialogHelper.Confirm(SelectProjectActivity.this, "权限提示", "示例邻里可以直接定位到您当前所在位置的基地，\n" +
                        "现在没有权限使用定位功能是否要去设置?", "去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Tools.setApplicationRights(SelectProjectActivity.this);
                    }
                },"不设置", null);
            }
        }
    }
}
