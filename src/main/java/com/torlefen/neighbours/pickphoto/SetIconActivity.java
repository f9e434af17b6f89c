/*
 * Lets the user crop the image file given as the intent data into an icon. On OK, the cropped
 * bitmap from CropPhotoView is saved as JPEG by Convert.saveBitmap under its MD5, and the returned
 * "name,,md5,length" description is sent back with RESULT_OK. Cancel finishes without a result.
 */
package com.torlefen.neighbours.pickphoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.torlefen.base.Convert;
import com.torlefen.neighbours.BasePageActivity;
import com.torlefen.neighbours.R;

/**
 * 裁剪头像：移动、缩放图像使头像落在方框中，确定后保存到externalCacheDir/md5，
 * 图像描述放在"sailingImage"中返回
 */
public class SetIconActivity extends BasePageActivity {
    CropPhotoView cropView;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_set_icon);
        bHaveBackButton = true;
        cropView = (CropPhotoView) findViewById(R.id.crop);
        final String path = getIntent().getData().getPath();
        cropView.setImageBitmap(BitmapFactory.decodeFile(path));
        findViewById(R.id.cancel).setOnClickListener(v -> finish());
        findViewById(R.id.ok).setOnClickListener(v -> {
            Bitmap bmp = cropView.getResultBitmap();
            if (bmp == null) {
                toast("无法裁剪图像!");
                return;
            }
            // The original file's name becomes the description's name, even though the saved
            // content is the cropped JPEG.
            String spec = Convert.saveBitmap(this, bmp, path.substring(path.lastIndexOf('/') + 1), true);
            // null means the file could not be written, and the page stays open so the user can
            // try again.
            if (spec == null) {
                toast("保存图像失败!");
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("sailingImage", spec);
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    @Override
    protected boolean OnMessage(String msg) {
        return false;
    }
}
