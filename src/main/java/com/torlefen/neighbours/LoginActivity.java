/*
 * Runs the sign-in flow: on first use it shows an agreement page, and once the user accepts it
 * checks the network, asks the server for a version check and then logs in. One MainService
 * subclass sends each server reply to InvokeResult, which dispatches on the method name. The flow
 * always goes CheckVersion, then Login, and possibly SetCurrentProjectID. appUpdateCb runs the
 * update dialogs that sit between the version check and the login. onActivityResult resumes the
 * chain when the register or project pages return, and every successful path ends by opening
 * MainActivity and finishing this screen.
 */
package com.torlefen.neighbours;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torlefen.base.Convert;
import com.torlefen.base.Tools;
import com.torlefen.neighbours.service.MainService;
import com.torlefen.ui.DialogHelper;
import com.torlefen.update.UpdateManager;
import com.xiaomi.mipush.sdk.MiPushClient;

public class LoginActivity extends BasePageActivity {
    /**
     * Request codes that tell onActivityResult which child screen returned; the three values must
     * stay distinct.
     */
    final int REGISTERPAGE = 8000;
    final int SELECTPROJECTPAGE = 8001;
    final int GETPROJECT=8002;
    private UpdateManager updateMan;

    /**
     * Created only when the user accepts an update, so every callback checks for null and
     * isShowing. A retry started from the failure dialog reuses the dismissed dialog, so its
     * progress is not displayed.
     */
    private ProgressDialog updateProgressDialog;
    UpdateManager.UpdateCallback appUpdateCb=new UpdateManager.UpdateCallback() {
        @Override
        public void downloadProgressChanged(int progress) {
            if (updateProgressDialog != null
                    && updateProgressDialog.isShowing()) {
                updateProgressDialog.setProgress(progress);
            }
        }

        @Override
        public void downloadCompleted(Boolean success, CharSequence errorMsg) {
            if (updateProgressDialog != null
                    && updateProgressDialog.isShowing()) {
                updateProgressDialog.dismiss();
            }
            if (success) {
                updateMan.update();
            } else {
                DialogHelper.Confirm(LoginActivity.this, R.string.dialog_error_title, R.string.dialog_downfailed_msg,
                        R.string.dialog_downfailed_btndown, (dialog, id)->{
                            updateMan.downloadPackage();
                        },
                        R.string.dialog_downfailed_btnnext, null);
            }
        }

        @Override
        public void downloadCanceled() {
            finish();
        }

        @Override
        public void checkUpdateCompleted(Boolean hasUpdate, Boolean isForce, CharSequence info) {
            if (hasUpdate) {
                // The prompt is two resource texts with the server's update info placed between
                // them.
                String  updMsg=getText(R.string.dialog_update_msg).toString()+info+getText(R.string.dialog_update_msg2).toString();
                DialogHelper.Confirm(LoginActivity.this, getText(R.string.dialog_update_title), updMsg,
                        getText(R.string.dialog_update_btnupdate), (dialogInterface, i) -> {
                            updateProgressDialog = new ProgressDialog(LoginActivity.this);
                            updateProgressDialog.setMessage(getText(R.string.dialog_downloading_msg));
                            updateProgressDialog.setIndeterminate(false);
                            updateProgressDialog
                                    .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            updateProgressDialog.setMax(100);
                            updateProgressDialog.setProgress(0);
                            updateProgressDialog.show();
                            updateMan.downloadPackage();
                        },
                            isForce?getText(R.string.dialog_update_btnexit): getText(R.string.dialog_update_btnnext), (DialogInterface.OnClickListener) (dialogInterface, i) -> {
                                if (isForce) {
                                    finish();
                                } else {
                                    mainService.Login();
                                }
                            });
            }
        }
    };

    /**
     * Static, so it is shared by every LoginActivity instance in the process rather than reset
     * with each new screen.
     */
    static boolean isRun =false;
    MainService mainService;
    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        // isAgree comes from the base class; while it is false the agreement panel is shown
        // instead of starting.
        if(isAgree){
            StartApp();
        }
        else{
            findViewById(R.id.userAgreement).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.label)).setText("示例公司用户协议及隐私政策");
            ((WebView) findViewById(R.id.webpage)).loadUrl(MainService.MainServeUrl + "UserPrivacy.html");

            ((Button) findViewById(R.id.ok)).setOnClickListener((v) ->
            {
                // Only a ticked box proceeds. The device id is read before StartApp because the
                // MainService constructor takes deviceUniqueId.
                if (((CheckBox) findViewById(R.id.agree)).isChecked()) {
                    isAgree=true;
                    setSettingInt("agreement",1);
                    deviceUniqueId = Convert.getUUID(this);
                    findViewById(R.id.userAgreement).setVisibility(View.INVISIBLE);
                    StartApp();

                    //init mipush （初始化小米推送sdk)
                    if (!Tools.isEMUI()){
                        MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
                    }
                }else
                    toast("请先同意用户协议和隐私政策!");
            });
            ((Button)findViewById(R.id.cancel)).setOnClickListener((v)->{
                finish();
            });
        }
    }
    void StartApp()
    {
        // The static flag blocks a second start while a check or login is still pending. A Login
        // result clears it, and so does the end of the screen that set it.
        if(isRun) return;
        // This check runs before the flag is set, so a missing connection leaves isRun false, and
        // the dialog button closes the screen.
        if (!Convert.isNetConnected(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("错误")
                    .setMessage("网络没有连接，请先连接网络后再使用！")
                    .setPositiveButton("确定", (dialog, which) -> this.finish()).show();
            return;
        }

        isRun = true;
        // Every reply is cast to String. Method names other than the three handled below are
        // ignored.
        mainService = new MainService(deviceUniqueId,"") {
            @Override
            protected void InvokeResult(String method, Object result) {
                String res = (String) result;
                Intent intent;
                switch (method) {
                    case "CheckVersion":
                        updateMan = new com.torlefen.update.UpdateManager(LoginActivity.this, "Neighbours", appUpdateCb);
                        // If checkUpdateNew returns false there is no prompt, so login starts
                        // here. If it returns true, login is left to the update dialog buttons.
                        if (!updateMan.checkUpdateNew(res))
                            mainService.Login();
                        break;
                    case "SetCurrentProjectID":
                        // MainActivity opens only if saving the config succeeds; otherwise the
                        // screen stays as it is.
                        if (LoginActivity.this.saveConfig(res, false)) {
                            intent = new Intent();
                            intent.setClass(LoginActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            LoginActivity.this.startActivity(intent);
                            LoginActivity.this.finish();
                        }
                        break;
                    case "Login":
                        isRun = false;

                        // an empty result means the device is not registered yet
                        if (res.isEmpty()) {
                            intent = new Intent();
                            intent.setClass(LoginActivity.this, RegisterActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            LoginActivity.this.startActivityForResult(intent, REGISTERPAGE);
                        } else if (LoginActivity.this.saveConfig(res, true)) {
                            // The password is copied into the service after the config is saved,
                            // so later calls such as SetCurrentProjectID carry it.
                            mainService.password = LoginActivity.this.getPassword();
                            intent = new Intent();
                            // A stored project id of 0 means no current project. viewAllProject
                            // then picks the page: when it is false, for example,
                            // FocusProjectActivity opens under GETPROJECT.
                            if(LoginActivity.this.getSettingInt("当前项目ID")==0)
                            {
                                if(LoginActivity.this.viewAllProject()) {
                                    intent.setClass(LoginActivity.this, SelectProjectActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    LoginActivity.this.startActivityForResult(intent,SELECTPROJECTPAGE);
                                }
                                else {
                                    intent.setClass(LoginActivity.this, FocusProjectActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    LoginActivity.this.startActivityForResult(intent,GETPROJECT);
                                }
                            }
                            else {
                                intent.setClass(LoginActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                LoginActivity.this.startActivity(intent);
                                LoginActivity.this.finish();
                            }
                        } else {
                            // When saving fails, the raw reply text is passed on as an Error
                            // message.
                            SendMessage("Error", res);
                        }
                        break;
                }
            }
        };
        mainService.CheckVersion();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful registration, Login is called again; cancelling registration closes
        // the app's entry screen.
        if (requestCode == REGISTERPAGE) {
            if (resultCode == RESULT_OK) {
                mainService.Login();
            } else
                finish();
        }else if (requestCode == SELECTPROJECTPAGE) {
            if (resultCode == RESULT_OK) {
                // Both extras default to 0 when absent. Note the argument order below: project
                // first, then region.
                int regionID=data.getIntExtra("regionID",0);
                int projectID=data.getIntExtra("projectID",0);
                mainService.SetCurrentProjectID(projectID,regionID);
            } else
                finish();
        }
        else if(requestCode == GETPROJECT){
            // Result code 2: the scan set a project and FocusProjectActivity opened MainActivity.
            if (resultCode == 2) {
                finish();
                return;
            }
            // Any other result reopens FocusProjectActivity without asking for a result and
            // finishes this screen, so its outcome no longer comes back here.
            Intent intent=new Intent();
            intent.setClass(this, FocusProjectActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Without this reset the static flag would outlive the screen, and a new LoginActivity in
        // the same process would return from StartApp at once.
        isRun = false;
        super.onDestroy();
    }

    @Override
    protected boolean OnMessage(String message) {
        return false;
    }
}
