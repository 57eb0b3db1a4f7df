/*
 * Draws a scrolling line chart of a fixed-length buffer of samples over a grey grid on an Android
 * SurfaceView. While the surface exists, a background thread locks the canvas and calls plotCurve
 * about every 100 ms; surfaceCreated starts that thread and surfaceDestroyed stops it and waits
 * for it to end. CurveData keeps the samples in first-in, first-out order, and its single-value
 * setter also resets the vertical range. CurveProperty holds the chart geometry that plotCurve
 * recomputes from the view width on every frame. The mDataPoint array is shared: CurveData sizes
 * it to match the samples, and plotCurve fills it with pixel positions before drawing a dot at
 * each one.
 */
package com.ixvonor.datagraphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixvonor.wdluo.redwoods.MainDisplayFragment;
import com.ixvonor.wdluo.redwoods.R;

/**
 * 绘制基本图形
 *
 */
public class CurveSurfaceView extends SurfaceView implements SurfaceHolder.Callback{

    private SurfaceHolder holder;

    private WaveFormThread plot_thread;

    /**
     * The 100 by 100 starting size is only a placeholder, since plotCurve calls setSize before
     * each frame.
     */
    CurveProperty mCurveProperty = new CurveProperty(100, 100);
    CurvePoint mCurvePoint = new CurvePoint();
    /**
     * Starts with 60 zero samples; the CurveData constructor also creates mDataPoint with one
     * Point per sample.
     */
    public CurveData mCurveData = new CurveData(60, 0);
    /**
     * Holds one screen position per sample, written during the line pass of plotCurve and read by
     * the dot pass.
     */
    Point mDataPoint[];

    /**
     * The bottom and top of the vertical scale, changed through setRange and read on every frame.
     */
    double maxValue = 100;
    double minValue = 0;

    public boolean drawState = true;  //指示是否执行界面刷新绘图

    /**
     *
     * @param context contexted.
     * @param newAttrs Attributes set.
     */
    public CurveSurfaceView(Context context, AttributeSet newAttrs) {
        super(context, newAttrs);
        holder = getHolder();
        holder.addCallback(this);
    }
    public class WaveFormThread extends Thread {
        private SurfaceHolder holder;
        private CurveSurfaceView plot_area;
        /**
         * The flag is volatile so the drawing thread sees a stop request made from another thread.
         */
        private volatile boolean _run = false;
        public WaveFormThread(SurfaceHolder h, CurveSurfaceView p) {
            holder = h;
            plot_area = p;
        }
        public void setRunning(boolean b) {
            _run = b;
        }
        @Override
        public void run() {
            while (_run) {
                Canvas c = null;
                try {
                    // lockCanvas can return null while the surface is not ready; plotCurve
                    // returns early in that case.
                    c = holder.lockCanvas(null);

                    synchronized (holder) {
                        plot_area.plotCurve(c);
                    }
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                    if (c != null) {
                        holder.unlockCanvasAndPost(c);
                    }
                }
                try {
                    // Each pass waits 100 ms, so the chart redraws at most about ten times a
                    // second. An interrupt is printed and the loop goes on; only the running flag
                    // ends it.
                    Thread.sleep(100L);
                } catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A Thread cannot be started twice, so each new surface gets a new drawing thread.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        plot_thread = new WaveFormThread(holder, this);
        plot_thread.setRunning(true);
        plot_thread.start();
        Log.i("Main","surfaceCreated");
    }

    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
    }

    /**
     * The flag is cleared before the join so that the loop can exit. The join is retried after an
     * interrupt, so this method returns only once the thread has stopped touching the surface.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        plot_thread.setRunning(false);
        while (retry) {
            try {
                plot_thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
        Log.i("Main","surfaceDestroyed");
    }

    @Override
    public void onDraw(Canvas canvas) {
        plotCurve(canvas);
    }

    /**
     * Chart geometry in pixels. For w 900 and h 300, width is 900 - 1 - 100 = 799 and height is
     * 299. That gives rowHeight 299 / 4 = 74 and columnWidth 799 / 6 = 133, and integer division
     * leaves the remainder in the last cell.
     */
    public class CurveProperty {
        public int formLineWidth = 1;  //线条宽度
        public int curveLineWidth = 2;
        public int dataPointSize = 6;
        public int height;
        public int width;
        public int rowCount = 4;//格子数
        public int columnCount = 6;

        public int rowHeight;
        public int columnWidth;
        public int formXOffset = 100; //留出最大值和最小值显示空间
        public int formLineColor = Color.GRAY;//表格颜色
        public int formLineColorAlpha = 255;
        /**
         * The alpha byte of this colour is zero, so the curve only shows because plotCurve calls
         * setAlpha with curveLineColorAlpha after setColor.
         */
        public int curveLineColor = 0x98CA;
        public int curveLineColorAlpha = 255;
        public int backgroundColor = getResources().getColor(R.color.black_table);//背景颜色
        public int dataPointColor = 0x98CA;
        public int dataPointColorAlpha = 255;

        CurveProperty(int w, int h){
            height = h - formLineWidth;
            width = w - formLineWidth - formXOffset;

            rowHeight = height / rowCount;
            columnWidth = width / columnCount;
        }

        void setSize(int w, int h){
            height = h - formLineWidth;
            width = w - formLineWidth - formXOffset;

            rowHeight = height / rowCount;
            columnWidth = width / columnCount;
        }

        int getCurveWidth(){
            return width;
        }

        int getCurveHeight(){
            return height;
        }
    }

    public class CurvePoint {
        /**
         * The same point is reused, first as the grid's top-left corner and then as the curve's
         * bottom-left baseline.
         */
        public Point formStartPoint = new Point(50,0); //表头显示数字留出显示空间
        public Point tickTexttPoint[] = new Point[9];

        CurvePoint() {
            for (int i=0; i<tickTexttPoint.length; i++) {
                tickTexttPoint[i] = new Point(0,0);
            }
        }
    }

    /**
     * A fixed-length window of samples; new values enter at the end and push the oldest ones out
     * of the front.
     */
    public class CurveData {
        double mData[];
        public CurveData(int length, double value) {
            mData = new double[length];
            mDataPoint = new Point[length];

            for (int i=0; i<mData.length; i++) {
                mData[i] = value;
                mDataPoint[i] = new Point();
            }
        }

        /*输入数组*/
        public void setData(double[] value) {//数组长度，先进先出
            // A longer input replaces the whole buffer and sets its length to the input's length.
            if(value.length > mData.length){
                setLength(value.length);
                // mDataPoint is replaced here so it keeps one point per sample; plotCurve
                // indexes both arrays with the same bounds.
                mDataPoint = new Point[value.length];
                for (int i=0; i<value.length; i++) {
                    mData[i] = value[i];
                    mDataPoint[i] = new Point();
                }
            }else{
                // Shifts the kept samples left by the input length. With 60 samples and one new
                // value, entries 1 to 59 move to 0 to 58 and the value lands in slot 59.
                for(int i=0; i< mData.length-value.length; i++){
                    mData[i]=mData[value.length+i];
                }

                for(int i=0; i<value.length; i++){
                    mData[mData.length-value.length+i]=value[i];
                }
            }
        }

        /*输入数值*/
        public void setData(double value) {
            double []tmp=new double[1];
            tmp[0]=value;

            setData(tmp);
            double max=0.0, min=0.0;
            for(int i=0; i<mData.length; i++){
                if(mData[i] > max){
                    max=mData[i];
                }
                if(mData[i] < min){
                    min=mData[i];
                }
            }
            if(max > MainDisplayFragment.mDialPlateSurfaceView.getRangeMaxValue()){
                setRange(min,max);
            }else{
                setRange(min,MainDisplayFragment.mDialPlateSurfaceView.getRangeMaxValue());//最大值更新
            }
        }
        void setLength(int length){
            System.out.println("调试标志：设置长度"+length);
            double oldData[] = new double[mData.length];
            for(int i=0; i<mData.length; i++){
                oldData[i]=mData[i];
            }

            //延长数组
            if(length > mData.length){
                mData = new double[length];
                for(int i=0; i<oldData.length; i++){
                    mData[i]=oldData[i];
                }

                for(int i=oldData.length; i<length; i++){
                    mData[i]=oldData[oldData.length-1];
                }
            }else{  //截取数组
                mData = new double[length];
                int dstIndex = 0;
                for(int srcIndex=oldData.length-length; srcIndex<oldData.length; srcIndex++){
                    mData[dstIndex++] = oldData[srcIndex];
                }
            }
        }

        int getLength(){
            return mData.length;
        }

    }

    public void setDrawState(boolean b ){
        drawState = b;
    }


    /**
     * Does nothing when no canvas was locked or drawing is switched off.
     */
    public void plotCurve(Canvas canvas) {

        if (canvas == null || drawState == false) {
            return;
        }

        // The chart is always one third as tall as it is wide, whatever the view's own height.
        mCurveProperty.setSize(getWidth(), getWidth()/3); //控制图表大小
        if (getWidth() <= 0) {
            return;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true); //抗锯齿
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(mCurveProperty.backgroundColor);
        paint.setStyle(Paint.Style.FILL);

        // Fills the whole view, so the area below the chart is painted with the background too.
        canvas.drawRect(new Rect(0,0, getWidth(), getHeight()), paint);

        /* 绘制表格 */
        paint.setColor(mCurveProperty.formLineColor);//表格颜色
        paint.setAlpha(mCurveProperty.formLineColorAlpha);//表格透明
        paint.setStrokeWidth(mCurveProperty.formLineWidth);//表格粗细
        paint.setStyle(Paint.Style.FILL);

        // Shifts the grid right by half of formXOffset, leaving a 50-pixel margin for the range
        // labels on the left.
        mCurvePoint.formStartPoint.set(mCurveProperty.formLineWidth + (mCurveProperty.formXOffset>>1),
                mCurveProperty.formLineWidth);
        int l = mCurvePoint.formStartPoint.x;
        int t = mCurvePoint.formStartPoint.y;
        int r = mCurvePoint.formStartPoint.x + mCurveProperty.width - mCurveProperty.formLineWidth * 2;
        int b = mCurvePoint.formStartPoint.y + mCurveProperty.height - mCurveProperty.formLineWidth * 2;

        paint.setStyle(Paint.Style.STROKE);

        /*绘制边框*/
        canvas.drawRect(l, t, r, b, paint);
        paint.setStyle(Paint.Style.FILL);

        /*绘制水平格子*/
        for (int i=1; i<mCurveProperty.rowCount; i++) {
            canvas.drawLine(mCurvePoint.formStartPoint.x,
                    mCurvePoint.formStartPoint.y + mCurveProperty.rowHeight * i,
                    mCurvePoint.formStartPoint.x + mCurveProperty.width,
                    mCurvePoint.formStartPoint.y + mCurveProperty.rowHeight * i, paint);
        }

        /*绘制垂直格子*/
        for (int i=1; i<mCurveProperty.columnCount; i++) {
            canvas.drawLine(mCurvePoint.formStartPoint.x + mCurveProperty.columnWidth * i,
                    mCurvePoint.formStartPoint.y,
                    mCurvePoint.formStartPoint.x + mCurveProperty.columnWidth * i,
                    mCurvePoint.formStartPoint.y +mCurveProperty.height, paint);
        }


        /* 绘制曲线 */
        paint.setColor(mCurveProperty.curveLineColor);
        paint.setAlpha(mCurveProperty.curveLineColorAlpha);
        paint.setStrokeWidth(mCurveProperty.curveLineWidth);
        paint.setStyle(Paint.Style.FILL);

        // Moves the origin to the grid's bottom edge, because screen y grows downward and each
        // value is subtracted from this baseline.
        mCurvePoint.formStartPoint.set(mCurveProperty.formXOffset>>1, mCurveProperty.height);

        for (int i=0; i<mCurveData.mData.length - 1; i++) {

            // Sample i sits at width * i / (n - 1), worked out in integer arithmetic before the
            // float conversion. With width 799 and 60 samples, the second sample lands at 50 + 13.
            float startX = mCurvePoint.formStartPoint.x + mCurveProperty.width*i/(mCurveData.mData.length-1);
            // Values are scaled by height/(max - min) from the bottom edge, which stands for
            // minValue, so a negative minimum stays inside the grid.
            float startY = mCurvePoint.formStartPoint.y - (float)((mCurveData.mData[i]-minValue)*mCurveProperty.height/(maxValue-minValue));
            float stopX  = mCurvePoint.formStartPoint.x + mCurveProperty.width*(i+1)/(mCurveData.mData.length-1);
            float stopY  = mCurvePoint.formStartPoint.y - (float)((mCurveData.mData[i+1]-minValue)*mCurveProperty.height/(maxValue-minValue));

            // Each segment stores its start point, and the last segment also stores its end point,
            // so every sample gets a position.
            mDataPoint[i].set((int)startX, (int)startY);
            if(i == mCurveData.mData.length - 2) {
                mDataPoint[i+1].set((int)stopX, (int)stopY);
            }

            canvas.drawLine(startX, startY, stopX, stopY, paint);
        }

        /* 绘制数据点 */
        paint.setColor(mCurveProperty.dataPointColor);
        paint.setAlpha(mCurveProperty.dataPointColorAlpha);
        // drawPoint draws dots as large as the stroke width, so dataPointSize sets the dot
        // diameter.
        paint.setStrokeWidth(mCurveProperty.dataPointSize);
        paint.setStyle(Paint.Style.FILL);

        for(int i=0; i<mCurveData.mData.length; i++){
            canvas.drawPoint(mDataPoint[i].x, mDataPoint[i].y, paint);
        }
    }

    /**
     * The new range takes effect on the next frame drawn.
     */
    public void setRange(double min, double max) {
        minValue = min;
        maxValue = max;
    }

    /**
     * Adds up the rounded-up width of each character. Character widths of 5.2 and 5.2 give 6 + 6 =
     * 12. A null or empty string gives 0.
     */
    public static int getTextWidth(Paint paint, String str) {

        int textLenght = 0;
        if ((str == null) || (str.length() <= 0)) {
            return textLenght;
        }

        int len = str.length();
        float[] widths = new float[len];
        paint.getTextWidths(str, widths);
        for (int j = 0; j < len; j++) {
            textLenght += (int) Math.ceil(widths[j]);
        }
        return textLenght;
    }

}
