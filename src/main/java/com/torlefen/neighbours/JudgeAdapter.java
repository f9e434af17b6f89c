/*
 * Shows rating rows built from SJson records. Each row finds its person in _jbrJson by ID to show
 * the name, note and photo, then shows the comment and a star score. A row with a score above 0 is
 * locked. Other rows get star listeners, which call setGrade, and a submit button. The button
 * calls the abstract submitJudge and writes the grade and comment back into content, so the row
 * shows as rated when it is bound again.
 */
package com.torlefen.neighbours;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlefen.control.SJsonAdapter;
import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;

abstract class JudgeAdapter extends SJsonAdapter
{
    /**
     * _jbrJson is an array of people searched by "ID" for every row; _parseID is passed unchanged
     * to submitJudge.
     */
    public SJson _jbrJson;
    int _parseID = 0;

    public JudgeAdapter(SJson json, int parseID)
    {
        _jbrJson = json;
        _parseID = parseID;
    }

    @Override
    protected String defaultColumn(int viewType)
    {
        return "经办人产权情况ID";
    }

    @Override
    protected int getInflateID(int index, SJson json)
    {
        return R.layout.list_gzrypj;
    }

    @Override
    protected void FillContent(int index, View view, ViewGroup parent, SJson json)
    {
        // A linear scan with no break, so when several entries share the ID the last one wins;
        // with no match, the name, note and photo views are left as inflated.
        String jbrString = json.NameAt("经办人ID").toString();
        for (int i = 0; i < _jbrJson.ArrayLength(); ++i)
        {
            SJson j = _jbrJson.get(i);
            if (j.NameAt("ID").toString().equals(jbrString))
            {
                TextView tv = view.findViewById(R.id.list_xm);
                tv.setText(j.NameAt("姓名").toString());
                tv = view.findViewById(R.id.list_dw);
                tv.setText(j.NameAt("备注").toString());
                ImageView img = view.findViewById(R.id.list_ryzp);
                img.setImageBitmap(DataTypeConv.base64ToBitmap(j.NameAt("身份证照片").toString()));
            }
        }
        TextView tv = view.findViewById(R.id.list_pj);
        tv.setText(json.NameAt("评论").toString());
        String gs = json.NameAt("分值").toString();
        // The grade is stored both in _grade and in the row's tag; setGrade finds the row by that
        // non-null tag, and the submit handler reads the grade from it.
        _grade = DataTypeConv.ToInt(gs);
        view.setTag(_grade);
        ImageButton sp = view.findViewById(R.id.list_start2);
        // A score of 0 is shown as five stars. Star k shows star_2 when the score is at least k;
        // star 1 is never changed. For example, 3 gives stars 2 and 3 as star_2, and stars 4 and 5
        // as star_1.
        int score = _grade==0?5:_grade;
        sp.setImageResource(score<2 ? R.mipmap.star_1 : R.mipmap.star_2);
        sp = view.findViewById(R.id.list_start3);
        sp.setImageResource(score<3 ? R.mipmap.star_1 : R.mipmap.star_2);
        sp = view.findViewById(R.id.list_start4);
        sp.setImageResource(score<4 ? R.mipmap.star_1 : R.mipmap.star_2);
        sp = view.findViewById(R.id.list_start5);
        sp.setImageResource(score<5 ? R.mipmap.star_1 : R.mipmap.star_2);
        Button b = view.findViewById(R.id.submit);

        // A rated row gets a read-only comment, and its button is hidden and given zero height so
        // it takes no space.
        if (_grade > 0)
        {
            EditText et = view.findViewById(R.id.list_pj);
            et.setEnabled(false);
            b.setVisibility(View.INVISIBLE);

            b.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0));
        } else
        {
            // One listener serves all five stars; any id not listed, including list_start5, gives
            // a grade of 5.
            View.OnClickListener l = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    switch (view.getId())
                    {
                        case R.id.list_start1:
                            setGrade(view, 1);
                            break;
                        case R.id.list_start2:
                            setGrade(view, 2);
                            break;
                        case R.id.list_start3:
                            setGrade(view, 3);
                            break;
                        case R.id.list_start4:
                            setGrade(view, 4);
                            break;
                        default:
                            setGrade(view, 5);
                            break;
                    }
                }
            };
            ImageButton sb = view.findViewById(R.id.list_start1);
            sb.setOnClickListener(l);
            sb = view.findViewById(R.id.list_start2);
            sb.setOnClickListener(l);
            sb = view.findViewById(R.id.list_start3);
            sb.setOnClickListener(l);
            sb = view.findViewById(R.id.list_start4);
            sb.setOnClickListener(l);
            sb = view.findViewById(R.id.list_start5);
            sb.setOnClickListener(l);
            // Keeps the row captured so the submit handler reads this row's tag, not the shared
            // _grade field.
            final View row = view; // its tag holds this row's grade, as setGrade keeps it
            if (b != null)
            {
                // The button's id is replaced with the record's "经办人产权情况ID", so the click handler
                // gets the record's ID back through view.getId().
                b.setId(DataTypeConv.ToInt(json.NameAt("经办人产权情况ID").toString()));
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The comment field is looked up inside the button's parent; if the parent
                        // is not a View, the click does nothing.
                        ViewParent vp0 = view.getParent();
                        if (vp0 instanceof View)
                        {
                            View vp = (View) vp0;
                            EditText tv = vp.findViewById(R.id.list_pj);
                            int grade = (Integer) row.getTag();
                            // An unrated 0 is sent as 5, which matches the five stars shown for 0.
                            if (grade == 0) grade = 5;
                            int id = view.getId();
                            String pj = tv.getText().toString();
                            submitJudge(_parseID, view.getId(), grade, pj);
                            // Only the first record with a matching ID is updated; with a grade
                            // above 0 it is drawn as locked the next time it is bound.
                            for (int i = 0; i < content.ArrayLength(); ++i)
                            {
                                SJson j = content.get(i);
                                if (DataTypeConv.ToInt(j.NameAt("经办人产权情况ID").toString()) == id)
                                {
                                    j.set("分值", DataTypeConv.ToString(grade));
                                    j.set("评论", pj);
                                    break;
                                }
                            }
                            tv.setEnabled(false);
                            view.setVisibility(View.INVISIBLE);

                            view.setLayoutParams(new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, 0));
                        }
                    }
                });
            }
        }
    }

    /**
     * Walks up from the clicked star to the first ancestor with a non-null tag, which is the row
     * tagged in FillContent. If that ancestor is a LinearLayout, it stores the new grade there and
     * redraws stars 2 to 5 in the same way as FillContent. If no tagged ancestor is found, nothing
     * changes.
     */
    void setGrade(View view, int grade)
    {
        ViewParent vp = null;
        while (view != null)
        {
            vp = view.getParent();
            if (vp instanceof View)
            {
                view = (View) vp;
                if (view.getTag() != null)
                    break;
            } else
                view = null;
        }
        if (view != null)
        {
            if (view instanceof LinearLayout)
            {
                view.setTag(grade);
                // _grade is shared by all rows and holds only the last value set; the submit
                // handler reads the row's own tag instead.
                _grade = grade;
                int score = grade==0 ? 5 : grade;
                ImageButton sp = view.findViewById(R.id.list_start2);
                sp.setImageResource(score < 2 ? R.mipmap.star_1 : R.mipmap.star_2);
                sp = view.findViewById(R.id.list_start3);
                sp.setImageResource(score < 3 ? R.mipmap.star_1 : R.mipmap.star_2);
                sp = view.findViewById(R.id.list_start4);
                sp.setImageResource(score < 4 ? R.mipmap.star_1 : R.mipmap.star_2);
                sp = view.findViewById(R.id.list_start5);
                sp.setImageResource(score < 5 ? R.mipmap.star_1 : R.mipmap.star_2);
            }
        }
    }

    int _grade = 0;

    /**
     * Called with the adapter's parseID, the record's ID taken from the button, the row's grade (0
     * sent as 5) and the comment text.
     */
    abstract void submitJudge(int parseID, int id, int judgeClass, String judge);
}
