/*
 * Shows a picture-gallery news item as swipeable pages with a comment page at the end.
 * ServiceFunction parses the "NewsDetail" reply, adds each entry's "图片" to the PictureNewsAdapter
 * and only then attaches the adapter to the pager. The parsed json is kept in a field so the page
 * listener can show the caption and the "n/total" counter for whichever page is selected. On the
 * final comment page the caption bar is hidden.
 */
package com.torlefen.neighbours;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlefen.data.SJson;
import com.torlefen.data.SailingImage;

//显示图集新闻的界面
public class PictureNewsActivity extends NewsCommentPageActivity {

    PictureNewsAdapter newsAdp = null;
    SJson json = null;
    ViewPager picPager = null;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_picture_news);
        super.onInit(savedInstanceState);
        // Image pages all use one layout and show their bitmap in an ImageView; the trailing page
        // comes from instantiateComment.
        newsAdp = new PictureNewsAdapter(this, svrAddress) {
            @Override
            protected void showImage(SetImage info) {
                ImageView iv = (ImageView)info.view;
                iv.setImageBitmap(info.bmp);
            }

            @Override
            protected Object inflatComment(ViewGroup parent) {
                return instantiateComment(parent);
            }


            @Override
            protected int getInflateID(int position, SailingImage img) {
                return R.layout.picturenews_image;
            }

        };
        picPager = (ViewPager)findViewById(R.id.picturepager);
        picPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The adapter has one page more than it has images, so the last index is the
                // comment page; with 3 images, page 3 hides the caption bar.
                if (i==newsAdp.getCount()-1)
                    findViewById(R.id.contentbar).setVisibility(View.INVISIBLE);
                else {
                    findViewById(R.id.contentbar).setVisibility(View.VISIBLE);
                    // json is assigned before the adapter is attached, so it exists whenever a
                    // page can be selected.
                    SJson description = json.NameAt("内容");
                    if (description!=null)
                    {
                        // Entry i supplies the caption for page i; an index past the array keeps
                        // the old caption.
                        if (i<description.ArrayLength()) {
                            SJson text = description.get(i).NameAt("内容");
                            if (text != null)
                                setText((TextView)findViewById(R.id.content), text.toString());
                        }
                    }
                    ((TextView)findViewById(R.id.pageno)).setText(Integer.toString(i+1)+"/"+Integer.toString(description.ArrayLength()));
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        ImageButton goBack = (ImageButton)findViewById(R.id.back);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    void ServiceFunction(String function, String result) {
        if (function.equals("NewsDetail"))
        {
            // A new SJson replaces any earlier one, and a reply that fails to parse leaves the
            // pager without an adapter.
            json = new SJson();
            if (json.Parse(result))
            {
                SJson items = json.NameAt("内容");
                for(int i=0; i<items.ArrayLength(); i++)
                {
                    SJson item = items.get(i);
                    SJson image = item.NameAt("图片");
                    if (image!=null) {
                        newsAdp.AddUrlImage(image.toString());
                        // The first page's caption is set here from the entry that gave the first
                        // image, since the page listener has not been called yet.
                        if (newsAdp.getCount()==1)
                        {
                            SJson description = item.NameAt("内容");
                            if (description!=null)
                                setText((TextView)findViewById(R.id.content), description.toString());
                        }
                    }
                }
                ((TextView)findViewById(R.id.pageno)).setText("1/"+Integer.toString(items.ArrayLength()));
                // The adapter is attached after every image is added, so its count is complete
                // when the pager first asks for it.
                picPager.setAdapter(newsAdp);
            }
        }
    }
}
