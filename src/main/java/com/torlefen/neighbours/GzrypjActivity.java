/*
 * Shows the current project's evaluation stages as an accordion: a label button per stage with a
 * collapsible list of handlers to score beneath it. onInit asks ProjectService for the judge list,
 * and its JudgeList reply builds one label and ListView per stage through AddParse. InitViewList
 * computes the height left after all labels, and SetCurrentItem gives it to one open list while
 * collapsing the previous one. SubmitJudge replies are shown as a toast.
 */
package com.torlefen.neighbours;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torlefen.base.Convert;
import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;
import com.torlefen.neighbours.service.ProjectService;

import java.util.ArrayList;

public class GzrypjActivity extends PageActivity {
    ProjectService ps;
    /**
     * height is the space for the single open list; currentParse is the index of the open list in
     * views, -1 while none is open.
     */
    int height = 0, currentParse = -1;
    ArrayList<ListView> views = new ArrayList<ListView>();

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_gzrypj);
        bHaveBackButton = true;
        ps = new ProjectService(deviceUniqueId, getMobile(), getServerUrl(), getPassword()) {
            @Override
            protected void InvokeResult(String key, Object value) {
                if (key.equals("JudgeList")) {
                    SJson list = new SJson();
                    list.Parse(value.toString());
                    // Only an empty error message counts as success; each element of the 评价 array
                    // becomes one stage, all sharing the 经办人 handler list.
                    if (list.getErrorMessage().length() == 0) {
                        SJson parses = list.NameAt("评价"), handlers = list.NameAt("经办人");
                        for (int i = 0; i < parses.ArrayLength(); i++)
                            GzrypjActivity.this.AddParse(handlers, parses.get(i));
                    }
                } else if (key.equals("SubmitJudge")) {
                    GzrypjActivity.this.toast(value.toString());
                }
            }
        };
        ps.JudgeList(getSettingInt("当前项目ID"));
    }

    void AddParse(SJson handlers, SJson stage) {
        if (stage == null) return;
        LinearLayout root = findViewById(R.id.list);
        Button label = new Button(this);
        LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Convert.dip2px(this, 45));
        label.setLayoutParams(labelParam);
        label.setBackgroundResource(R.drawable.mp_label);
        label.setTextSize(14);
        // The id equals the index the new ListView gets in views, which is how a label click finds
        // its list.
        label.setId(views.size());
        label.setText(stage.NameAt("评价阶段").toString());
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetCurrentItem(view.getId());
            }
        });
        root.addView(label);
        ListView view = new ListView(this);
        // New lists start at height 0 so they stay collapsed until selected.
        LinearLayout.LayoutParams listParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        view.setLayoutParams(listParam);
        root.addView(view);
        views.add(view);
        // Called per stage so the height is recomputed as labels accumulate and the newest stage
        // opens.
        InitViewList();
        int parseID = DataTypeConv.ToInt(stage.NameAt("评价阶段ID").toString());
        JudgeAdapter adapter = new JudgeAdapter(handlers, parseID) {
            @Override
            void submitJudge(int itemID, int handlerID, int score, String memo) {
                // A score of 0 is sent as 5.
                if (score == 0) score = 5;
                GzrypjActivity.this.ps.SubmitJudge(itemID, handlerID, score, memo);
            }
        };
        adapter.set(this, stage.NameAt("评价经办人"));
        view.setAdapter(adapter);
        Drawable d = getResources().getDrawable(R.drawable.divide_gzrypj);
        view.setDivider(d);
        view.setDividerHeight(30);
        view.setSelection(0);
    }

    void SetCurrentItem(int nID) {
        // Selecting the open stage again does nothing, so its own label cannot collapse it.
        if (nID == currentParse) return;
        if (currentParse >= 0) {
            ListView view = views.get(currentParse);
            LinearLayout.LayoutParams listParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            view.setLayoutParams(listParam);
            view.setVisibility(View.INVISIBLE);
        }
        ListView view = views.get(nID);
        LinearLayout.LayoutParams listParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(listParam);
        view.setVisibility(View.VISIBLE);
        currentParse = nID;
    }

    void InitViewList() {
        int nCount = views.size();
        if (nCount == 0) return;
        LinearLayout root = findViewById(R.id.list);
        height = root.getHeight();
        // Before layout the root height is 0 and nothing opens; onWindowFocusChanged calls this
        // again. Example: a root 1000 px tall with 3 stages at 45 dp = 135 px each leaves 1000 −
        // 405 = 595 px for the open list.
        if (height == 0) return;
        height -= (Convert.dip2px(this, 45) * nCount);
        SetCurrentItem(nCount - 1);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        InitViewList();
    }

    @Override
    protected boolean OnMessage(String msg) {
        return false;
    }
}
