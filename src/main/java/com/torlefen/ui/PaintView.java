package com.torlefen.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.torlefen.sailinglibrary.R;

import java.util.ArrayList;
import java.util.List;

public class PaintView extends View {
    public interface OnPaintListener {
        /**
         * Called when the view is cleared.
         */
        void onClear();
        /**
         * Called when the signature is painted.
         */
        void onPaint();
    }
    private List<TimedPoint> mPoints;
    private float[] mLastTouch = new float[2];
    private float mPenWidth=7.f;

    private final ScaleGestureDetector scaleGestureDetector;
    private final MoveListener moveListener;
    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();
    public static enum COMMAND { PAINT, ZOOM }
    Bitmap mOriginBitmap = null;
    private Bitmap mPaintBitmap = null;
    private Canvas mPaintBitmapCanvas = null;
    Matrix mMatrix = new Matrix(), mInvert=new Matrix();
    COMMAND mCmd = COMMAND.PAINT;

    // 캔버스에 그려진 신호
    CommandStack mStack = new CommandStack();
    List<TimedPoint> mLine = new ArrayList<TimedPoint>();

    // Pending signature bitmap, applied once the view has a size.
    Bitmap _signature = null;

    // True while a scale gesture is in progress.
    boolean inScale = false;
    private boolean mIsEmpty;

    private class CommandParams{
        int cmd;
        // paint
        List<TimedPoint> line;
        float lineWidth;
        int color;
        // move
        float ox, oy;
        Size pictureSize;

        //zoom
        Matrix matrix;

        public CommandParams(List<TimedPoint> line, float lineWidth, int penColor){
            cmd = 1;
            this.lineWidth = lineWidth;
            this.line = line;
            color = penColor;
        }
        /**
         * The matrix is copied because mMatrix is later changed in place by postScale and
         * postTranslate. The copy keeps the state as it was when recorded.
         */
        public CommandParams(Matrix matrix){
            cmd = 3;
            this.matrix = new Matrix(matrix);
        }
        public CommandParams(Size pictureSize, float ox, float oy, Matrix matrix){
            cmd = 2;
            this.ox = ox;
            this.oy = oy;
            this.pictureSize = pictureSize;
            this.matrix = new Matrix(matrix);
        }

        public void draw(){
            switch(cmd){
                // Strokes are stored in bitmap coordinates, so replay draws them in the same place
                // whatever the zoom is now. mPoints is emptied so the curve does not join the
                // previous stroke. The pen's own color and width are put back afterwards.
                case 1:
                    int penColor = mPaint.getColor();
                    float penWidth = mPenWidth;
                    mPoints.clear();
                    setPenColor(color);
                    mPenWidth = lineWidth;
                    for(int i = 0;i < line.size(); ++i)
                        addPoint(line.get(i));
                    setPenColor(penColor);
                    mPenWidth = penWidth;
                    break;

                // Replays a bitmap growth. ox and oy are never positive, since they come from a
                // min with 0, so the old picture is drawn shifted right and down by their size.
                // The stored matrix already carries the matching translation.
                case 2:
                    Bitmap bit = Bitmap.createBitmap(pictureSize.getWidth(), pictureSize.getHeight(), Bitmap.Config.ARGB_8888);
                    mPaintBitmapCanvas.setBitmap(bit);
                    mPaintBitmapCanvas.drawBitmap(mPaintBitmap, -ox, -oy, mPaint);
                    mPaintBitmap = bit;
                    mMatrix = new Matrix(matrix);
                    break;
                case 3:
                    mMatrix = new Matrix(matrix);
                    break;
            }
        }
    }

    private class CommandStack{
        ArrayList<CommandParams> mCommands = new ArrayList<CommandParams>();
        int position=0;

        public void reset(){
            position = 0;
            mCommands.clear();
        }
        public void add(List<TimedPoint> line, float lineWidth, int color){
            // position counts the applied commands. Adding a new one drops everything from
            // position up, so redo is lost after any new stroke, pan or zoom.
            for(int i = mCommands.size() - 1;i >= position; --i) mCommands.remove(i);
            mCommands.add(new CommandParams(line, lineWidth, color));
            ++position;
        }

        public void add(Matrix matrix){
            for(int i = mCommands.size() - 1;i >= position; --i) mCommands.remove(i);
            mCommands.add(new CommandParams(matrix));
            ++position;
        }
        public void add(Size size, float ox, float oy, Matrix matrix){
            for(int i = mCommands.size() - 1;i >= position; --i) mCommands.remove(i);
            mCommands.add(new CommandParams(size, ox, oy, matrix));
            ++position;
        }

        /**
         * Undo rebuilds from nothing instead of reversing one step. The bitmap goes back to the
         * origin image, the matrix to identity, and every command below position is replayed in
         * order. Matrix commands hold absolute matrices, so replay must start from identity to
         * land on the same view.
         */
        public void undo(){
            if(position==0) return;
            --position;

            // clear() also calls setIsEmpty(true), so the listener gets onClear on every undo,
            // then onPaint while applied commands remain.
            clear();
            mMatrix = new Matrix();
            for(int i = 0;i < position; ++i)
                mCommands.get(i).draw();
            mMatrix.invert(mInvert);
            if(position > 0) setIsEmpty(false);

            invalidate();
        }
        public void redo(){
            if(position==mCommands.size()) return;
            mCommands.get(position).draw();
            ++position;
            mMatrix.invert(mInvert);

            invalidate();
        }

        public boolean isStart(){return position==0;}
        public boolean isEnd(){return position==mCommands.size();}
    }

    public void undo(){
        mStack.undo();
    }
    public void redo(){
        mStack.redo();
    }

    public boolean isStart(){return mStack.isStart();}
    public boolean isEnd(){return mStack.isEnd();}

    /**
     * Listener for getting informed when user starts/stops to write the signature.
     */
    private OnPaintListener mOnPaintListener;

    /**
     * the area the signature should be cropped to
     */
    private final RectF mDirtyRect;

    /**
     * Constructor.
     *
     * @param context the context of the view
     * @param attrs   the attrs of the view
     */
    public PaintView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Read pen color from attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SignatureView,
                0, 0);
        try {
            mPaint.setColor(a.getColor(R.styleable.SignatureView_penColor, Color.BLACK));
        } finally {
            a.recycle();
        }

        mPaint.setAntiAlias(true);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

        mDirtyRect = new RectF();

        this.clear();

        moveListener = new MoveListener();
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * 리소스 ID로 그리기에 사용될 Color값을 세팅한다.
     *
     * @param resourceColorId 그리기에 사용될 Color의 리소스 ID
     *
     * @see PaintView#setPenColor(int)
     */
    public void setPenColorRes(final int resourceColorId) {
        try {
            setPenColor(ContextCompat.getColor(getContext(), resourceColorId));
        } catch (Resources.NotFoundException e) {
            setPenColor(ContextCompat.getColor(getContext(), R.color.black));
        }
    }

    /**
     * 그리기에 사용될 Color값을 세팅한다.
     *
     * @param color : 사용할 Color값
     *
     * @see PaintView#setPenColorRes(int)
     */
    public void setPenColor(final int color) {
        mPaint.setColor(color);
    }

    /**
     * 지운다.
     */
    public void clear() {
        mPoints = new ArrayList<TimedPoint>();
        mPath.reset();
        // The bitmap is only rebuilt when one exists, so the call from the constructor creates no
        // bitmap before the view has a size.
        if(mPaintBitmap!=null) {
            mPaintBitmap = null;
            ensureSignatureBitmap();
        }

        this.setIsEmpty(true);
        invalidate();
    }

    /**
     * 이벤트를 처리한다.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // In ZOOM mode touches only pan and scale, and no stroke is drawn.
        if(mCmd == COMMAND.ZOOM){
            boolean bStatus;
            bStatus = scaleGestureDetector.onTouchEvent(event);
            // Every event reaches the scale detector first. While a pinch is active the pan
            // listener is skipped by the short-circuit, so two-finger motion does not also pan.
            bStatus = (!inScale && moveListener.onTouchEvent(event)) || bStatus;
            return bStatus || super.onTouchEvent(event);
        }

        float eventX = event.getX();
        float eventY = event.getY();

        // Map view coordinates into bitmap coordinates.
        float[] pt = {eventX, eventY};
        // onDraw shows the bitmap through mMatrix, so touch points go through its inverse to land
        // in bitmap pixels. mInvert is only refreshed after undo, redo and the end of a pan or
        // zoom.
        mInvert.mapPoints(pt);
        final TimedPoint timedPoint = new TimedPoint(pt[0], pt[1]);

        switch (event.getAction()) {
            // The down point goes into both mPoints and mLine twice. addPoint draws nothing until
            // it holds more than two points. mLine keeps the same doubling, so replay through
            // addPoint gives the same curve as the live stroke.
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);

                mPoints.clear();
                mPath.moveTo(pt[0], pt[1]);
                mLastTouch = pt;

                addPoint(timedPoint);

                // A fresh list is made for each stroke because the finished list is handed to
                // mStack by reference at ACTION_UP and must not change afterwards.
                mLine = new ArrayList<TimedPoint>();
                mLine.add(timedPoint);

                // Call this before adding point
                resetDirtyRect(pt[0], pt[1]);
                addPoint(timedPoint);

                mLine.add(timedPoint);

                break;

            case MotionEvent.ACTION_MOVE:
                resetDirtyRect(pt[0], pt[1]);

                addPoint(timedPoint);
                mLine.add(timedPoint);

                break;

            case MotionEvent.ACTION_UP:
                resetDirtyRect(pt[0], pt[1]);

                addPoint(timedPoint);
                mLine.add(timedPoint);
                // The finished stroke goes onto the undo stack with the pen width and color in use
                // now.
                mStack.add(mLine, mPenWidth, mPaint.getColor());

                getParent().requestDisallowInterceptTouchEvent(true);

                setIsEmpty(false);
                break;

            default:
                // Other actions, such as cancel, are not consumed and trigger no redraw.
                return false;
        }

        // The dirty rect is padded by the pen width on each side so the stroke's round edges are
        // repainted too.
        invalidate(
                (int) (mDirtyRect.left - mPenWidth),
                (int) (mDirtyRect.top - mPenWidth),
                (int) (mDirtyRect.right + mPenWidth),
                (int) (mDirtyRect.bottom + mPenWidth));

        return true;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (mPaintBitmap != null) {
            canvas.drawBitmap(mPaintBitmap, mMatrix, mPaint);
        }
    }

    /**
     * 그리기 혹은 지우기 등의 변화가 있을 경우 호출되는 리스너를 세팅한다.
     *
     * @param onPaintListener : 그리기 혹은 지우기 등의 변화가 있을 경우 호출되는 리스너
     */
    public void setOnPaintListener(final OnPaintListener onPaintListener) {
        mOnPaintListener = onPaintListener;
    }

    /**
     * 비어있는지 확인한다.
     *
     * @return : 비어있으면 true, 내용이 있으면 false를 리턴한다.
     */
    public boolean isEmpty() {
        return mIsEmpty;
    }
    /**
     * Unlike isEmpty, this reflects only whether any command is applied in the undo stack.
     */
    public boolean empty(){return mStack.position == 0;}

    /**
     * Set the view to the empty state
     */
    public void reset(){
        // The stack is cleared as well, so nothing from before can be undone.
        setSignatureBitmap(null);
        mStack.reset();
    }
    /* *
     * Get the signature bitmap.
     * This bitmap can be used to be saved as an image. The return bitmap has white background.
     *
     * @return the signature
     */
    public Bitmap getSignatureBitmap() {
        Bitmap transparent = getTransparentSignatureBitmap();
        Bitmap originalBitmap = Bitmap.createBitmap(transparent.getWidth(), transparent.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(originalBitmap);
        // White goes under the transparent strokes, giving an opaque image of the same size.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(transparent, 0, 0, null);
        return originalBitmap;
    }
    /**
     * set empty to signature
     * @param signature that has no background
     */
    public void setSignatureBitmap(Bitmap signature) {
        if(signature==null){
            _signature = null;
            mOriginBitmap = null;
            mPoints = new ArrayList<TimedPoint>();
            mPath.reset();
            mPaintBitmap = null;
            // Before layout the bitmap comes later, with the view's size.
            if(getWidth() > 0 && getHeight() > 0)
                ensureSignatureBitmap();

            setIsEmpty(true);
            invalidate();
        }
        else {
            // Kept pending until the view has a size; setOriginBitmap does nothing while getWidth
            // or getHeight is 0.
            _signature = signature;
            setOriginBitmap(getWidth(), getHeight());
        }
    }

    /**
     * A zero width or height means the view has no size yet. The pending signature then stays in
     * _signature and onSizeChanged applies it. Example: a 300x200 signature in a 400x150 view
     * gives w=400 and h=200, with the signature drawn at (50, 0). When the signature covers both
     * dimensions it becomes the origin bitmap as is.
     */
    void setOriginBitmap(int w, int h){
        if (_signature != null && w!=0 && h!=0) {
            // A dimension the signature already covers keeps the signature's size.
            if(_signature.getWidth()>=w)
                w=0;
            if(_signature.getHeight()>=h)
                h=0;

            if(w>0 || h>0) {
                if(w==0) w = _signature.getWidth();
                if(h==0) h = _signature.getHeight();
                try {
                    mOriginBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(mOriginBitmap);
                    canvas.drawBitmap(_signature, (w - _signature.getWidth()) / 2, (h - _signature.getHeight()) / 2, null);
                }
                catch(Exception e){ System.out.println(e); }
            }
            else  mOriginBitmap = _signature;

            _signature = null;
            mPoints = new ArrayList<TimedPoint>();
            mPath.reset();
            mPaintBitmap = null;
            ensureSignatureBitmap();

            setIsEmpty(true);
            invalidate();
        }
    }
    /**
     * Called when the view size changes.
     * @param w : changed width
     * @param h : changed height
     * @param oldw : original width
     * @param oldh : original height
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setOriginBitmap(w, h);
    }

    /**
     * Get the signature bitmap.
     * This bitmap can be used to be saved as an image. The return bitmap doesn't have background.
     *
     * @return the signature
     */
    public Bitmap getTransparentSignatureBitmap() {
        ensureSignatureBitmap();
        return mPaintBitmap;
    }

    /**
     * Get the signature bitmap.
     * This bitmap can be used to be saved as an image. The return bitmap doesn't have background.
     *
     * @param trimBlankSpace     true이면 그려진 영역만 잘라서 리턴한다.
     * @return the signature, or null if nothing is drawn
     */
    public Bitmap getTransparentSignatureBitmap(boolean trimBlankSpace) {
        if (trimBlankSpace == false) {
            return getTransparentSignatureBitmap();
        }

        ensureSignatureBitmap();
        int height = mPaintBitmap.getHeight();
        int width = mPaintBitmap.getWidth();
        int mminX = Integer.MAX_VALUE, mminY = Integer.MAX_VALUE, mmaxX = Integer.MIN_VALUE, mmaxY = Integer.MIN_VALUE;
        boolean bflag = false;

        for (int i = 0; i < width; i++){
            for (int j = 0; j < height; j++){
                // Only pixels equal to 0 count as blank. The left edge is found first, and the
                // other scans start from what is already known. With no drawn pixel the result is
                // null.
                if(mPaintBitmap.getPixel(i, j)!=0){
                    mminX = i;
                    bflag = true;
                    break;
                }
            }
            if(bflag) break;
        }
        if(bflag==false) return null;

        for (int j = 0; j < height; j++){
            for (int i = mminX; i < width; i++){
                if(mPaintBitmap.getPixel(i, j)!=0){
                    mminY = j;
                    break;
                }
            }
            if(mminY!=Integer.MAX_VALUE) break;
        }

        for (int i = width - 1; i >= mminX; --i){
            for (int j = mminY; j < height; j++){
                if(mPaintBitmap.getPixel(i, j)!=0){
                    mmaxX = i;
                    break;
                }
            }
            if(mmaxX != Integer.MIN_VALUE) break;
        }

        for (int j = height - 1; j >= mminY;--j){
            for (int i = mminX; i <= mmaxX; i++){
                if(mPaintBitmap.getPixel(i, j)!=0){
                    mmaxY = j;
                    break;
                }
            }
            if(mmaxY != Integer.MIN_VALUE) break;
        }

        return Bitmap.createBitmap(mPaintBitmap, mminX, mminY, mmaxX - mminX, mmaxY - mminY);
    }

    /**
     * 원하는 점을 Path에 추가한다.
     *
     * @param newPoint : 추가할 points
     */
    private void addPoint(final TimedPoint newPoint) {
        // Verify that if we have points to use to make a curve
        mPoints.add(newPoint);
        // mPoints is a sliding window of four points. The curve runs from the second point to the
        // third, with control points taken from their neighbors.
        if (mPoints.size() > 2) {
            if (mPoints.size() == 3) {
                mPoints.add(0, mPoints.get(0)); // To ensure we have 4 points
            }

            // Point to start curve from
            TimedPoint startPoint = mPoints.get(1);

            // Get control point (and set the correct one to QUAD)
            ControlTimedPoints tmp = calculateCurveControlPoints(mPoints.get(0), startPoint, mPoints.get(2));
            TimedPoint c2 = tmp.c2;

            // Create the bezier
            tmp = calculateCurveControlPoints(startPoint, mPoints.get(2), mPoints.get(3));
            TimedPoint c1 = tmp.c1;

            // Add the Bezier to the buffer (through which it's added to the path)
            final Bezier curve = new Bezier(startPoint, c2, c1, mPoints.get(2));
            addBezier(curve, mPenWidth);

            // Remove the first element from the list, so that we always have no more than 4 mPoints in mPoints array
            mPoints.remove(0);
        }
    }

    /**
     * 원하는  Bezier를 mPaintBitmapCanvas에 추가한다.
     *
     * @param curve : 추가할 Bezier
     */
    private void addBezier(Bezier curve, float penWidth) {
        ensureSignatureBitmap();

        float originalWidth = mPaint.getStrokeWidth();
        // This takes about one sample per unit of curve length, so a curve shorter than 1 draws
        // nothing. t stops before 1, leaving the end point to be drawn as the next curve's start.
        float stepNum = (float) Math.floor(curve.length());
        for (int i = 0; i < stepNum; i++) {
            float t = (float) i / stepNum;
            float tt = t * t;
            float ttt = tt * t;
            float u = 1 - t;
            float uu = u * u;
            float uuu = uu * u;

            float x = uuu * curve.startPoint.x;
            x += 3 * uu * t * curve.control1.x;
            x += 3 * u * tt * curve.control2.x;
            x += ttt * curve.endPoint.x;

            float y = uuu * curve.startPoint.y;
            y += 3 * uu * t * curve.control1.y;
            y += 3 * u * tt * curve.control2.y;
            y += ttt * curve.endPoint.y;

            // Change the pen width
            // 펜의 굵기를 변경한다.
            mPaint.setStrokeWidth(penWidth);

            mPaintBitmapCanvas.drawPoint(x, y, mPaint);
            expandDirtyRect(x, y);
        }

        // Replace original value
        // 원래 값으로 교체한다.
        mPaint.setStrokeWidth(originalWidth);
    }

    /**
     * 주어진 위치에서 Bezier 컨트롤 포인트를 계산하여 가져온다.
     *
     * @param s1 : 이전 포인트
     * @param s2 : 현재 포인트
     * @param s3 : 이후 포인트
     *
     * @return : 계산한 컨트롤 포인트의 리스트
     */
    private ControlTimedPoints calculateCurveControlPoints(TimedPoint s1, TimedPoint s2, TimedPoint s3) {
        // Returns the control points on either side of s2. These are the midpoints of s1-s2 and
        // s2-s3, shifted so that the point dividing them in the ratio of the two segment lengths
        // lies on s2. Example: s1=(0,0), s2=(10,0), s3=(30,0) gives midpoints (5,0) and (20,0),
        // k=2/3 and cm=(10,0), so there is no shift.
        float dx1 = s1.x - s2.x;
        float dy1 = s1.y - s2.y;
        float dx2 = s2.x - s3.x;
        float dy2 = s2.y - s3.y;

        TimedPoint m1 = new TimedPoint((s1.x + s2.x) / 2.0f, (s1.y + s2.y) / 2.0f);
        TimedPoint m2 = new TimedPoint((s2.x + s3.x) / 2.0f, (s2.y + s3.y) / 2.0f);

        float l1 = (float) Math.sqrt((dx1 * dx1) + (dy1 * dy1));
        float l2 = (float) Math.sqrt((dx2 * dx2) + (dy2 * dy2));

        float dxm = (m1.x - m2.x);
        float dym = (m1.y - m2.y);
        float k = l2 / (l1 + l2);
        TimedPoint cm = new TimedPoint(m2.x + dxm * k, m2.y + dym * k);

        float tx = s2.x - cm.x;
        float ty = s2.y - cm.y;

        return new ControlTimedPoints(new TimedPoint(m1.x + tx, m1.y + ty), new TimedPoint(m2.x + tx, m2.y + ty));
    }

    /**
     * 그려진 영역의 면적을 확장한다.
     *
     * @param x : X축 좌표
     * @param y : Y축 좌표
     */
    private void expandDirtyRect(float x, float y) {
        // Each axis extends only one side per point. resetDirtyRect has already made the rect span
        // the latest segment before points are added.
        if (x < mDirtyRect.left) {
            mDirtyRect.left = x;
        }
        else if (x > mDirtyRect.right) {
            mDirtyRect.right = x;
        }

        if (y < mDirtyRect.top) {
            mDirtyRect.top = y;
        }
        else if (y > mDirtyRect.bottom) {
            mDirtyRect.bottom = y;
        }
    }

    /**
     * 영역을 다시 잡는다.
     *
     * @param eventX : 유저이벤트의 x
     * @param eventY : 유저이벤트의 y
     */
    private void resetDirtyRect(float eventX, float eventY) {
        // mLastTouch was set when the ACTION_DOWN
        // motion event occurred.
        float[] mmin = {Math.min(mLastTouch[0], eventX), Math.min(mLastTouch[1], eventY)}, mmax={Math.max(mLastTouch[0], eventX), Math.max(mLastTouch[1], eventY)};
        // Both corners go back through mMatrix, so the rect ends up in view coordinates for
        // invalidate.
        mMatrix.mapPoints(mmin);
        mMatrix.mapPoints(mmax);
        mDirtyRect.left = mmin[0];
        mDirtyRect.right = mmax[0];
        mDirtyRect.top = mmin[1];
        mDirtyRect.bottom = mmax[1];
    }

    /**
     * 비었음에 대한 부분을 재설정한다.
     *
     * @param isEmpty : 비었으면 true, 비지 않았으면 false
     */
    private void setIsEmpty(boolean isEmpty) {
        mIsEmpty = isEmpty;
        if (mOnPaintListener != null) {
            if (isEmpty) {
                mOnPaintListener.onClear();
            } else {
                mOnPaintListener.onPaint();
            }
        }
    }

    public void setCommand(COMMAND cmd){
        mCmd = cmd;
    }
    public COMMAND getCommand() { return mCmd; }

    public void setPenWidth(float w){ mPenWidth = w; }

    /**
     * 아직 서명된 비트맵이 만들어지지 않았다면 만들어준다.
     */
    private void ensureSignatureBitmap() {
        if (mPaintBitmap == null) {
            if(mOriginBitmap != null) {
                // Drawing happens on a mutable copy, so strokes never touch mOriginBitmap and
                // clear() returns to the loaded signature. Without an origin the bitmap takes the
                // view's size, which must be nonzero for createBitmap.
                mPaintBitmap = mOriginBitmap.copy(mOriginBitmap.getConfig(), true);
            }
            else
                mPaintBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mPaintBitmapCanvas = new Canvas(mPaintBitmap);
        }
    }

    /**
     * 원하는 Dp값을 Pixel값으로 변경해 리턴한다.
     *
     * @param dp : 변경하고자 하는 Dp값
     *
     * @return 계산한 Dp값에 맞는 Pixel값을 리턴한다.
     */
    private int convertDpToPx(float dp) {
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();
            mMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());

            invalidate();

            inScale = true;
            return true;
        }
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            inScale = true;
            return super.onScaleBegin(detector);
        }
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            // Maps the view's corners into bitmap pixels and takes the union with the bitmap.
            // Example: a 1000x800 bitmap whose view corners map to (-200,-50) and (900,700) grows
            // to 1200x850. The old picture is drawn at (200,50), and preTranslate(-200,-50) keeps
            // it where it appeared on screen.
            mMatrix.invert(mInvert);

            int w = mPaintBitmap.getWidth(), h = mPaintBitmap.getHeight();

            float[] mBoundminf = {0, 0}, mBoundmaxf = {getWidth(), getHeight()};
            mInvert.mapPoints(mBoundminf);
            mInvert.mapPoints(mBoundmaxf);
            float mBoundminfx = Math.min(mBoundminf[0], 0.0f);
            float mBoundmaxfx = Math.max(mBoundmaxf[0], (float)w);
            float mBoundminfy = Math.min(mBoundminf[1], 0.0f);
            float mBoundmaxfy = Math.max(mBoundmaxf[1], (float)h);

            // Grow the bitmap when the visible area reaches beyond it.
            if(mBoundmaxfx - mBoundminfx > w || mBoundmaxfy - mBoundminfy > h) {
                int ww = Math.round(mBoundmaxfx - mBoundminfx), hh = Math.round(mBoundmaxfy - mBoundminfy);
                Size bounds = new Size(ww, hh);
                Bitmap bit = Bitmap.createBitmap(bounds.getWidth(), bounds.getHeight(), Bitmap.Config.ARGB_8888);
                mPaintBitmapCanvas.setBitmap(bit);
                mPaintBitmapCanvas.drawBitmap(mPaintBitmap, -mBoundminfx, -mBoundminfy, mPaint);
                mPaintBitmap = bit;
                if(mBoundminfx < 0 || mBoundminfy < 0) {
                    mMatrix.preTranslate(mBoundminfx, mBoundminfy);
                }
                // The growth is recorded with the translated matrix so undo and redo can repeat
                // it; otherwise only the matrix is recorded.
                mStack.add(bounds, mBoundminfx, mBoundminfy, mMatrix);
            }
            else mStack.add(mMatrix);


            mMatrix.invert(mInvert);
            // Pan and zoom also mark the view as not empty and fire onPaint, even without strokes.
            setIsEmpty(false);
            inScale = false;
        }
    }
    private class MoveListener{
        boolean bMoved = false;
        float mLastX, mLastY;

        boolean onTouchEvent(MotionEvent event){
            // A second finger cancels the pan until the next down, so the finger left after a
            // pinch does not move the picture.
            if(event.getPointerCount() > 1) {
                bMoved = false;
                return false;
            }
            float[] t = {event.getX(), event.getY()};
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    bMoved = true;
                    onMoveBegin(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(bMoved && (t[0] != mLastX || t[1] != mLastY))
                        onMove(event, t[0] - mLastX, t[1] - mLastY);
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap with no movement still reaches onMoveEnd and records a matrix command.
                    if(bMoved) {
                        if(t[0] != mLastX || t[1] != mLastY)
                            onMove(event, t[0] - mLastX, t[1] - mLastY);
                        onMoveEnd(event);
                        bMoved = false;
                    }
                    break;
                default:
                    return false;
            }
            // Updated on every handled event, so each onMove gets the step since the previous
            // event.
            mLastX = t[0];
            mLastY = t[1];

            return true;
        }
        public boolean onMoveBegin(MotionEvent e){
            System.out.println("onMoveBegin");
            return true;
        }
        public boolean onMove(MotionEvent e, float dx, float dy){
            mMatrix.postTranslate(dx, dy);
            invalidate();
            return true;
        }
        public void onMoveEnd(MotionEvent e){
            mMatrix.invert(mInvert);

            int w = mPaintBitmap.getWidth(), h = mPaintBitmap.getHeight();
            float[] mBoundminf = {0, 0}, mBoundmaxf = {getWidth(), getHeight()};

            mInvert.mapPoints(mBoundminf);
            mInvert.mapPoints(mBoundmaxf);

            float mBoundminfx = Math.min(mBoundminf[0], 0.0f);
            float mBoundmaxfx = Math.max(mBoundmaxf[0], (float)w);
            float mBoundminfy = Math.min(mBoundminf[1], 0.0f);
            float mBoundmaxfy = Math.max(mBoundmaxf[1], (float)h);

            // Grow the bitmap when the visible area reaches beyond it.
            if(mBoundmaxfx - mBoundminfx > w || mBoundmaxfy - mBoundminfy > h) {
                int ww=Math.round(mBoundmaxfx - mBoundminfx), hh=Math.round(mBoundmaxfy - mBoundminfy);
                Size bounds = new Size(ww, hh);
                Bitmap bit = Bitmap.createBitmap(bounds.getWidth(), bounds.getHeight(), Bitmap.Config.ARGB_8888);
                mPaintBitmapCanvas.setBitmap(bit);
                mPaintBitmapCanvas.drawBitmap(mPaintBitmap, -mBoundminfx, -mBoundminfy, mPaint);
                mPaintBitmap = bit;
                if(mBoundminfx < 0 || mBoundminfy < 0) {
                    mMatrix.preTranslate(mBoundminfx, mBoundminfy);
                }
                mStack.add(bounds, mBoundminfx, mBoundminfy, mMatrix);
            }
            else mStack.add(mMatrix);
            System.out.println("onMoveEnd");

            mMatrix.invert(mInvert);
            setIsEmpty(false);
        }
    }
}
