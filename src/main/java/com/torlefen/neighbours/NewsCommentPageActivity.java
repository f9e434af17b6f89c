/*
 * Provides the shared comment behaviour for a news page. It reads the comment permission setting,
 * wires the floating button and the reply panel, and builds a list adapter that fills each comment
 * row with name, city, text, agree and disagree counts, and nested replies. A MainService subclass
 * sends the requests and gets each result back in InvokeResult by call name. Reply, reply-list and
 * vote results are handled here, and every other name goes to the subclass's ServiceFunction.
 * onInit looks up views by id straight away, so a subclass must set its content view before
 * calling it.
 */
package com.torlefen.neighbours;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;
import com.torlefen.data.SailingImage;
import com.torlefen.neighbours.service.MainService;

import java.util.Calendar;
import java.util.HashMap;

public abstract class NewsCommentPageActivity extends JsFunctionPage {
    protected MainService ms = null;
    /**
     * The news item id, read from the "ID" intent extra in onInit (0 when the extra is absent) and
     * sent with the detail, reply-list and new-reply requests.
     */
    protected int id = 0;
    protected boolean canComment = false;

    /**
     * Receives each service result whose name InvokeResult does not handle itself, with the result
     * already turned into a string.
     */
    abstract void ServiceFunction(String name, String result);

    @Override
    protected boolean OnMessage(String s) {
        return false;
    }

    /**
     * Created in onInit; instantiateComment reads its count, so onInit must have run before the
     * comment page is built.
     */
    CommentAdapter commentAdapter = null;
    ListView commentLv = null;
    /**
     * Both listeners start as null and are passed to the list only when instantiateComment runs,
     * so a value assigned later is not picked up.
     */
    AdapterView.OnItemClickListener commentLvItemClick = null;
    AbsListView.OnScrollListener commentLvScroll = null;
    View.OnClickListener onReply = null;
    View.OnClickListener onYes = null;
    View.OnClickListener onNo = null;
    /**
     * Vote buttons waiting for their result, keyed by comment id; a second vote on the same id
     * before the result arrives replaces the stored button.
     */
    HashMap<Integer, Button> _yesReplace = new HashMap<>();
    HashMap<Integer, Button> _noReplace = new HashMap<>();
    /**
     * Time of the last vote tap, shared by both vote listeners, so an agree followed by a disagree
     * within 5 seconds is also refused; it starts at construction time, so a vote in the first 5
     * seconds is refused too.
     */
    Calendar lastTime = Calendar.getInstance();

    @Override
    protected void onInit(Bundle savedInstanceState) {
        canComment = DataTypeConv.ToBoolean(getSettingString("可以评论"));
        bHaveBackButton = true;

        FloatingActionButton fb = ((FloatingActionButton) findViewById(R.id.fab));
        // Only hidden; the click listener below is still attached.
        if(!canComment)
            fb.setVisibility(View.INVISIBLE);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "要写评论吗?", Snackbar.LENGTH_LONG)
                        .setAction("要评论", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // 0 is the value sent for a comment on the news item itself, as
                                // opposed to the comment id that onReply stores.
                                replyId = 0;
                                // Here the view is the Snackbar's action button, not the floating
                                // button.
                                view.setVisibility(View.INVISIBLE);
                                findViewById(R.id.news_detail_reply).setVisibility(View.VISIBLE);
                                findViewById(R.id.fab).setVisibility(View.INVISIBLE);
                            }
                        }).show();
            }
        });


        ((Button) findViewById(R.id.reply_yes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                findViewById(R.id.fab).setVisibility(View.VISIBLE);
                findViewById(R.id.news_detail_reply).setVisibility(View.INVISIBLE);
                // The text field is not cleared, so it still holds this text the next time the
                // panel opens; the result returns as "NewsReply" in InvokeResult.
                ms.NewsReply(id, replyId, ((EditText) findViewById(R.id.reply_content1)).getText().toString());
            }
        });
        ((Button) findViewById(R.id.reply_no)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                findViewById(R.id.fab).setVisibility(View.VISIBLE);
                findViewById(R.id.news_detail_reply).setVisibility(View.INVISIBLE);
            }
        });

        onReply = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the comment id that FillComment put on the row's reply button.
                replyId = (Integer) view.getTag();
                findViewById(R.id.news_detail_reply).setVisibility(View.VISIBLE);
                findViewById(R.id.fab).setVisibility(View.INVISIBLE);
            }
        };
        onYes = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar newTime = Calendar.getInstance();
                // Example: taps at 10.0 s and 13.0 s differ by 3000 ms, under 5000, so the second
                // tap only shows the toast; lastTime still moves to 13.0 s, so the next vote is
                // accepted from 18.0 s on.
                if (newTime.getTimeInMillis() - lastTime.getTimeInMillis() < 5000) {
                    Toast.makeText(NewsCommentPageActivity.this, "推的太快了!", Toast.LENGTH_SHORT).show();
                } else {
                    int id = (int) view.getTag();
                    // Kept so InvokeResult can write the new count onto this exact button.
                    _yesReplace.put(id, (Button) view);
                    ms.NewsReplyAgree(id);
                }
                lastTime = newTime;
            }
        };
        onNo = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar newTime = Calendar.getInstance();
                if (newTime.getTimeInMillis() - lastTime.getTimeInMillis() < 5000)
                    Toast.makeText(NewsCommentPageActivity.this, "推的太快了!", Toast.LENGTH_SHORT).show();
                else {
                    int id = (int) view.getTag();
                    _noReplace.put(id, (Button) view);
                    ms.NewsReplyNotAgree(id);
                }
                lastTime = newTime;
            }
        };

        commentAdapter=new CommentAdapter(this) {
            @Override
            public void FillComment(View view, int position, Object obj) {
                SJson js = (SJson) obj;
                String imgpath = SJson.JsonString(js, "头像");
                // Only paths longer than 32 characters are parsed as image details; shorter ones
                // request no icon.
                if (imgpath.length() > 32) {
                    SailingImage image = SailingImage.ImageDetail(imgpath);
                    View img = view.findViewById(R.id.news_icon);
                    // Width and height are read now, and a view that has not been laid out yet
                    // reports 0 for both.
                    AddRefushImage(img, image.md5, 0, img.getWidth(), img.getHeight());
                }
                ((TextView) view.findViewById(R.id.reply_name)).setText(SJson.JsonString(js, "昵称"));
                ((TextView) view.findViewById(R.id.reply_city)).setText(SJson.JsonString(js, "城市"));
                ((TextView) view.findViewById(R.id.reply_content)).setText(SJson.JsonString(js, "内容"));

                // The same id is tagged onto all three buttons, so each listener knows which
                // comment was tapped.
                int id = DataTypeConv.ToInt(SJson.JsonString(js, "ID"));
                Button btn = (Button)view.findViewById(R.id.reply);
                btn.setTag(id);
                btn.setOnClickListener(onReply);
                btn = (Button) view.findViewById(R.id.reply_yes);
                btn.setText(SJson.JsonString(js, "同意数"));
                btn.setTag(id);
                btn.setOnClickListener(onYes);
                btn = (Button) view.findViewById(R.id.reply_no);
                btn.setText(SJson.JsonString(js, "反对数"));
                btn.setTag(id);
                btn.setOnClickListener(onNo);

                // "position" is the row's layout type. Only type 2 (comment_item2, a comment with
                // replies) holds reply_parent, and a recycled view keeps its type.
                if (position == 2) {
                    SJson l1 = js.NameAt("回复内容");
                    if(l1!=null){
                        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout parent = (LinearLayout) view.findViewById(R.id.reply_parent);
                        // Cleared first so that a recycled row does not keep the previous
                        // comment's replies.
                        parent.removeAllViews();
                        for (int i = 0, i1 = l1.ArrayLength(); i < i1; i++) {
                            SJson item = l1.get(i);
                            View replyItem = inf.inflate(R.layout.comment_item_p, null, false);
                            ((TextView) replyItem.findViewById(R.id.reply_name)).setText(SJson.JsonString(item, "昵称"));
                            ((TextView) replyItem.findViewById(R.id.reply_city)).setText(SJson.JsonString(item, "城市"));
                            ((TextView) replyItem.findViewById(R.id.reply_floor)).setText(Integer.toString(i+1)+"楼");
                            ((TextView) replyItem.findViewById(R.id.reply_content)).setText(SJson.JsonString(item, "内容"));
                            parent.addView(replyItem);
                        }
                    }
                }
            }

        };

        ms = new MainService(deviceUniqueId, getSettingString("手机号")) {
            @Override
            protected void InvokeResult(String name, Object result) {
                String str = result.toString();
                if (name.equals("NewsReply")) {
                    if (str.equals("成功")) {
                        Snackbar.make(getWindow().getDecorView(), "成功的发表了评论，可以左划到最后查看!", Snackbar.LENGTH_LONG).show();
                        // After a successful reply the list is requested again so the new comment
                        // appears.
                        ms.NewsReplyList(id);
                    }
                } else if (name.equals("NewsReplyList")) {
                    SJson js = new SJson();
                    if (js.Parse(str)) {
                        commentAdapter.setJson(js);
                        // The list may not exist yet; instantiateComment attaches the adapter
                        // later if data is already there.
                        if(commentLv!=null)
                            commentLv.setAdapter(commentAdapter);
                    }
                } else if (name.equals("NewsReplyAgree")) {
                    // The result is "id,count", e.g. "17,5" writes "5" onto the agree button
                    // stored under comment 17.
                    String[] strs = str.split(",");
                    int id = DataTypeConv.ToInt(strs[0]);
                    Button btn = _yesReplace.get(id);
                    if (btn != null)
                        btn.setText(strs[1]);
                    // The entry is removed whether or not a button was found.
                    _yesReplace.remove(id);
                    Toast.makeText(NewsCommentPageActivity.this, "赞同成功!", Toast.LENGTH_SHORT).show();
                } else if (name.equals("NewsReplyNotAgree")) {
                    String[] strs = str.split(",");
                    int id = DataTypeConv.ToInt(strs[0]);
                    Button btn = _noReplace.get(id);
                    if (btn != null)
                        btn.setText(strs[1]);
                    _noReplace.remove(id);
                    Toast.makeText(NewsCommentPageActivity.this, "反对成功!", Toast.LENGTH_SHORT).show();
                } else {
                    ServiceFunction(name, str);
                }
            }
        };
        // The password is set before the first requests below are sent.
        ms.password = getSettingString("DES密码");
        id = getIntent().getIntExtra("ID", 0);
        ms.NewsDetail(id);
        ms.NewsReplyList(id);
    }

    /**
     * Set to 0 by the floating button's action or to a comment id by onReply, and read when the
     * reply is sent.
     */
    int replyId = 0;

    protected Object instantiateComment(ViewGroup container) {
        View lv = LayoutInflater.from(getApplicationContext()).inflate(R.layout.newsdetail_coment, null, false);
        commentLv = (ListView) lv.findViewById(R.id.comment_lv);
        container.addView(lv);
        // Attached only if the reply list has already arrived; otherwise the NewsReplyList result
        // attaches it through commentLv.
        if(commentAdapter.getCount()>0)
            commentLv.setAdapter(commentAdapter);
        commentLv.setOnItemClickListener(commentLvItemClick);
        commentLv.setOnScrollListener(commentLvScroll);
        // The returned view is the pager's key object for this page.
        return lv;
    }
}
