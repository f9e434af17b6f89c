/*
 * Lets the user draw a signature and returns it to the caller. The OK button reads the pad's
 * bitmap and compresses it to PNG. It encodes the bytes as Base64 and finishes with RESULT_OK and
 * that text in the "result" extra. The clear button only wipes the pad so drawing can start over.
 */
package com.torlefen.neighbours.function;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import com.baidu.idl.face.platform.utils.Base64Utils;
import com.torlefen.neighbours.BasePageActivity;
import com.torlefen.neighbours.R;
import com.torlefen.ui.SignatureView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SignActivity extends BasePageActivity {
    private SignatureView mSignaturePad;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sign);
        mSignaturePad =(SignatureView) findViewById(R.id.signature_pad);
        bHaveBackButton =true;
        findViewById(R.id.ok ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = null;
                try {
                    bitmap = mSignaturePad.getSignatureBitmap();
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    bao.toByteArray();
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bao);
                    byte[] ba = bao.toByteArray();
                    bao.close();
                    // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the
                    // extra's value.
                    String base64 = Base64Utils.encodeToString(ba, Base64.NO_WRAP);
                    Intent intent = new Intent();
                    intent.putExtra("result",base64);
                    setResult(RESULT_OK,intent);
                    finish();
                } catch (IOException e) {
                    // On this path no result is set and finish is never reached, so the screen
                    // stays open.
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.clear ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignaturePad.clear();
            }
        });

    }

    @Override
    protected boolean OnMessage(String msg) {
        return false;
    }

}
