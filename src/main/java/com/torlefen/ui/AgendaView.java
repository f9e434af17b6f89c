/*
 * Draws one day of calendar events as a vertically scrolling timeline: a strip one cell tall,
 * pinned to the top of the visible area, holds all-day events, and 24 hourly cells follow, so the
 * content is 25 cells tall. setDay fixes the day's bounds in zone-shifted epoch seconds. fillData
 * then reads the Android calendar provider, shifts each event into that scale and hands it to
 * addEvent, which puts overlapping events in side-by-side columns and stores each box as
 * fractions. onDraw scales those fractions to pixels, and a GestureDetector drives scrolling and
 * flinging through a Scroller and turns taps into OnClickItemListener calls.
 */
package com.torlefen.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.torlefen.base.Convert;
import com.torlefen.data.Calculation;
import com.torlefen.data.DataTypeConv;
import com.torlefen.sailinglibrary.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Layout state lives in two lists of AgendaEvent whose rect fields hold unit fractions; pixels are
 * derived only while drawing and hit-testing, so a change of view width needs no re-layout.
 */
public class AgendaView extends View {

    /**
     * One event as laid out for the current day. dtstart and dtend are epoch seconds already
     * shifted by the event's zone offset, the same scale as _dstart and _dend. column and
     * allcolumn give its slot among overlapping events. rect holds fractions: left and right of
     * the event area's width, and top and bottom of the day for timed events or 0 to 1 of the
     * strip for all-day ones.
     */
    public class AgendaEvent{
        public int      id;
        public String   originid;
        public String   title;
        public String   eventLocation;
        public String   description;
        public long     dtstart;
        public long     dtend;
        public int      alarm1;
        public int      alarm2;
        public int      color;
        public int      borderColor;
        public int      column;
        public int      allcolumn;
        public RectF    rect;
    }

    /**
     * onOldItem reports a tap on a laid-out event, timed or all-day; onNewItem reports a confirmed
     * tap on the new-event placeholder with a one-hour range in the same shifted seconds as
     * AgendaEvent.dtstart.
     */
    public interface OnClickItemListener{
        void onOldItem(View view, AgendaEvent item);
        void onNewItem(View view, long dtstart, long dtend);
    }

    /**
     * Created anew on every onMeasure pass, so it is null until the first measure; computeScroll
     * checks for that.
     */
    private Scroller mScroller;

    /**
     * _height is the measured height clamped to the 25-cell content, and _maxY is the largest
     * scroll offset, content height minus _height and never below zero.
     */
    int _width = 0;
    int _height = 0;
    int _maxY;
    int _currentY;
    /**
     * Pixel height of one hour row; the all-day strip uses the same height.
     */
    int     _cellheight;
    int     padding;
    int     textSpace;
    int     bypastColor;
    int     futureColor;
    int     gridColor;
    int     currentTimeColor;
    int     textColor;
    int     eventColor;
    int     newEventColor;
    int     newEventBorderColor;
    int     newEventTextColor;
    float   textSize;
    Paint paint;

    /**
     * _day is the displayed day as a count from localDay; _dstart and _dend bound it in shifted
     * seconds, exactly 86400 apart. All three stay zero until setDay is called, and addEvent clips
     * and classifies events against them.
     */
    long    _day;
    long    _dstart;
    long    _dend;

    OnClickItemListener _onClickItemListener = null;
    /**
     * Placeholder for a new event in content pixels, null when none is shown; _newScale grows it
     * from 0.1 towards 1 across frames in onDraw.
     */
    RectF _newEventRect = null;
    float _newScale = 0;

    /**
     * _events holds timed events and _alldayEvents those covering the whole day; addEvent puts
     * each event in one list only.
     */
    ArrayList<AgendaEvent>    _events;
    ArrayList<AgendaEvent>    _alldayEvents;

    /**
     * Used by fillData only for events whose zone is empty or reported as Etc/Unknown.
     */
    String  _defaultTimeZone = "Asia/Shanghai";

    /**
     * Maps a calendar id to the color for its events; fillData falls back to eventColor for ids
     * with no entry.
     */
    HashMap<Long, Integer>  _calendarColors = null;

    public void setCalendarColor(HashMap<Long, Integer> colors){
        _calendarColors = colors;
    }

    public void setDefaultTimeZone(String defaultTimeZone){
        _defaultTimeZone = defaultTimeZone;
    }

    /**
     * Inflation constructor: defaults are set first so any attribute missing from the XML keeps
     * them, then the styled attributes override them and the TypedArray is recycled. No
     * GestureDetector is created here, so onTouchEvent falls back to View's own handling for views
     * built this way.
     */
    public AgendaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _events = new ArrayList<>();
        _alldayEvents = new ArrayList<>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // TypedArray to collect and obtain attributes from xml
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AgendaView);
        _cellheight = Convert.dip2px(context,50);
        padding = Convert.dip2px(context,5);
        textSpace = Convert.dip2px(context,5);
        bypastColor = ContextCompat.getColor(getContext(), R.color.light);
        futureColor =  Color.WHITE;
        gridColor =  ContextCompat.getColor(getContext(), R.color.darkgray);
        currentTimeColor =  ContextCompat.getColor(getContext(), R.color.red);
        textColor =  ContextCompat.getColor(getContext(), R.color.black);
        textSize = Convert.dip2px(context, 12);
        eventColor = ContextCompat.getColor(getContext(), R.color.eventcolor);
        newEventColor = ContextCompat.getColor(getContext(), R.color.neweventcolor);
        newEventBorderColor = ContextCompat.getColor(getContext(), R.color.neweventbordercolor);
        newEventTextColor = ContextCompat.getColor(getContext(), R.color.neweventtextcolor);
        setClickable(true);
        setLongClickable(true);
        if(a != null)
        {
            _cellheight = Math.round(a.getDimension(R.styleable.AgendaView_avCellHeight, _cellheight));
            bypastColor = a.getColor(R.styleable.AgendaView_avByPastColor, bypastColor);
            futureColor = a.getColor(R.styleable.AgendaView_avFutureColor, futureColor);
            gridColor = a.getColor(R.styleable.AgendaView_avGridColor, gridColor);
            currentTimeColor = a.getColor(R.styleable.AgendaView_avCurrentTimeColor, currentTimeColor);
            textSize = a.getDimension(R.styleable.AgendaView_textSize, textSize);
            textColor = a.getColor(R.styleable.AgendaView_textColor, textColor);
            eventColor = a.getColor(R.styleable.AgendaView_eventColor, eventColor);
            newEventColor = a.getColor(R.styleable.AgendaView_newEventColor, newEventColor);
            newEventBorderColor = a.getColor(R.styleable.AgendaView_newEventBorderColor, newEventBorderColor);
            newEventTextColor = a.getColor(R.styleable.AgendaView_newEventTextColor, newEventTextColor);
            a.recycle();
        }
        // Flings slower than this are ignored by completeMove.
        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
    }

    /**
     * Builds the GestureDetector that turns touches into scrolling, flinging and taps, then sets
     * the same defaults as the inflation constructor except for the grid color.
     */
    public AgendaView(Context context){
        super(context);
        _gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener(){

            // Stops a running fling so a new touch freezes the list; returning true makes
            // onTouchEvent claim the ACTION_DOWN, without which the view would not receive the
            // rest of the gesture.
            @Override
            public boolean onDown(MotionEvent e) {
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick(e.getX(), e.getY());
            }

            // distanceY is positive when the finger moves up, so adding it to the scroll offset
            // moves the content with the finger: scroll 300 and distanceY 40 give 340, then
            // clamped to 0.._maxY. A drag also dismisses any placeholder.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                _currentY = (int) (getScrollY() + distanceY);
                if (_currentY < 0){
                    _currentY = 0;
                }else if (_currentY > _maxY){
                    _currentY = _maxY;
                }
                scrollTo(0, _currentY);
                if (_newEventRect != null){
                    _newEventRect = null;
                }
                postInvalidate();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            // Only the vertical velocity matters; completeMove ignores slow flings.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                completeMove(velocityX, velocityY);
                return true;

            }
        });
        _events = new ArrayList<>();
        _alldayEvents = new ArrayList<>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _cellheight = Convert.dip2px(context, 50);
        padding = Convert.dip2px(context, 5);
        textSpace = Convert.dip2px(context, 5);
        bypastColor = ContextCompat.getColor(getContext(), R.color.light);
        futureColor = Color.WHITE;
        gridColor = ContextCompat.getColor(getContext(), R.color.lightsilver);
        currentTimeColor = ContextCompat.getColor(getContext(), R.color.red);
        textColor = ContextCompat.getColor(getContext(), R.color.black);
        eventColor = ContextCompat.getColor(getContext(), R.color.eventcolor);
        newEventColor = ContextCompat.getColor(getContext(), R.color.neweventcolor);
        newEventBorderColor = ContextCompat.getColor(getContext(), R.color.neweventbordercolor);
        newEventTextColor = ContextCompat.getColor(getContext(), R.color.neweventtextcolor);
        textSize = Convert.dip2px(context, 12);
        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
        setClickable(true);
        setLongClickable(true);
    }

    /**
     * Caps the height at 25 cells, then scrolls to the current time's pixel offset minus a sixth
     * of the height. With 150-pixel cells and a 1200-pixel height at 9:30: 570 minutes give
     * 150*570/60 = 1425, minus 200 gives 1225, inside _maxY = 3750 - 1200 = 2550. This scroll is
     * reapplied on every measure pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fullheight = Math.round(_cellheight* 25);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        _height = MeasureSpec.getSize(heightMeasureSpec);
        _width = MeasureSpec.getSize(widthMeasureSpec);
        if (_height > fullheight){
            _height = fullheight;
        }
        super.onMeasure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(_height,heightMode));
        Calendar calendar = new GregorianCalendar();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int y = hour * 60 + minute;

        y = _cellheight * y / 60;
        y = y - _height / 6;

        _maxY = fullheight - _height;
        if (_maxY < 0){
            _maxY = 0;
        }
        if (y < 0){
            y = 0;
        }
        else if (y > _maxY){
            y = _maxY;
        }
        setScrollY(y);

        mScroller = new Scroller(getContext(), null, true);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left,top,right,bottom);
    }

    /**
     * Paints in layers, each over the last: background by day, hour grid and labels, timed events,
     * the all-day strip with its events, then the placeholder. The strip is drawn at the current
     * scroll offset after the timed events, so it stays at the top of the visible area and covers
     * events scrolled beneath it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = canvas.getWidth();
        if (width == 0)
            return;

        paint.setStyle(Paint.Style.FILL);
        Calendar calendar = new GregorianCalendar();
        Rect dayrect;
        // cd is today's day number in the device's zone; comparing it with _day picks past, future
        // or today's split background.
        long cd = localDay(calendar);
        int fullheight = Math.round(_cellheight* 25);
        if (_day < cd){
            paint.setColor(bypastColor);
            dayrect = new Rect(0,0,width, fullheight);
            canvas.drawRect(dayrect, paint);
        }
        else if (_day > cd){
            paint.setColor(futureColor);
            dayrect = new Rect(0, 0, width, fullheight);
            canvas.drawRect(dayrect, paint);
        }
        else{
            // For today the split falls at the current time, one cell lower to skip the all-day
            // row: 9:30 with 150-pixel cells gives 1425 + 150 = 1575, and a currentTimeColor line
            // marks it.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int y = hour * 60 + minute;

            y = _cellheight * y / 60;
            y = y + _cellheight ;
            paint.setColor(bypastColor);
            dayrect = new Rect(0, _cellheight, width, y);
            canvas.drawRect(dayrect, paint);

            paint.setColor(futureColor);
            dayrect.set(0, y, width, fullheight);
            canvas.drawRect(dayrect, paint);

            paint.setColor(currentTimeColor);
            paint.setStrokeWidth(3f);

            canvas.drawLine(dayrect.left, dayrect.top, dayrect.right, dayrect.top, paint);
        }

        // Draws 25 lines one cell apart starting below the all-day row, with label i just under
        // line i so it sits at the top of its hour cell. Only dayrect's left and right are read,
        // and every branch above sets them to the full width.
        int y = _cellheight ;
        paint.setStrokeWidth(1);
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        for (int i = 0; i <= 24; i++){
            paint.setColor(gridColor);
            canvas.drawLine(dayrect.left + padding, y, dayrect.right - padding, y, paint);

            paint.setColor(textColor);
            canvas.drawText(Integer.toString(i), padding, y + textSpace + textSize, paint);
            y += _cellheight;
        }

        // offx reserves a label column of two text sizes plus padding; w is the width left for
        // events and h the 24 hours in pixels. An event in column 1 of 2 from 9:00 to 10:30 has
        // top 0.375 and bottom 0.4375, so with 150-pixel cells it spans 0.375*3600 + 150 = 1500 to
        // 1725.
        float offx = padding + textSize * 2;
        float w = width - offx - padding;
        int textspace = Convert.dip2px(getContext(),5);
        RectF rect;
        float h = (fullheight - _cellheight);
        for(AgendaEvent e : _events){
            rect = new RectF(e.rect.left * w + offx,
                    e.rect.top * h + _cellheight,
                    e.rect.right * w + offx,
                    e.rect.bottom * h + _cellheight);
            // setColor also sets alpha from the color, so the translucency has to be applied after
            // it: fills use 136 of 255, titles full opacity and borders 170.
            paint.setColor(e.color);
            paint.setAlpha(136);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, paint);

            paint.setAlpha(255);
            paint.setColor(e.borderColor);
            draswText(canvas, paint, e.title, rect, textspace, textspace / 2 + textSize);
            paint.setAlpha(170);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(rect, paint);
            paint.setAlpha(255);
        }

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int sy = getScrollY();
        // Strip background at the scroll offset; today uses the future color here.
        rect = new RectF(0, sy, width, sy  + _cellheight);
        if (_day < cd)
            paint.setColor(bypastColor);
        else
            paint.setColor(futureColor);
        canvas.drawRect(rect, paint);

        paint.setStrokeWidth(1);
        paint.setColor(newEventBorderColor);
        canvas.drawLine(0, sy  + _cellheight, width, sy + _cellheight, paint);

        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        canvas.drawText("全天", padding, sy + textSpace + textSize, paint);
        // All-day boxes fill the strip's height and take their horizontal fractions from addEvent,
        // inset by padding on the left.
        for (int i = 0; i < _alldayEvents.size(); i++){
            AgendaEvent e = _alldayEvents.get(i);
            rect = new RectF(e.rect.left * w + offx + padding, sy,
                    e.rect.right * w + offx,
                    sy + _cellheight);
            paint.setColor(e.color);
            paint.setAlpha(136);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, paint);

            paint.setAlpha(255);
            paint.setColor(e.borderColor);
            draswText(canvas, paint, e.title, rect, textspace, textspace / 2 + textSize);
            paint.setAlpha(170);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(rect, paint);
            paint.setAlpha(255);
        }
        // The placeholder is drawn scaled about its centre; while _newScale is below 1 it grows by
        // 0.1 and asks for another redraw of that area, so it expands over about nine more frames.
        if (_newEventRect != null){
            float cx = _newEventRect.centerX();
            float cy = _newEventRect.centerY();

            float hx = _newEventRect.width() / 2 * _newScale;
            float hy = _newEventRect.height() / 2 * _newScale;
            RectF newrect = new RectF(cx - hx, cy - hy, cx + hx, cy + hy);
            paint.setColor(newEventColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(newrect, paint);

            paint.setColor(newEventTextColor);
            draswText(canvas, paint, "+新建日程", newrect,textspace, textspace / 2 + textSize);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(newEventBorderColor);
            canvas.drawRect(newrect, paint);
            if (_newScale < 1.0f) {
                _newScale += 0.1;
                postInvalidate((int) _newEventRect.left, (int) _newEventRect.top, (int) _newEventRect.right, (int) _newEventRect.bottom);
            }
        }
    }

    /**
     * Wraps text greedily inside rect: glyph widths are subtracted from the line width, the rect
     * width less spacex on each side, and once that running width has gone negative a line is
     * drawn ending just before the glyph that pushed it over. Lines advance by spacey from one
     * text size below the top inset; wrapping stops once y passes rect.bottom minus the text size,
     * and whatever remains is drawn as the last line.
     */
    void draswText(Canvas canvas, Paint paint, String text, RectF rect, int spacex, float spacey){
        float width = rect.width() - 2 * spacex;
        float bottom = rect.bottom - textSize;
        int bgn = 0;
        int end = 0;
        int len = text.length();

        float[] glyphwidth = new float[len];
        paint.getTextWidths(text, glyphwidth);

        float x = rect.left + spacex;
        float y = rect.top + spacex + paint.getTextSize();
        float w = width;
        for (int i = 0; i < len; i++){
            if (w < 0){
                end = i - 1;
                canvas.drawText(text.substring(bgn, end), x, y, paint);
                y += spacey;
                bgn = end;
                w = width;
                if (y > bottom){
                    break;
                }
            }
            w -= glyphwidth[i];
        }
        if (bgn < len){
            canvas.drawText(text.substring(bgn), x, y, paint);
        }

    }

    /**
     * Advances a running fling or settle animation by one frame.
     */
    @Override
    public void computeScroll() {
        if (mScroller != null && mScroller.computeScrollOffset()){
            scrollTo(mScroller.getCurrX(),mScroller.getCurrY());
            postInvalidate();
        }
    }

    /**********************************************
     * event handling
     */

    GestureDetector _gestureDetector = null;
    /**
     * Touches go to the gesture detector when one exists; only the single-argument constructor
     * creates it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (_gestureDetector == null) {
            return super.onTouchEvent(event);
        }
        return _gestureDetector.onTouchEvent(event);
    }

    /**
     * Every long click is reported as handled and does nothing.
     */
    @Override
    public boolean performLongClick(){
        return true;
    }

    private int minFlingVelocity;
    /**
     * Starts a fling from the current offset bounded to 0.._maxY; the velocity is negated because
     * a finger moving up has negative velocity but must raise the scroll offset. The offset is
     * then checked at once, before the animation runs, and if it already lies outside the bounds
     * startScroll replaces the fling with a move back inside.
     */
    private void completeMove(float dx, float dy){
        if (Math.abs(dy) < minFlingVelocity){
            return;
        }
        int sy = getScrollY();
        int toY = _maxY;
        mScroller.fling(0, sy,0, (int) -dy, 0, 0, 0, toY);
        postInvalidateOnAnimation();
        int y = getScrollY();
        int Offset;
        if (y >= toY){
            Offset = toY - y;
        }
        else if (y <= 0){
            Offset = 0 - y;
        } else {
            Offset = 0;
        }
        if (Offset != 0) {
            mScroller.startScroll(0, y, 0, Offset);
            postInvalidateOnAnimation();
        }
    }

    /**
     * Hit-tests a tap in view coordinates. Below the strip, y becomes content y and then the same
     * fractions events store, so stored rects are tested directly. A hit calls onOldItem only when
     * a listener is set; otherwise the tap goes on to the placeholder logic.
     */
    public boolean performClick(float x, float y){
        int w = getWidth();
        if (y > _cellheight) {
            y += getScrollY();
            int height = _cellheight;

            float offx = padding + textSize * 2;
            float x2 = (x - offx) / (w - offx - padding);
            // With 150-pixel cells, content y 1500 gives (1500 - 150) / 3600 = 0.375, the 9:00
            // position.
            float y2 = (y - height) / (height * 24);
            //  select exist event
            for (AgendaEvent e : _events) {
                if (e.rect.contains(x2, y2)) {
                    if (_onClickItemListener != null) {
                        _onClickItemListener.onOldItem(this, e);
                        return true;
                    }
                }
            }

            //  create new event
            int hour = (int)(y / height) - 1;
            // The first tap places the placeholder on the tapped cell and starts its grow
            // animation; centery is its top edge.
            if (_newEventRect == null) {
                _newScale = 0.1f;
                float centery = hour * height + height;
                _newEventRect = new RectF(padding + textSize * 2, centery, getWidth() - padding, centery + _cellheight);
            } else {
                //  convert the new event
                if (_newEventRect.contains(x, y)) {
                    if (_onClickItemListener != null) {
                        long start = _day * 86400 + hour * 3600;
                        _onClickItemListener.onNewItem(this, start, start + 3600);
                        _newEventRect = null;
                        return true;
                    }
                } else {
                    _newEventRect.top = hour * height + height;
                    _newEventRect.bottom = _newEventRect.top + _cellheight;
                }
            }
            postInvalidate();
            return true;
        }else {
            // In the strip only x matters; a tap matching no all-day column, or with no listener,
            // returns false.
            float offx = padding + textSize * 2;
            float x2 = (x - offx) / (w - offx - padding);
            for (AgendaEvent e : _alldayEvents){
                if (x2 >= e.rect.left && x2 < e.rect.right){
                    if (_onClickItemListener != null){
                        _onClickItemListener.onOldItem(this, e);
                        return true;
                    }
                }
            }
        }
        return  false;
    }

    /**
     * Returns row hour in view pixels, counting the all-day strip's place in the content as row 0,
     * so cellRect(1) is the 0:00 cell; it spans the event area, not the label column.
     */
    public  RectF cellRect(int hour){
        int y = hour * _cellheight -getScrollY();
        return new RectF(padding + textSize * 2, y , getWidth() - padding, y + _cellheight);
    }

    public  void setOnClickItemListener(OnClickItemListener value){
        _onClickItemListener = value;
    }

    /**
     * Overlap is half-open, so an event ending at 10:00 does not clash with one starting then. The
     * first loop picks the lowest column no overlapping event uses; the column count is then
     * raised to the widest among the overlaps and pushed to them through resetAllColumn. Example:
     * A 9-11 in column 0 and B 10-12 give B column 1 of 2 and widen A to 2; C 11-13 overlaps only
     * B, takes column 0 and inherits 2.
     */
    void addTimeEvent(AgendaEvent event){
        boolean conflict = true;
        // The condition is checked after each pass, so i ends at the first column with no clash.
        for (int i = 0; conflict; i++) {
            conflict = false;
            for (AgendaEvent a : _events) {
                if (event.dtend > a.dtstart && event.dtstart < a.dtend && i == a.column) {
                    conflict = true;
                    break;
                }
            }
            event.column = i;
            event.allcolumn = i + 1;
        }
        for (AgendaEvent a : _events){
            if (event.dtend > a.dtstart && event.dtstart < a.dtend ){
                if (a.allcolumn > event.allcolumn){
                    event.allcolumn = a.allcolumn;
                }
            }
        }
        for (AgendaEvent a : _events){
            if (event.dtend > a.dtstart && event.dtstart < a.dtend ){
                resetAllColumn(event.allcolumn, a);
            }
        }
        // Adding only after the widening keeps resetAllColumn's walks from reaching this event.
        _events.add(event);
        calucationEventRect(event);
    }

    /**
     * Widens an event and recurses into the events it overlaps, so the width spreads along chains
     * of overlaps. It returns once an event is already that wide, and widths only grow, which ends
     * the recursion.
     */
    void resetAllColumn(int allcolumn, AgendaEvent event){
        if (event.allcolumn >= allcolumn){
            return;
        }
        event.allcolumn = allcolumn;
        calucationEventRect(event);
        for (AgendaEvent a : _events){
            if (a != event && event.dtend > a.dtstart && event.dtstart < a.dtend ){
                resetAllColumn(allcolumn, a);
            }
        }
    }

    /**
     * Clips the event to the day, then converts it to fractions. An event from 23:00 the day
     * before to 02:00 starts at _dstart, giving top 0 and bottom 7200 / 86400 ≈ 0.083; column 1 of
     * 3 gives left 0.333 and right 0.667.
     */
    void calucationEventRect(AgendaEvent event){
        long dstart = event.dtstart >= _dstart ? event.dtstart : _dstart;
        long dend = event.dtend <= _dend ? event.dtend : _dend;
        event.rect.left = event.column * 1.0f / event.allcolumn;
        event.rect.top = (dstart - _dstart) / 86400.0f;
        event.rect.right = (event.column + 1.0f) / event.allcolumn;
        event.rect.bottom = (dend - _dstart) / 86400.0f;
    }

    /**
     * Times are expected in the shifted seconds used by setDay. The border halves each channel, so
     * (200, 100, 50) becomes opaque (100, 50, 25). Always returns true.
     */
    public boolean addEvent(int id, String originid,
                            long dtstart,
                            long dtend,
                            String title,
                            String eventLocation,
                            String description,
                            int alarm1,
                            int alarm2,
                            int color){
        AgendaEvent event = new AgendaEvent();
        event.id = id;
        event.originid = originid;
        event.title = title;
        event.eventLocation = eventLocation;
        event.description = description;
        event.dtstart = dtstart;
        event.dtend = dtend;
        event.alarm1 = alarm1;
        event.alarm2 = alarm2;
        event.color = color;
        event.borderColor = Color.rgb(Color.red(color)/2, Color.green(color)/2, Color.blue(color)/2);
        event.column = 0;
        event.allcolumn = 1;
        event.rect = new RectF();
        addEvent(event);
        return  true;
    }

    /**
     * An event covering the whole day becomes a new strip column and all strip columns are resized
     * to equal shares, a third adding makes each a third wide; any other event is laid out as
     * timed.
     */
    void addEvent(AgendaEvent event){
        if (event == null)
            return;
        if (event.dtstart <= _dstart && event.dtend >= _dend){
            event.column = _alldayEvents.size();
            _alldayEvents.add(event);
            int c = _alldayEvents.size();
            for (int i = 0; i < c; i++){
                AgendaEvent e = _alldayEvents.get(i);
                e.allcolumn = c;
                e.rect.left = e.column * 1.0f / e.allcolumn;
                e.rect.right = (e.column + 1.0f) / e.allcolumn;
                e.rect.top = 0;
                e.rect.bottom = 1f;
            }
        }else{
            addTimeEvent(event);
        }
    }

    /**
     * Re-adds every timed event to a fresh list in current order; columns are reset first because
     * addTimeEvent only ever widens. An event whose edited times now cover the whole day moves to
     * the strip; all-day events are left alone.
     */
    void arrangeEvent(){
        ArrayList<AgendaEvent> events = _events;
        _events = new ArrayList<AgendaEvent>();
        for (AgendaEvent e : events){
            e.column = 0;
            e.allcolumn = 1;
            addEvent(e);
        }
    }

    /**
     * Only timed events are searched; the rest are re-laid out so columns freed by the removal are
     * reused. Returns the removed event, or null if none has that id.
     */
    public AgendaEvent deleteEvent(int id) {
        AgendaEvent event = null;
        for (int i = 0; i < _events.size(); i++) {
            AgendaEvent e = _events.get(i);
            if (e.id == id) {
                event = e;
                _events.remove(i);
                break;
            }
        }
        if (event == null)
            return null;
        arrangeEvent();
        return event;
    }

    /**
     * Searches timed events only.
     */
    AgendaEvent getEvent(int id){
        for (AgendaEvent e : _events){
            if (e.id == id){
                return e;
            }
        }
        return null;
    }

    /**
     * Re-lays out timed events only when start or end changed; returns false when no timed event
     * has the id.
     */
    public boolean editEvent(int id,
                             long dtstart,
                             long dtend,
                             String title,
                             String eventLocation,
                             String description,
                             int alarm1,
                             int alarm2,
                             int color){
        AgendaEvent event = getEvent(id);
        if (event == null)
            return false;
        event.title = title;
        event.eventLocation = eventLocation;
        event.description = description;
        event.alarm1 = alarm1;
        event.alarm2 = alarm2;
        event.color = color;
        if (event.dtstart != dtstart || event.dtend != dtend){
            event.dtstart = dtstart;
            event.dtend = dtend;
            arrangeEvent();
        }
        return true;
    }

    /**
     * Returns the smallest column index no event uses: columns 0 and 2 give 1, columns 0, 1 and 2
     * give 3.
     */
    int eventColumn(ArrayList<AgendaEvent> events){
        int i;
        for (i = 0; i < events.size(); i++){
            int j;
            for (j = 0; j < events.size(); j++){
                if (events.get(j).column == i)
                    break;
            }
            if (j == events.size())
                break;
        }
        return i;
    }

    /**
     * Sets the day later addEvent and fillData calls lay out against; events already added are
     * neither cleared nor re-laid out.
     */
    public void setDay(Calendar day){
        _day = localDay(day);
        _dstart = _day * 86400;
        _dend = _dstart + 86400;
    }

    /**
     * Replaces all events with the provider's events overlapping the set day, then redraws. Each
     * row's UTC millisecond times are shifted by its zone's offset and cut to seconds, kept only
     * if they overlap the day, given up to two reminder codes and passed to addEvent. Any
     * exception ends the load quietly, keeping events added so far.
     */
    public void fillData(ContentResolver cr) {
        _events.clear();
        _alldayEvents.clear();
        Uri uri = Uri.parse("content://com.android.calendar/events");
        Uri remurl = Uri.parse("content://com.android.calendar/reminders");
        // The day is widened by 12 hours each side because the bounds come from shifted seconds
        // while provider values are unshifted; the exact day check follows the conversion.
        long ds = (_dstart - 12 * 3600) * 1000;
        long de = (_dend +12 * 3600) * 1000;
        // SQL AND binds tighter than OR, so a row matches when its start or its end falls inside
        // the widened window, or it spans the whole window. The ds and de bounds are in
        // milliseconds, like the provider columns.
        String where = String.format("dtstart>=%d and dtstart<%d or dtend>%d and dtend<=%d or dtstart<%d and dtend>%d", ds,de,ds,de,ds,de);
        String order = "dtstart";
        try {
            Cursor cursor = cr.query(uri, null, where, null, order);
            if (cursor.moveToFirst()) {
                do {
                    int id = DataTypeConv.ToInt(cursor.getString(cursor.getColumnIndex(CalendarContract.Events._ID)));
                    String originid = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.ORIGINAL_ID));
                    String title = DataTypeConv.ToString(cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE)));
                    String eventlocaltion = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
                    String description = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
                    long dtstart = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
                    long dtend = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND));
                    int hasAlarm = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.HAS_ALARM));
                    String timezone = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE));
                    long calendarId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID));
                    int color = eventColor;
                    if (_calendarColors.get(Long.valueOf(calendarId)) != null){
                        color = _calendarColors.get(Long.valueOf(calendarId));
                    }
                    if (timezone.equals("Etc/Unknown") || timezone.isEmpty()){
                        //  unknown or missing timezone falls back to the default one
                        timezone = _defaultTimeZone;
                    }
                    // TimeZone.getTimeZone returns GMT for unrecognised ids. With a +8 hour
                    // offset, 3,600,000 ms becomes 32,400,000 ms, then 32,400 s, nine hours into
                    // day 0.
                    TimeZone  tz = TimeZone.getTimeZone(timezone);
                    dtstart = dtstart + tz.getOffset(dtstart);
                    dtend = dtend + tz.getOffset(dtend);

                    dtstart = dtstart / 1000;
                    dtend = dtend / 1000;
                    // Half-open overlap with the day: an event ending exactly at _dstart is
                    // dropped.
                    if(dtend > _dstart && dtstart < _dend) {
                        int alarm1 = 0;
                        int alarm2 = 0;
                        if (hasAlarm > 0) {
                            // Only the first two reminder rows are read, each mapped to a code by
                            // getAlarm.
                            Cursor rem = cr.query(remurl, null, "event_id=?", new String[]{Long.toString(id)}, null);
                            if (rem.moveToFirst()) {
                                alarm1 = getAlarm(rem.getInt(rem.getColumnIndex(CalendarContract.Reminders.MINUTES)));
                                if (rem.moveToNext()) {
                                    alarm2 = getAlarm(rem.getInt(rem.getColumnIndex(CalendarContract.Reminders.MINUTES)));
                                }
                            }
                            rem.close();
                        }
                        addEvent(id, originid, dtstart,dtend, title, eventlocaltion,description, alarm1, alarm2, color);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception ex){
            ex.getMessage();
        }
        postInvalidate();
    }

    /** The calendar's day number in its own zone (days since 1970-01-01 there). */
    static long localDay(Calendar day){
        long ms = day.getTimeInMillis();
        // Example: 90,000,000 ms with a +28,800,000 ms offset gives 118,800,000 / 86,400,000 = 1
        // after integer division.
        return (ms + day.getTimeZone().getOffset(ms)) / 86400000;
    }

    /**
     * Maps a lead time in minutes to one plus the index of the first threshold it does not exceed:
     * 15 passes 0, 5 and 10 and stops at 30, giving 4; zero or less gives 1, and anything above
     * 10080 gives 8.
     */
    public static int getAlarm(int alarm){
        int[] minutes = { 0, 5, 10, 30, 60, 1440, 2880, 10080};
        for (int i = 0; i < 8; i++){
            if (alarm <= minutes[i]){
                return i + 1;
            }
        }
        return 8;
    }
}
