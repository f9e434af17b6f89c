/*
 * Combines an EditText with a "×" button in one ViewGroup, where the button clears both the stored
 * Calendar and the text. The attribute constructor reads a "Value" resource, parses it as a date
 * and time with "-", "/" or 年/月/日 separators and ":" or 时/分 time separators, and shows the result
 * through DataTypeConv.ToString. Input that fails to parse leaves the field empty. onLayout gives
 * the button a fixed 30 px strip at the right and the edit everything else.
 */
package com.torlefen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.torlefen.data.DataTypeConv;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarView extends ViewGroup {

    /**
     * This holds the parsed date, and it is null when the value is empty, unparsable or cleared.
     */
    private Calendar _datetime = null;
    private Button _clearbtn = null;
    private EditText _edit = null;

    public CalendarView(Context context) {
        super(context);
        _edit = new EditText(context);
        _clearbtn = new Button(context);
        addChildren();
    }

    /** The edit and its clear button ("×"), which empties the field. */
    void addChildren() {
        _clearbtn.setText("×");
        _clearbtn.setOnClickListener(v -> {
            _datetime = null;
            _edit.setText("");
        });
        addView(_edit);
        addView(_clearbtn);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _edit = new EditText(context);
        _clearbtn = new Button(context);
        addChildren();
        // Value must be a resource reference in the null namespace, and anything else yields 0,
        // which leaves the field empty.
        int id = attrs.getAttributeResourceValue(null, "Value", 0);
        String value = id == 0 ? "" : context.getResources().getText(id).toString();
        if (value.equals(""))
        {
            _edit.setText(value);
            return;
        }
        try {
            //"01/02/2017 15:22"
            Pattern r = Pattern.compile("^(\\d{1,4})[-/年](\\d{1,2})[-/月](\\d{1,4})日? (\\d{1,2})[:时](\\d{1,2})(?:[:分](\\d{1,2}))?");
            Matcher m = r.matcher(value);
            // matches() requires the whole string to fit the pattern. The optional seconds group
            // is null when absent, which is why it goes through DataTypeConv.ToInt and not
            // parseInt.
            if (m.matches())
            {
                int m1 = Integer.parseInt(m.group(1));
                int m2 = Integer.parseInt(m.group(2));
                int m3 = Integer.parseInt(m.group(3));
                int m4 = Integer.parseInt(m.group(4));
                int m5 = Integer.parseInt(m.group(5));
                int m6 = DataTypeConv.ToInt(m.group(6));
                // A third field over 31 is taken as the year, so "01/02/2017 15:22" becomes year
                // 2017, month index 0 and day 2. Otherwise the year comes first, as in "2017-01-02
                // 15:22", and the -1 is there because Calendar months start at 0.
                if (m3 > 31)
                {
                    _datetime = new GregorianCalendar(m3, m1 - 1, m2, m4, m5, m6);
                }
                else {
                    _datetime = new GregorianCalendar(m1, m2 -1, m3, m4, m5, m6);
                }
            }
            else
            {
                _datetime = null;
            }
        }
        catch (Exception ex)
        {
            _datetime = null;
        }
        if (_datetime == null)
            _edit.setText("");
        else
            _edit.setText(DataTypeConv.ToString(_datetime));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both children are measured with this view's own specs.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean change, int l, int t, int r, int b) {
        // The edit takes all but the rightmost 30 px, and the clear button fills those 30 px.
        // Children are placed in this view's own coordinates.
        if (change) {
            // With a width of 200 the edit spans 0 to 170 and the button spans 170 to 200.
            _edit.layout(0, 0, r - l - 30, b - t);
            _clearbtn.layout(r - l - 30, 0, r - l, b - t);
        }
    }
}
