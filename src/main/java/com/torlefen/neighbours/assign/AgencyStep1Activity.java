/*
 * Runs the face check required before signing. The OK button initializes the face SDK, gets camera
 * permission if needed, and starts FaceLivenessExpActivity. When that activity returns OK,
 * onActivityResult sends its Base64 face image to PrepairAgency, along with the current project
 * id, the stored ID number, the "参数" member of the JSON in the "argument" extra, and the "special"
 * extra. CHECK_FACE serves as both the permission request code and the activity request code.
 */
package com.torlefen.neighbours.assign;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.TextView;

import com.baidu.idl.face.platform.FaceSDKManager;
import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;
import com.torlefen.neighbours.PageActivity;
import com.torlefen.neighbours.R;
import com.torlefen.neighbours.WebPageActivity;
import com.torlefen.neighbours.face.Config;
import com.torlefen.neighbours.face.FaceLivenessExpActivity;
import com.torlefen.neighbours.service.ProjectService;

/**
 * 签约第一步：人脸识别后把人脸图像、按钮的参数和特殊标志发给PrepairAgency，
 * 回复与AgencyStatus相同：retcode 0打开message中的页面，其他显示message
 */
public class AgencyStep1Activity extends PageActivity {
    /**
     * One code for both requests; onRequestPermissionsResult does not compare it.
     */
    final int CHECK_FACE = 9001;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_agency);
        bHaveBackButton = true;
        ((TextView) findViewById(R.id.content)).setText("签约前需要验证本人身份，请正对手机屏幕进行人脸识别。");
        findViewById(R.id.ok).setOnClickListener(v -> {
            // The SDK is initialized on every tap, before either path, so it is ready whether the
            // liveness activity starts now or after permission is granted.
            FaceSDKManager.getInstance().initialize(this, Config.licenseID, Config.licenseFileName);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CHECK_FACE);
            else
                startActivityForResult(new Intent(this, FaceLivenessExpActivity.class), CHECK_FACE);
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the single CAMERA permission requested; an
        // empty result counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startActivityForResult(new Intent(this, FaceLivenessExpActivity.class), CHECK_FACE);
        else
            toast("签约需要相机权限!");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled check does nothing, leaving the user on this page to try again.
        if (requestCode != CHECK_FACE || resultCode != RESULT_OK) return;
        SJson argument = new SJson();
        // A missing or unparsable "argument" extra yields an empty parameter instead of failing.
        String parameter = argument.Parse(getIntent().getStringExtra("argument")) ? argument.getValue("参数") : "";
        ProjectService service = new ProjectService(deviceUniqueId, getMobile(), getServerUrl(), getPassword()) {
            @Override
            protected void InvokeResult(String function, Object result) {
                // Replies from any other function are shown as raw text.
                if (!function.equals("PrepairAgency")) {
                    alert(result.toString());
                    return;
                }
                // A reply that is not JSON is shown as raw text.
                SJson json = SJson.parseFrom(result.toString());
                if (json == null) {
                    alert(result.toString());
                } else if (DataTypeConv.ToInt(json.getValue("retcode")) == 0) {
                    Intent intent = new Intent(AgencyStep1Activity.this, WebPageActivity.class);
                    // The web page reuses this page's title. finish removes this step, so going
                    // back does not return to it.
                    intent.putExtra("title", getTitle().toString());
                    intent.putExtra("url", json.getValue("message"));
                    intent.putExtra("canZoom", true);
                    startActivity(intent);
                    finish();
                } else {
                    alert(json.getValue("message"));
                }
            }
        };
        // The face image comes from the result's "image" extra; the project id and ID number come
        // from stored settings.
        service.PrepairAgency(getSettingInt("当前项目ID"), getSettingString("身份证"), data.getStringExtra("image"),
                parameter, getIntent().getIntExtra("special", 0));
    }

    @Override
    protected boolean OnMessage(String msg) {
        return false;
    }
}
