/*
 * Shows a dialog with two buttons that share one web page to WeChat, either to a chat or to the
 * timeline. The constructor stores the page link, title, description, thumbnail and type, inflates
 * the layout and wires each button to shareToWX with its scene. shareToWX builds the message,
 * sends it through the SDK and hides the dialog. The thumbnail bitmap is recycled after a share
 * attempt or on cancel.
 */
package com.torlefen.base;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.torlefen.sailinglibrary.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class ShareDialog extends AlertDialog implements DialogInterface.OnClickListener
{
    String _appID;

    Bitmap _thumb;
    String _webpageUrl;
    String _title;
    String _description;
    String _type;

    /**
     * Passes true as cancelable and no cancel listener; the caller hands over the thumb bitmap,
     * which this dialog recycles.
     */
    protected ShareDialog(Context context, String appID, String webpageUrl, String title, String description, Bitmap thumb, String type)
    {
        super(context, true, null);
        _appID = appID;
        _thumb = thumb;
        _webpageUrl = webpageUrl;
        _title = title;
        _description = description;
        _type = type;

        View view = LayoutInflater.from(getContext()).inflate(R.layout.wxshare, null);
        setView(view);

        // Cancel only recycles the thumbnail through onClick; the dialog then closes as alert
        // buttons normally do.
        setButton(BUTTON_NEGATIVE, "取消", this);

        ImageButton tmp = (ImageButton)view.findViewById(R.id.toscene);
        tmp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                shareToWX(SendMessageToWX.Req.WXSceneSession);
            }
        });
        tmp = (ImageButton)view.findViewById(R.id.totimeline);
        tmp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                shareToWX(SendMessageToWX.Req.WXSceneTimeline);

            }
        });
    }

    void shareToWX(int scene) {
        try {
            IWXAPI api = WXAPIFactory.createWXAPI(getContext(), _appID);

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = _webpageUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = _title;
            msg.description = _description;
            if (_thumb != null) {
                // The thumbnail is scaled to a fixed 150 by 150 copy before encoding, which keeps
                // the message thumbnail data small.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(_thumb, 150, 150, true);
                msg.thumbData = Tools.bmpToByteArray(thumbBmp, true);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Tools.buildTransaction(_type);
            req.message = msg;
            req.scene = scene;
            api.sendReq(req);
        } catch (Exception e) {
            Log.e("ShareDialog", e.getMessage());
        }
        // This runs even when sending failed, so the thumb bitmap is unusable after any share
        // attempt.
        if (_thumb != null) {
            _thumb.recycle();
        }
        hide();
    }

    public void onClick(DialogInterface dialog, int which) {
        if (_thumb != null) {
            _thumb.recycle();
        }
    }

}
