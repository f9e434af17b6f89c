/*
 * Lets the user pick a photo from a grid or take a new one with the camera, then returns it to the
 * caller. Startup first checks storage permission, plus the camera when flag is positive, and then
 * starts the photo helper. The grid's adapter is attached once the list comes back through
 * SelectPhotoSuccessed. A path chosen from the grid or from a capture goes through ReturnImage.
 * With a positive maxEdgeLength it writes a scaled copy and hands it to SetIconActivity, whose
 * result is passed straight back; otherwise the path or a resized copy is returned at once.
 */
package com.torlefen.neighbours.pickphoto;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.torlefen.base.Convert;
import com.torlefen.base.Tools;
import com.torlefen.neighbours.BasePageActivity;
import com.torlefen.neighbours.R;
import com.torlefen.ui.DialogHelper;
import com.torlefen.ui.PhotoUpImageItem;
import com.torlefen.ui.SelectPhoneHelper;
import com.torlefen.ui.SelectPhotoHelperCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SelectPhotoActivity extends BasePageActivity implements SelectPhotoHelperCallback {
    private static final int REQUEST_CODE_CAPTURE_CAMEIA = 1002;
    /**
     * Request codes that onRequestPermissionsResult and onActivityResult use to tell these flows
     * apart.
     */
    final int PERMISSIONS_CAMERA=8001,SET_CROPICON=8002;
    final String TAG=getClass().getSimpleName();
    GridView gv;
    SelectPhotoAdapter photoAdapter=null;
    String label;
    /**
     * Content URI of the media entry made for the next camera shot; set in getMyIcon and read
     * again when the capture returns.
     */
    Uri imageFilePath=null;
    /**
     * A value above zero selects the scale-and-set-icon path in ReturnImage; zero or less selects
     * the direct return governed by maxWidth and maxHeight.
     */
    int maxEdgeLength=2048;
    int maxWidth=0,maxHeight=0;
    int _flag=1;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_select_photo);
        bHaveBackButton=true;
        final Intent intent=getIntent();
        maxEdgeLength=intent.getIntExtra("maxEdgeLength",2048);
        maxWidth=intent.getIntExtra("maxWidth",0);
        maxHeight=intent.getIntExtra("maxHeight",0);
        _flag=intent.getIntExtra("flag",1 );
        // A positive flag asks for write storage and camera access, otherwise only read access.
        // Both branches share one request code, so the permission callback handles them alike.
        if (_flag > 0 ) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                fillPhotos();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE ,Manifest.permission.CAMERA},PERMISSIONS_CAMERA);
            }
        }else{
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED) {
                fillPhotos();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE },PERMISSIONS_CAMERA);
            }
        }
    }
    void fillPhotos(){
        final SelectPhoneHelper helper=SelectPhoneHelper.getHelper();
        helper.init(this,_flag);
        helper.execute(false);

        Display currentDisplay = getWindowManager().getDefaultDisplay();
        int dw = currentDisplay.getWidth();
        // Three columns: the screen width less a 10dp margin, split three ways, less 5dp per cell.
        // At 1080 pixels, if the margins convert to 30 and 15 pixels, each cell is 335.
        int perimagewidth=(dw-Convert.dip2px(this,10))/3-Convert.dip2px(this,5);
        photoAdapter=new SelectPhotoAdapter(this,perimagewidth);
        gv=(GridView)findViewById(R.id.imagelist);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is treated as the camera entry; every other position is a photo item
                // from the adapter.
                if (i==0){
                    getMyIcon();
                }else {
                    PhotoUpImageItem p = (PhotoUpImageItem) photoAdapter.getItem(i);
                    ReturnImage(p.getImagePath());
                }
            }
        });

    }

    void ReturnImage(String imgPath){
        if (maxEdgeLength>0){
            // Loads the file limited to maxEdgeLength; if that yields null the method stops and
            // nothing goes back to the caller.
            Bitmap bm=Convert.BitMapFromFilePath(this,imgPath,maxEdgeLength);
            if (bm==null)
                return ;
            //设置为图标
            final int ldotPos=imgPath.lastIndexOf('.');
            // The extension keeps its dot and is lowercased, so "/a/pic.PNG" gives ".png", PNG
            // output and the copy "/a/pic_s.png". Any extension other than png or webp is written
            // as JPEG.
            String fe=imgPath.substring(ldotPos).toLowerCase(); //带点号
            Bitmap.CompressFormat cf= Bitmap.CompressFormat.JPEG;
            if (fe.equals(".png"))
                cf= Bitmap.CompressFormat.PNG;
            else if (fe.equals(".webp"))
                cf= Bitmap.CompressFormat.WEBP;
            final String cropPath=imgPath.substring(0,ldotPos)+"_s"+fe;
            File file=new File(cropPath);
            if (file.exists())
                file.delete();
            try {
                FileOutputStream out = new FileOutputStream(file);

                        bm.compress(cf, 90, out);


                out.flush(); out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            final  Intent  intent=new Intent(this, SetIconActivity.class);
            intent.putExtra("title","我的头像");
            intent.setData(Uri.parse(cropPath));
            /* 开启Activity */
            startActivityForResult(intent,SET_CROPICON);
        }else{
            final Intent intent=new Intent();
            // With no size limits the original path is returned as intent data. Otherwise a
            // resized copy is saved, and what saveBitmap returns goes in the "sailingImage" extra
            // instead.
            if (maxWidth==0 && maxHeight==0)
                intent.setData(Uri.parse(imgPath));
            else {
                Bitmap srcBitMap = Convert.BitMapFromFile(this, imgPath, maxWidth, maxHeight);
                String imageFile=Convert.saveBitmap(this, srcBitMap, imgPath.substring(imgPath.lastIndexOf("/") + 1), true);

                srcBitMap.recycle();
                intent.putExtra("sailingImage", imageFile);
            }
            setResult(RESULT_OK,intent);
            finish();
        }

    }

    void getMyIcon(){
        /* 调用系统相机。 */
        final Intent intent =  new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        ContentValues values = new ContentValues(3);
        values.put( MediaStore.Images.Media.DISPLAY_NAME, label);
        values.put(MediaStore.Images.Media.DESCRIPTION, label );
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg" );
        // The new entry's URI becomes the camera's output target, so the photo is written there
        // rather than returned in the result intent.
        imageFilePath = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
        /* 指定调用相机拍照后照片的储存路径 */
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFilePath);

        /* 开启Activity */
        startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);


    }
    /**
     * Maps a media content URI to the file path in its DATA column; returns null when the query
     * finds no row.
     */
    public String getRealPathFromURI(Uri contentUri) {

        String [] proj={MediaStore.Images .Media.DATA };

        Cursor cursor= getContentResolver( ).query( contentUri,proj,null, null, null);

        String path = cursor.moveToFirst( ) ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media. DATA)) : null;

        cursor.close();

        return path;

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The home button closes the screen without setting a result; the item is still passed
            // on to the base class.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void SelectPhotoSuccessed(List<PhotoUpImageItem> mPhotoList) {
        photoAdapter.setImageList(mPhotoList);
        gv.setAdapter(photoAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_CAPTURE_CAMEIA: //相机设置
                if (resultCode!=RESULT_OK) { // cancelled: drop the empty media entry made for the photo
                    getContentResolver().delete(imageFilePath, null, null);
                    return;
                }
                //获取相机拍下的照片并显示
                String cameraFileName =getRealPathFromURI( imageFilePath);
                // The captured photo then follows the same route as one picked from the grid.
                ReturnImage(cameraFileName);
                break;
            case SET_CROPICON:  //设置头像后
                if (resultCode!=RESULT_OK)
                    return;
                // The icon screen's result code and intent are handed unchanged to this activity's
                // own caller.
                setResult(resultCode,data);
                finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case PERMISSIONS_CAMERA:
                // Treated as denied when no result came back, the first permission was refused, or
                // a second one exists and was refused.
                if (grantResults.length<=0 || grantResults[0]!=PackageManager.PERMISSION_GRANTED ||
                        grantResults.length>1 &&  grantResults[1]!=PackageManager.PERMISSION_GRANTED) {
                    // A single result means the read-only request, so the album message is shown;
                    // two results mean the camera request. The first button calls
                    // Tools.setApplicationRights, and the activity stays open either way.
                    DialogHelper.Confirm(this, "权限提示", (grantResults.length == 1) ? "赛林左邻右舍上传照片没有读取相册的权限无法运行，是否要去设置?" : "赛林左邻右舍上传照片没有拍照权限该功能无法运行，是否要去设置?", "去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Tools.setApplicationRights(SelectPhotoActivity.this);
                        }
                    }, "不设置", null);
                    return;
                }else {
                    fillPhotos();
                }
                break;
        }
    }

    @Override
    protected boolean OnMessage(String msg) {
        return false;
    }
}
