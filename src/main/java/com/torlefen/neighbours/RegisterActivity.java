/*
 * Drives phone-number registration: the user requests an SMS code, enters it with a user name, and
 * a successful registration is followed by an automatic login that closes the screen with
 * RESULT_OK. Button clicks validate input and call methods on an anonymous MainService, and every
 * outcome, including local validation errors and countdown ticks, is handled by action name in its
 * InvokeResult override. A background Timer counts down sixty seconds on the code button through
 * "SetButtonText" messages. The progress dialog in pd is opened by the register click and closed
 * by the final branch of InvokeResult.
 */
package com.torlefen.neighbours;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torlefen.neighbours.service.MainService;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends BasePageActivity {


    /**
     * Non-null only while a registration is in progress; InvokeResult cancels and clears it for
     * any action other than Login, RegisterCodeStart and SetButtonText.
     */
    private ProgressDialog pd = null;

    MainService ms;
    /**
     * Seconds left in the code countdown; StartDS sets it and the timer task reads and decrements
     * it.
     */
    int count=0;
    /**
     * Set to null by the task when the countdown ends, so a new StartDS starts with a fresh Timer.
     */
    Timer timer = null;


    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register);

        SpannableStringBuilder builder = new SpannableStringBuilder("示例公司用户协议及隐私政策");
        final TextView privatepolicy= (TextView) findViewById(R.id.privatepolicy);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //点击事件处理
                Intent intent = new Intent();
                intent.setClass(RegisterActivity.this, WebPageActivity.class);
                intent.putExtra("title", "示例公司用户协议及隐私政策");
                intent.putExtra("url", MainService.MainServeUrl + "UserPrivacy.html");
                startActivity(intent);
            }
            //用主题色和下划线替代默认的链接样式
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(RegisterActivity.this, R.color.colorPrimary));//设置文字颜色
                ds.setUnderlineText(true);//设置下划线
            }
        }, 0, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //点击之后不显示高亮背景
        privatepolicy.setHighlightColor(Color.TRANSPARENT);
        privatepolicy.setText(builder);
        //必须要加一个点击效果，没有点击效果上面设置的属性就直接无效了
        privatepolicy.setMovementMethod(LinkMovementMethod.getInstance());

        ms=new MainService(deviceUniqueId,"") {
            @Override
            protected void InvokeResult(String action, Object obj) {
                String s = obj.toString();
                if (action.equals("Login")) {
                    if (!s.isEmpty()) {
                        // A non-empty result that saveConfig rejects is reported as an Error, so
                        // it takes the final branch and shows as a toast.
                        if (saveConfig(s, true)) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            SendMessage("Error", s);
                        }
                    } else {
                        SendMessage("Error", "登录失败");
                    }
                } else if(action.equals("RegisterCodeStart")) {
                    // Blocks repeated code requests during the countdown and allows the register
                    // button from then on.
                    RegisterActivity.this.findViewById(R.id.getverify).setEnabled(false);
                    RegisterActivity.this.findViewById(R.id.register).setEnabled(true);
                } else if (action.equals("SetButtonText")) {
                    Button btn = (Button) RegisterActivity.this.findViewById(R.id.getverify);
                    // An empty label marks the end of the countdown and restores the original
                    // button text and state.
                    if( s.isEmpty() ) {
                        btn.setText(R.string.getverifycode);
                        btn.setEnabled(true);
                    } else {
                        btn.setText(s);
                    }
                } else {
                    if (pd != null) {
                        pd.cancel();
                        pd = null;
                    }
                    if (action.equals("Register")) {
                        // Only this exact text counts as success and chains straight into Login.
                        if (s.equals("成功")) {
                            ms.Login();
                        } else {
                            Toast.makeText(RegisterActivity.this, s, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(RegisterActivity.this, s, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        ((Button) findViewById(R.id.getverify)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = ((EditText) findViewById(R.id.phone)).getText().toString();
                if (phone.length() != 11) {
                    ms.SendMessage("Error","手机号码必须是11位!");
                } else {
                    // The button is locked and the countdown started before the code request is
                    // sent.
                    ms.SendMessage("RegisterCodeStart",1);
                    StartDS();
                    ms.RegisterCode(phone);
                }
            }
        });
        ((Button) findViewById(R.id.register)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens before validation; each early return sends Error, whose branch
                // in InvokeResult dismisses it again.
                pd = ProgressDialog.show(RegisterActivity.this, "注册", "正在进行注册验证…");
                String username = ((EditText) findViewById(R.id.username)).getText().toString();
                String code = ((EditText) findViewById(R.id.verifycode)).getText().toString();
                String phone = ((EditText) findViewById(R.id.phone)).getText().toString();
                if( phone.length() != 11 ) {
                    ms.SendMessage("Error","手机号码必须是11位!");
                    return;
                }
                if( code.length() != 6 ) {
                    ms.SendMessage("Error","认证码是短信发送的6位数字!");
                    return;
                }
                if( username.isEmpty() ) {
                    ms.SendMessage("Error","用户名必须设置!");
                    return;
                }
                // A name of exactly 30 characters is still accepted.
                if( username.length() > 30 ) {
                    ms.SendMessage("Error","用户名应该小于30个字符!");
                    return;
                }
                ms.Register(phone,code,username);
            }
        });

    }

    private void StartDS() {
        count=60;
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The label shows count before the decrement: the first tick, at once, shows 60 s;
                // the 60th tick, about 59 s later, brings count to 0, so an empty label is sent
                // and the timer stops.
                String label="还剩"+String.valueOf(count)+"秒";
                --count;
                if( count==0 ) {
                    this.cancel();
                    timer.cancel();
                    timer.purge();
                    timer=null;
                    label="";
                }
                ms.SendMessage("SetButtonText",label);
            }
        };
        timer.schedule(task, 0, 1000);
    }

    @Override
    protected boolean OnMessage(String s) {
        return false;
    }

}
