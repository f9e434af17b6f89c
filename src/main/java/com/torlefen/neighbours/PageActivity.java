/*
 * Base activity that renders server JSON notices as HTML pages, turns bracket markup into styled
 * text, downloads images in background threads and fills a swiping banner pager. The download
 * threads in AddRefushImage and setAdPage store their results in _ViewImages or _AdPages and then
 * post "ShowImage" or "ShowADPage" through SendMessage. InvokeResult picks these names up and
 * applies layout, adapters and backgrounds to the views. svrAddress is the shared prefix for every
 * download URL, and getServerUrl refreshes it together with httpUrl.
 */
package com.torlefen.neighbours;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlefen.base.Convert;
import com.torlefen.control.ImageAdapter;
import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;
import com.torlefen.data.SJsonArray;
import com.torlefen.data.SJsonDictionary;
import com.torlefen.data.SNewJson;
import com.torlefen.data.SailingImage;
import com.torlefen.neighbours.service.MainService;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class PageActivity extends BasePageActivity{
    /**
     * Starts from MainService.MainServeUrl and is rebuilt each time getServerUrl runs.
     */
    protected String httpUrl = MainService.MainServeUrl+"neighbours.axd";
    /**
     * Download URLs in JsonToHtml, AddRefushImage and setAdPage start with this value, so work
     * started before getServerUrl is called uses the initial MainServeUrl.
     */
    protected String svrAddress = MainService.MainServeUrl;

    @Override
    protected String getServerUrl(){
        // Caches the superclass address so that image URLs built later point at the same server as
        // httpUrl.
        svrAddress = super.getServerUrl();
        return httpUrl = svrAddress+"neighbours.axd";
    }
    @Override
    protected boolean InvokeResult(String actionName, Object Obj)
    {
        // The superclass handles names first; only names it leaves go to the three branches here,
        // and any other name returns false.
        if(super.InvokeResult(actionName,Obj)) return true;
        if(actionName.equals("ShowImage")) {
            ShowImage(this);
        }else if(actionName.equals("ShowADPage")){
            // Obj carries the pager's view id, as sent by setAdPage.
            ViewPager vp = (ViewPager)findViewById((Integer)Obj);
            if(vp!=null){
                ViewGroup.LayoutParams vl = vp.getLayoutParams();
                // The pager spans the full display width, and its height starts at 0 and grows to
                // the tallest banner once each is scaled to that width.
                vl.width = getWindowManager().getDefaultDisplay().getWidth();
                vl.height =0;
                ImageAdapter ia = new ImageAdapter(this);
                for(int i=0;i<_AdPages.size();i++){
                    ADPage page = _AdPages.get(i);
                    int swidth = page.draw.getMinimumWidth();
                    // Drawables with zero minimum width are skipped, which avoids a division by
                    // zero and keeps them out of the adapter; e.g. a 640x200 banner on a 1080-wide
                    // display needs 1080*200/640 = 337 px.
                    if(swidth!=0){
                        int sheight = vl.width*page.draw.getMinimumHeight()/swidth;
                        if(sheight>vl.height) vl.height = sheight;
                        ia.AddImage(page.draw,page.href);
                    }
                }
                // When no page qualifies, the pager keeps its previous layout and adapter.
                if(ia.getCount()>0) {
                    vp.setLayoutParams(vl);
                    vp.setAdapter(ia);
                }
            }
        }else if(actionName.equals("turnPage")){
            // Advances one page and wraps round; with 4 pages, item 3 gives next = 4 = count, so
            // it goes back to 0. Nothing happens while no adapter is set.
            ViewPager vp = (ViewPager)findViewById((Integer)Obj);
            if(vp!=null&&vp.getAdapter()!=null) {
                int count = vp.getAdapter().getCount();
                int next = vp.getCurrentItem()+1;
                if(next==count) next =0;
                vp.setCurrentItem(next,true);
            }
        }else{
            return false;
        }
        return true;
    }

    protected String FormatDate(Calendar dt){
        // Removes a " 00:00" time part, so a value at midnight shows without its time, including
        // after a relative-day label.
        return FormatDate(dt,"yyyy/MM/dd HH:mm").replace(" 00:00","");
    }
    protected String FormatDate(Calendar dt,String format){
        // The day difference between dt and now is cast to int; a difference of 0, 1, 2, -1 or -2
        // replaces the caller's format with a relative-day label followed by the time, and any
        // other difference keeps the given format.
        switch ((int)DataTypeConv.DateDiff(DataTypeConv.DatePart.Day,dt,Calendar.getInstance()))
        {
            case 0: format = "今日 HH:mm"; break;
            case 1: format = "昨天 HH:mm"; break;
            case 2: format = "前天 HH:mm"; break;
            case -1: format = "明日 HH:mm"; break;
            case -2: format = "后日 HH:mm"; break;
        }
        return DataTypeConv.ToString(dt,format);
    }
    public void setText(TextView tv,String text){
        // Spaces become &nbsp; first so that the "<br />" added last keeps its own space; [h3] is
        // dropped and leaves plain text.
        tv.setText(Html.fromHtml(text.replace(" ","&nbsp;")
                .replace("[h1]","<big><big>").replace("[/h1]","</big></big>")
                .replace("[h2]","<big>").replace("[/h2]","</big>")
                .replace("[h3]","").replace("[/h3]","")
                .replace("[h4]","<small>").replace("[/h4]","</small>")
                .replace("[p]","<p>").replace("[/p]","</p>")
                .replace("[i]","<i>").replace("[/i]","</i>").replace("[b]","<b>").replace("[/b]","</b>")
                .replace("[center]","<center>").replace("[/center]","</center>")
                .replace("[u]","<u>").replace("[/u]","</u>").replace("\n","<br />"))
        );
    }
    /**
     * Builds a complete HTML page from an SJson notice and returns null only for null input. A
     * JSON with no array elements is treated as a notice object: it gets a header and then its
     * "内容" array is rendered. A JSON that is already an array is rendered item by item with no
     * header.
     */
    protected String JsonToHtml(SJson json){
        if(json!=null){
            StringBuilder sb = new StringBuilder("<html xmlns=\"http://www.w3.org/1999/xhtml\" ><head><title>通知</title>\n"+
                    "<style type=\"text/css\">\n"+
                    "body{padding:2mm;}p{margin-top:0px;margin-bottom:2mm;color:black;line-height:1.5em;text-indent:2em;}\n"+
                    ".sub1{display:inline-block;width:80%;}\n.sub2{display:inline-block;width:20%;text-align:right;font-color:red}\n"+
                    ".mt{font-size:5mm;font-weight:bold;text-align:left;text-indent:0;}\n.mtnote{font-size:3.5mm;text-align:left;color:gray;text-indent:0;}\n"+
                    ".mpnote{text-align:left;color:black;text-indent:0;}\n"+
                    "div{font-family:微软雅黑;font-size:12px;cursor:pointer;line-height:18px;letter-spacing:1px;word-break:break-all;}\n"+
                    ".h1{font-size:5.5mm;}\n.h2{font-size:4.5mm;}\n.h3{font-size:3.5mm;}\n.h4{font-size:2.5mm;}\n"+
                    "</style>\n"+"</head>\n<body>");
            if(json.ArrayLength()==0) {
                // Title and publisher are HTML-encoded; the status span shows the read label only
                // when "通知状态" equals "2".
                sb.append(String.format("<p class=\"mt\">%s</p><p class=\"mtnote\"><span class=\"sub1\">%s&nbsp&nbsp%s</span><span class=\"sub2\" id=\"status\">%s</span></p><hr />",
                        TextUtils.htmlEncode(DataTypeConv.ToString(json.NameAt("标题"))),
                        FormatDate(DataTypeConv.ToDateTime(json.NameAt("发布日期").toString())),
                        TextUtils.htmlEncode(DataTypeConv.ToString(json.NameAt("发布人"))),
                        SJson.JsonString(json,"通知状态").equals("2")?"已阅":""));
                json = json.NameAt("内容");
            }
            // When the notice has no "内容", NameAt may leave json null, and only the header is
            // emitted.
            if(json!=null) {
                for (int i = 0; i < json.ArrayLength(); i++) {
                    SJson itm = json.get(i);
                    String img = SJson.JsonString(itm, "图片");
                    String cnt = SJson.JsonString(itm, "内容");
                    String align = SJson.JsonString(itm, "对齐方式");
                    // The image field is comma-separated, and only its third part (index 2) is
                    // used as the md5 in the download URL; a value with fewer than three parts
                    // renders the item as a text paragraph.
                    String[] imgs = img.toString().split(",");
                    String style = "";
                    // An empty alignment or "左" keeps the default left alignment; "中" maps to
                    // center, and any other non-empty value maps to right.
                    if (align.length() > 0&&!align.equals("左"))
                        style = String.format(" style=\"text-align:%s;\" ",align.equals("中")?"center":"right");
                    if (imgs.length > 2) {
                        // Content is HTML-encoded before Decode, so raw tags in the text stay
                        // literal while bracket tags still become markup; reversing the order
                        // would escape the inserted tags. "%%" yields a literal "%", and the
                        // inline onclick passes the image src to a page-side
                        // SailingMobile.viewFullImage function.
                        sb.append(String.format("<img src=\"%sSailingDownload.axd?md5=%s\" style=\"width:100%%\" onclick='window.SailingMobile.viewFullImage(this.src);' /><p class=\"mtnote\"%s>%s</p>",
                                svrAddress, TextUtils.htmlEncode(imgs[2]), style,Decode(TextUtils.htmlEncode(cnt.toString()))));
                    } else {
                        sb.append(String.format("<p class=\"mpnote\"%s>%s</p>", style,Decode(TextUtils.htmlEncode(cnt.toString()))));
                    }
                }
            }
            return sb.append("</body></html>").toString();
        }
        return null;
    }
    /**
     * Same page for the SNewJson model: a dictionary gives a header plus its "内容" array, an array
     * gives items only, and any other type returns null.
     */
    protected String JsonToHtml(SNewJson json) {
        if(json==null) return null;
        SJsonDictionary sj = null;
        SJsonArray sa = null;
        if(json instanceof SJsonDictionary){
            sj = (SJsonDictionary)json;
        }else if(json instanceof SJsonArray){
            sa = (SJsonArray)json;
        }else return null;
        StringBuilder sb = new StringBuilder("<html xmlns=\"http://www.w3.org/1999/xhtml\" ><head><title>通知</title>\n"+
                "<style type=\"text/css\">\n"+
                "body{padding:2mm;}p{margin-top:0px;margin-bottom:2mm;color:black;line-height:1.5em;text-indent:2em;}\n"+
                ".sub1{display:inline-block;width:80%;}\n.sub2{display:inline-block;width:20%;text-align:right;color:red}\n"+
                ".mt{font-size:5mm;font-weight:bold;text-align:left;text-indent:0;}\n.mtnote{font-size:3.5mm;text-align:left;color:gray;text-indent:0;}\n"+
                ".mpnote{text-align:left;color:black;text-indent:0;}\n"+
                "div{font-family:微软雅黑;font-size:12px;cursor:pointer;line-height:18px;letter-spacing:1px;word-break:break-all;}\n"+
                ".h1{font-size:5.5mm;}\n.h2{font-size:4.5mm;}\n.h3{font-size:3.5mm;}\n.h4{font-size:2.5mm;}\n"+
                "</style>\n"+"</head>\n<body>");
        if(sj!=null) {
            sb.append(String.format("<p class=\"mt\">%s</p><p class=\"mtnote\"><span class=\"sub1\">%s&nbsp&nbsp%s</span><span class=\"sub2\" id=\"status\">%s</span></p><hr />",
                    TextUtils.htmlEncode(sj.getValue("标题", "")),
                    FormatDate(DataTypeConv.ToDateTime(sj.getValue("发布日期", ""))),
                    TextUtils.htmlEncode(sj.getValue("发布人", "")),
                    sj.getValue("通知状态","").equals("2")?"已阅":""));
            // When the cast yields null, the loop below is skipped and only the header is emitted.
            sa = SJsonArray.cast(sj.getAt("内容"));
        }
        if(sa!=null) {
            for (int i = 0; i < sa.count(); i++) {
                SJsonDictionary itm = SJsonDictionary.cast(sa.getAt(i));
                // Array elements that are not dictionaries are skipped.
                if(itm==null) continue;
                String img = itm.getValue("图片","");
                String cnt = itm.getValue("内容","");
                String align = itm.getValue("对齐方式","");
                String[] imgs = img.toString().split(",");
                String style = "";
                if (align.length() > 0&&!align.equals("左"))
                    style = String.format(" style=\"text-align:%s;\" ",align.equals("中")?"center":"right");
                if (imgs.length > 2) {
                    sb.append(String.format("<img src=\"%sSailingDownload.axd?md5=%s\" style=\"width:100%%\" onclick='window.SailingMobile.viewFullImage(this.src);' /><p class=\"mtnote\"%s>%s</p>",
                            svrAddress, TextUtils.htmlEncode(imgs[2]), style,Decode(TextUtils.htmlEncode(cnt.toString()))));
                } else {
                    sb.append(String.format("<p class=\"mpnote\"%s>%s</p>", style,Decode(TextUtils.htmlEncode(cnt.toString()))));
                }
            }
        }
        return sb.append("</body></html>").toString();
    }
    /**
     * Turns newlines into line breaks and bracket tags into bold, underline and spans whose h1 to
     * h4 classes are defined in the page style; both JsonToHtml overloads call it on
     * already-encoded content.
     */
    String Decode(String ct){
        // Spaces must be replaced before the tag markers, because the "<br />" and "<span
        // class=...>" inserted later contain spaces that would otherwise turn into &nbsp; and
        // break the tags.
        return ct.replace(" ", "&nbsp;").replace("\n", "<br />").
                replace("[b]","<b>").replace("[/b]","</b>").replace("[u]","<u>").replace("[/u]","</u>")
                .replace("[h1]","<span class=\"h1\">").replace("[h2]","<span class=\"h2\">")
                .replace("[h3]","<span class=\"h3\">").replace("[h4]","<span class=\"h4\">")
                .replace("[/h1]","</span>").replace("[/h2]","</span>")
                .replace("[/h3]","</span>").replace("[/h4]","</span>");
    }

    /**
     * A bitmap waiting to be applied to a view: fit 1 sizes the view by width, any other positive
     * fit sizes it by height, and 0 leaves the layout alone; width and height are the targets
     * computed in AddRefushImage.
     */
    protected class SetImage{
        public View view;
        public Bitmap bmp;
        public int fit;
        public int width;
        public int height;
        public SetImage(View view,Bitmap bmp,int fit,int width,int height){
            this.view = view;
            this.bmp = bmp;
            this.fit = fit;
            this.width = width;
            this.height = height;
        }
    }
    /**
     * One banner page: the drawable to show and the link that goes with it into ImageAdapter.
     */
    protected class ADPage{
        public Drawable draw;
        public String href;
        public ADPage(Drawable draw,String href){
            this.draw = draw;
            this.href = href;
        }
    }
    /**
     * Download threads fill this queue and ShowImage drains it, with both sides synchronized on
     * the list itself.
     */
    protected ArrayList<SetImage> _ViewImages = new ArrayList<SetImage>();
    /**
     * setAdPage clears and refills this list, and the ShowADPage branch of InvokeResult reads it.
     */
    protected ArrayList<ADPage> _AdPages = new ArrayList<ADPage>();
    public void AddRefushImage(final View view, final String md5,final int fit,final int fwidth,final int fheight){
        ViewGroup.LayoutParams layout = view.getLayoutParams();
        // A negative width takes the layout width. For the height, a negative value takes the
        // layout height, and zero with positive widths scales the layout height to keep the view's
        // aspect; e.g. a layout of 200x100 with fwidth 400 gives 100*400/200 = 200.
        final int fwidth2 = fwidth<0?layout.width:fwidth;
        final int fheight2 = fheight<0?layout.height:fheight<=0&&fwidth2>0&&layout.width>0?layout.height*fwidth2/layout.width:fheight;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                try {
                    // Download errors are swallowed and leave bmp null, so nothing is queued.
                    bmp = Convert.BitMapFromWeb(PageActivity.this,
                            svrAddress+"sailingdownload.axd?md5=" + md5,md5,fwidth2,fheight2);
                }catch (Exception x){
                }
                if(bmp!=null) synchronized (_ViewImages) {
                    int i=0;
                    // Any entry already queued for the same view gets the new bitmap.
                    for(;i<_ViewImages.size();i++){
                        SetImage tv = _ViewImages.get(i);
                        if(tv!=null&&tv.view==view) tv.bmp = bmp;
                    }
                    if(i==_ViewImages.size()){
                        SetImage tv = new SetImage(view, bmp, fit,fwidth2,fheight2);
                        // A positive target height forces fit to 0, so ShowImage keeps the layout
                        // that was set up rather than resizing the view.
                        if(fheight2>0) tv.fit =0;
                        _ViewImages.add(tv);
                        SendMessage("ShowImage",1);
                    }
                }
            }
        }).start();
    }
    /**
     * Drains the queue in order while holding the lock, and hides any view whose bitmap is null.
     * When fit is positive and the view has been laid out, the layout keeps the bitmap's aspect;
     * e.g. fit 1 with target width 300 and a 600x400 bitmap gives height 300*400/600 = 200.
     * Otherwise the height is fixed and the width is scaled. The bitmap then becomes the view's
     * background.
     */
    public void ShowImage(Context context){
        synchronized (_ViewImages){
            for(;_ViewImages.size()>0;){
                SetImage tv = _ViewImages.remove(0);
                if(tv==null) continue;
                if (tv.bmp == null) {
                    tv.view.setVisibility(View.INVISIBLE);
                }else {
                    if (tv.fit > 0&&tv.view.getWidth()>0) {
                        int width = tv.bmp.getWidth();
                        int height = tv.bmp.getHeight();
                        ViewGroup.LayoutParams vl = tv.view.getLayoutParams();
                        if (tv.fit == 1) {
                            vl.width = tv.width > 0 ? tv.width : tv.view.getWidth();
                            vl.height = vl.width * height / width;
                        } else {
                            vl.height = tv.height > 0 ? tv.height : tv.view.getHeight();
                            vl.width = vl.height * width / height;
                        }
                        tv.view.setLayoutParams(vl);
                    }
                    tv.view.setBackground(new BitmapDrawable(context.getResources(), tv.bmp));
                }
            }
        }
    }
    /**
     * With an empty ad list or a missing view, the view is removed from its parent, which is cast
     * to LinearLayout, and the method returns. Otherwise a background thread builds the pages and
     * posts "ShowADPage" with the id.
     */
    protected void setAdPage(final int id, final SJson adJson) {
        _AdPages.clear();
        View view = findViewById(id);
        if(adJson.ArrayLength()==0||view==null){
            if(view!=null)
                ((LinearLayout)view.getParent()).removeView(view);
            return;
        }
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int[] ads = new int[]{R.mipmap.banner01, R.mipmap.banner02, R.mipmap.banner03, R.mipmap.banner04};
                    Resources r = getResources();
                    Drawable draw;
                    // A one-character image value indexes the four built-in banners; longer values
                    // are parsed by SailingImage and downloaded at natural size (0, 0), and
                    // entries whose download returns null are skipped.
                    for (int index = 0; index < adJson.ArrayLength(); index++) {
                        SJson sj = adJson.get(index);
                        String img = sj.getValue("图像");
                        String href = sj.getValue("链接");
                        if (href == null) href = "";
                        if (img.length() == 1) {
                            // a single character selects one of the built-in banners
                            draw = r.getDrawable(ads[DataTypeConv.ToInt(img)]);
                        } else {
                            SailingImage si = new SailingImage(img);
                            Bitmap bmp = Convert.BitMapFromWeb(PageActivity.this,
                                    svrAddress + "sailingdownload.axd?md5="
                                            + si.md5 + "&ext=" + si.ext(), si.md5, 0, 0);
                            if (bmp == null) continue;
                            draw = new BitmapDrawable(r, bmp);
                        }
                        // "ShowADPage" is posted even when no page was added, and the handler then
                        // leaves the pager unchanged.
                        if(draw!=null)
                            _AdPages.add(new ADPage(draw, href));
                    }
                    SendMessage("ShowADPage",id);
                }
            }).start();
        }catch (Exception x){
        }
    }
}
