/*
 * Lets the user follow a project by scanning a QR code: the scan button checks camera permission
 * and starts ScanActivity, and a scan result code of 2 opens MainActivity and closes this page
 * with that same result.
 */
package com.torlefen.neighbours;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;

import com.torlefen.neighbours.scan.ScanActivity;

public class FocusProjectActivity extends BasePageActivity {
    final int PERMISSIONS_CAMERA = 8001, MYSETTING = 8002;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_focus_project);
        Button scan = findViewById(R.id.scan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission this tap only requests it; the scanner opens on a
                // later tap once permission is granted.
                if (ActivityCompat.checkSelfPermission(FocusProjectActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(FocusProjectActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_CAMERA);
                else {
                    Intent scan = new Intent(FocusProjectActivity.this, ScanActivity.class);
                    scan.putExtra("title", "扫一扫");
                    startActivityForResult(scan, MYSETTING);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 2 is passed back to this page's caller via setResult(2); any other result or
        // request code, including a cancelled scan, shows the wrong-QR-code toast.
        if(requestCode== MYSETTING && resultCode== 2){
            Intent i = new Intent();
            i.setClass(this,MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(i);
            setResult(2);
            finish();
        }else toast("请扫描基地海报上正确的二维码!");
    }

    @Override
    protected boolean OnMessage(String msg) {
        return false;
    }
}
