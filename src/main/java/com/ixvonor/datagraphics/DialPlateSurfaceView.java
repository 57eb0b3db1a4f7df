/*
 * Draws a round gauge onto a SurfaceView: a background, two concentric arcs, an arc showing the
 * current value, major and minor ticks with scale labels, a unit caption, a humidity percentage
 * and the main reading. While the surface exists, a background thread repaints it about every 100
 * ms. Callers push data in through setValue, setHumidity and setApplication, and plotMainDialPlate
 * reads those fields on each frame. The inner DialPlateSize, DialPlatePoint and DialPlateStyle
 * objects hold the geometry, the computed text anchors and the colours that each frame reuses. The
 * unit text and the device used for warning colours come from the application's Bluetooth service.
 */
package com.ixvonor.datagraphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixvonor.wdluo.redwoods.CustomApplication;
import com.ixvonor.wdluo.redwoods.RedwoodsDevice;
import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

/**
 *显示指针表盘
 */
public class DialPlateSurfaceView
  extends SurfaceView
  implements SurfaceHolder.Callback
{
  DialPlateStyle mDialPlateStyle = new DialPlateStyle();
  DialPlateSize mDialPlateSize;
  DialPlatePoint mDialPlatePoint = new DialPlatePoint();
  private WaveFormThread plot_thread;
  CustomApplication mApplication = null ;
  RedwoodsDevice mRedwoodsDevice;
  private SurfaceHolder holder;
  private DisplayMetrics metrics;
    
  public DialPlateSurfaceView(Context context, AttributeSet atts){
    super(context, atts);
    holder = getHolder();
    holder.addCallback(this);
    metrics = getResources().getDisplayMetrics();
    // The 1080 by 1080 size is only a starting value, because plotMainDialPlate resizes it from
    // getWidth() on every frame; the screen density here only chooses line widths and text sizes
    // through adjust.
    mDialPlateSize = new DialPlateSize(1080,1080,metrics.densityDpi);
    Log.d(Strings.TAG(this),"desity "+metrics.densityDpi);
  }
  
  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // A new thread is made on each surface creation, because a Java Thread cannot be started twice
    // after it has been joined in surfaceDestroyed.
    plot_thread = new WaveFormThread(holder, this);
    plot_thread.setRunning(true);
    plot_thread.start();
    Log.i("Main", "surfaceCreated");
  }
  
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    boolean retry = true;
    // Stops the loop, then waits for the thread to finish so that it never draws to a released
    // surface; an interrupted join is retried until it succeeds.
    plot_thread.setRunning(false);
    while (retry) {
      try {
        plot_thread.join();
        retry = false;
      } catch (InterruptedException e) { }
    }
    Log.i("Main", "surfaceDestroyed");
  }
  
  //画布内容发生改变
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
  }
  
  public void setApplication (CustomApplication mApp) {
	  mApplication = mApp ;
	  // A negative deviceIndex leaves mRedwoodsDevice null, so the value text stays white and no
	  // warning colour applies.
	  if (mApplication.deviceIndex >= 0) {
		  mRedwoodsDevice = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex);
	  }
  }
 
  public class WaveFormThread extends Thread{
    private SurfaceHolder holder;
    private DialPlateSurfaceView plot_area;
    private volatile boolean _run = false;
    
    public WaveFormThread(SurfaceHolder holder, DialPlateSurfaceView plot_area) {
      this.holder = holder;
      this.plot_area = plot_area;
    }
    
    public void setRunning(boolean run) {
      _run = run;
    }
    
    @Override
    public void run() {
      Canvas c;
      
      while (_run) {
        c = null;
        try {
          // lockCanvas can return null while the surface is not ready; plotMainDialPlate returns
          // early on null, and the finally block posts only a canvas that was actually locked.
          c = holder.lockCanvas(null);
          synchronized (holder) {
            plot_area.plotMainDialPlate(c);
          }
        } finally{
          if (c != null) {
            holder.unlockCanvasAndPost(c);
          }
        }  //this will always be called
        
        try {
          // Caps the redraw rate at about ten frames per second; an interrupt only ends this one
          // sleep and does not stop the loop.
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }
  
  public void setDrawState (boolean state) {
    drawState = state;
    System.out.println("DialPlateSurfaceView-------------->setDrawState "+state);
  }
  
  @Override
  public void onDraw(Canvas canvas){
	  plotMainDialPlate(canvas);
  }
  
  double maxValue = 50.0 ;
  double minValue = 0;
  double currentValue = 0;
  double currentHumidity = 0;
  String invalidValue = "";
  String invalidHumidity = "";
  String unitString = "";
  public void setRange(double minValue,double maxValue)
  {
	  this.minValue = minValue;
	  this.maxValue = maxValue;
  }
  public double getRangeMaxValue()
  {
	  return this.maxValue;
  }
  public double getRangeMinValue()
  {
	  return this.minValue;
  }
  
  public void setHumidity(double value)
  {
	  currentHumidity = value;
	  invalidHumidity = "";
  }
  public void setHumidity(String invalidValue)
  {
	  this.invalidHumidity = invalidValue;
	  currentHumidity = 0;
  }
  
  /**
   * Chooses the smallest fixed scale that contains the value, for example 73 gives 0..100 and 4800
   * gives 0..5000; anything above 50000 gives 0..60000, and plotMainDialPlate widens that further
   * to the value itself.
   */
  public void setValue(double value)
  {
	  // pick the scale range that fits the new value
	  if(value <= 50){
		  setRange(0, 50);
	  }
	  else if(value <= 100){
		  setRange(0, 100);
	  }
	  else if(value <= 500){
		  setRange(0, 500);
	  }
	  else if(value <= 1000){
		  setRange(0, 1000);
	  }
	  else if(value <= 5000){
		  setRange(0, 5000);
	  }
	  else if(value <= 10000){
		  setRange(0, 10000);
	  }
	  else if(value <= 50000){
		  setRange(0, 50000);
	  }
	  else {
		  setRange(0, 60000);
	  }
	  currentValue = value;
	  invalidValue = "";
  }
  public void setValue(String invalidValue)
  {
	  // An invalid reading resets the gauge to its smallest scale and an empty value arc; the
	  // given string is shown only if it matches the placeholder checked in plotMainDialPlate.
	  setRange(0, 50);
	  currentValue = 0;
	  this.invalidValue = invalidValue;
  }
  public void setUnitString(String unit)
  {
	  this.unitString = unit;
  }
  /**
   * When false, plotMainDialPlate returns before drawing, so the canvas posted by the thread keeps
   * whatever it already held.
   */
  public boolean drawState = true;
  public void plotMainDialPlate(Canvas canvas) {
	  if(canvas == null){
			return ;
		}
	  if(!drawState){
		return ;
	  }
	  // Height is width times 0.776; with width 1080 this gives 1080*776/1000 = 838, and the outer
	  // arc is 1080-10-5 = 1065 wide, set at offset 7.
	  mDialPlateSize.setSize(getWidth(),getWidth() * 776 / 1000);
	  if (getWidth()<=0)
		  return;
	  
	  double sweepAngle =0;
	  // Keeps the value arc from sweeping past 240 degrees when the value is larger than the
	  // scale, for example 60001 on a 0..60000 scale.
	  if(this.currentValue > this.maxValue)
	  {
		  this.setRange(0, this.currentValue);
	  }
	  mDialPlatePoint.outArcPoint.set((mDialPlateSize.width - mDialPlateSize.outArcWidth)/2,(mDialPlateSize.width - mDialPlateSize.outArcWidth)/2);
	  // Centres the inner arc inside the outer one; with outer width 1065 the inner width is
	  // 1065*91/100 = 969, so the offset is (1065-969)/2 = 48.
	  mDialPlatePoint.inArcPoint.set(  mDialPlatePoint.outArcPoint.x + (mDialPlateSize.outArcWidth - mDialPlateSize.inArcWidth)/2    ,
			  						   mDialPlatePoint.outArcPoint.y  + (mDialPlateSize.outArcHeight - mDialPlateSize.inArcHeight)/2);
	  
	  Paint paint = new Paint();
	  paint.setAntiAlias(true);
	  paint.setStrokeJoin(Paint.Join.ROUND);
	  paint.setColor(this.mDialPlateStyle.backgroundColor);
	  paint.setStyle(Paint.Style.FILL);
	  Rect rect = new Rect(0, 0, mDialPlateSize.width, mDialPlateSize.height);
	  canvas.drawRect(rect, paint);
	  
	  //画出外宽弧
	  float  angle=148;
	  paint.setColor(this.mDialPlateStyle.outArcColor);
	  paint.setAlpha(this.mDialPlateStyle.outArcColorAlpha);
	  paint.setStrokeWidth(mDialPlateSize.outArcLineWidth);
	  paint.setStyle(Paint.Style.STROKE);
	  RectF rectArc = new RectF(mDialPlatePoint.outArcPoint.x,
			         mDialPlatePoint.outArcPoint.y,
			         mDialPlatePoint.outArcPoint.x + mDialPlateSize.outArcWidth,
			         mDialPlatePoint.outArcPoint.y + mDialPlateSize.outArcHeight);
	  // The outer arc starts 2 degrees earlier and sweeps 4 degrees more than the inner arc
	  // (148+244 = 392 against 150+240 = 390), so it overhangs both ends by 2 degrees.
	  canvas.drawArc(rectArc, angle, 244, false, paint);
	  
	  //画出内宽弧
	  paint.setStrokeWidth(mDialPlateSize.inArcLineWidth);
	  paint.setColor(this.mDialPlateStyle.inArcColor);
	  paint.setAlpha(this.mDialPlateStyle.inArcColorAlpha);
	  rectArc = new RectF(mDialPlatePoint.inArcPoint.x,mDialPlatePoint.inArcPoint.y,
		         mDialPlatePoint.inArcPoint.x+ mDialPlateSize.inArcWidth,
		         mDialPlatePoint.inArcPoint.y+ mDialPlateSize.inArcHeight);
	  canvas.drawArc(rectArc, 150, 240, false, paint);
	  
	  //画出当前值的弧
	  paint.setColor(this.mDialPlateStyle.valueArcColor);
	  paint.setAlpha(this.mDialPlateStyle.valueArcColorAlpha);
	  if (currentValue>minValue){
		  // The sweep is a share of 240 degrees, for example 25 on a 0..50 scale gives 240*25/50 =
		  // 120 degrees, drawn on the inner arc's rectangle.
		  sweepAngle = 240*currentValue/(maxValue-minValue);
		  canvas.drawArc(rectArc, 150, (float)sweepAngle, false, paint);
	  }

	  //画出刻度花
	  paint.setStyle(Paint.Style.FILL);
	  paint.setColor(this.mDialPlateStyle.tickColor);
	  paint.setAlpha(this.mDialPlateStyle.tickColorAlpha);
	  paint.setStrokeWidth(mDialPlateSize.tickLineWidth);
	  Point center = new Point(mDialPlatePoint.outArcPoint.x + mDialPlateSize.outArcWidth/2,
			               mDialPlatePoint.outArcPoint.y +  mDialPlateSize.outArcHeight/2);
	  // Radius to the inner edge of the thick inner stroke; ticks run outward from here across the
	  // stroke width.
	  int r = (mDialPlateSize.inArcWidth - mDialPlateSize.inArcLineWidth)/2;
	  int dxRange = 0;
	  int dxText = 0;
	  paint.setStrokeWidth(mDialPlateSize.tickLineWidth);
	  paint.setColor(this.mDialPlateStyle.tickColor);
	  Paint paintText = new Paint();
	  paintText.setAntiAlias(true);
	  paintText.setStrokeJoin(Paint.Join.ROUND);
	  paintText.setStrokeWidth(mDialPlateSize.tickLineWidth);
	  paintText.setColor(this.mDialPlateStyle.tickTextColor);
	  paintText.setTextSize(mDialPlateSize.tickTextSize);
	  int drawTextAngle =150;
	  // Eleven major ticks 24 degrees apart (360/15) run from 150 to 390 degrees, covering the
	  // same 240 degrees as the arcs.
	  for(int i= 0;i<11;i++){
		  double x1=r*Math.cos(drawTextAngle*Math.PI*2/360)+center.x;
		  double y1=r*Math.sin(drawTextAngle*Math.PI*2/360)+center.y;
		  double x2=(r+mDialPlateSize.inArcLineWidth)*Math.cos(drawTextAngle*Math.PI*2/360)+center.x;
		  double y2=(r+mDialPlateSize.inArcLineWidth)*Math.sin(drawTextAngle*Math.PI*2/360)+center.y;
		  if(i==0){
			  dxRange = (int) x1;
		  }
		  if(i==10){
			  // dxRange becomes the horizontal distance between the first and last major tick,
			  // about 1.73 times r, because cos 150 and cos 390 are -0.866 and +0.866; the value
			  // text is later shrunk to fit this width.
			  dxRange = (int) (x1 -dxRange ) ;
		  }
		  canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, paint);
		  drawTextAngle =drawTextAngle+360/15;
		  // The label computed here is used only to measure its width for placing it; the text
		  // actually drawn is built in the later loop from minValue.
		  String strData  = String.format("%.0f",i * (maxValue - minValue)/10);
		  dxText = getTextWidth(paintText,strData); 
		  // Only the even ticks get a label position, and each position has its own nudge: labels
		  // on the right side are shifted left by their width, and those near the top are pushed
		  // down further, so that every label stays inside the arc.
		  if(i==0){
			  mDialPlatePoint.tickTexttPoint[i].set ((Double.valueOf(x1).intValue()+20), (Double.valueOf(y1).intValue()+10));
		  }
		  else if(i==2){
			  mDialPlatePoint.tickTexttPoint[i].set ((Double.valueOf(x1).intValue()+20), (Double.valueOf(y1).intValue()+25));
		  }
		  else if(i==4){
			  mDialPlatePoint.tickTexttPoint[i].set ((Double.valueOf(x1).intValue() ), (Double.valueOf(y1).intValue()+50));
		  }
		  else if(i==6){
			  mDialPlatePoint.tickTexttPoint[i].set ((Double.valueOf(x1).intValue()-dxText+10), (Double.valueOf(y1).intValue()+50));
		  }  
		  else if(i==8){
			  mDialPlatePoint.tickTexttPoint[i].set ((Double.valueOf(x1).intValue()-dxText-10), (Double.valueOf(y1).intValue()+25));
		  }
		  else if(i==10){
			  mDialPlatePoint.tickTexttPoint[i].set ((Double.valueOf(x1).intValue()-dxText-10), (Double.valueOf(y1).intValue()+10));
		  }
	  }
	  
	  drawTextAngle=150;
	  // Twenty-one minor ticks 12 degrees apart, starting a quarter of the stroke width outside r,
	  // share the major ticks' span; every second one lies under a major tick.
	  for(int i= 0;i<21;i++){
		  double x1=(r+mDialPlateSize.inArcLineWidth/4)*Math.cos(drawTextAngle*Math.PI*2/360)+center.x;
		  double y1=(r+mDialPlateSize.inArcLineWidth/4)*Math.sin(drawTextAngle*Math.PI*2/360)+center.y;
		  double x2=(r+mDialPlateSize.inArcLineWidth)*Math.cos(drawTextAngle*Math.PI*2/360)+center.x;
		  double y2=(r+mDialPlateSize.inArcLineWidth)*Math.sin(drawTextAngle*Math.PI*2/360)+center.y;
		  canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, paint);
		  drawTextAngle =drawTextAngle+360/30;
		  
	  }
	  
	  
	  double currentData = minValue;
	  // Draws six labels at ticks 0, 2, ..., 10, going up by a fifth of the range, so a 0..500
	  // scale reads 0, 100, 200, 300, 400, 500.
	  for(int i=0;i<11;i=i+2)
	  {
		  
		  String strData = String.format("%.0f",currentData) ;
		  canvas.drawText(strData, mDialPlatePoint.tickTexttPoint[i].x, mDialPlatePoint.tickTexttPoint[i].y, paintText);
		  currentData = currentData + (maxValue - minValue)/5;
	  }
	  //画出单位文本
	  if(mApplication != null){
		  if (mApplication.deviceIndex >= 0) {
			  try {
				  // The unit is read again from the service on every frame, so it overrides any
				  // value passed to setUnitString; if the lookup throws, the text "default" is
				  // shown instead.
				  unitString = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.UnitDisplay;
			  }catch(Exception e){
				  e.printStackTrace();
				  unitString="default";
			  }
		  }
	  }
	  paint.setStrokeWidth(mDialPlateSize.unitTextLineWidth);
	  paint.setTextSize(this.mDialPlateSize.unitTextSize);
	  paint.setColor(this.mDialPlateStyle.unitTextColor);
	  paint.setStrokeWidth(mDialPlateSize.tickTextLineWidth);
	  dxText = getTextWidth(paint,unitString); 
	  mDialPlatePoint.unitTextPoint.set (center.x  - dxText/2 ,(center.y- r/2) ) ;
	  canvas.drawText(unitString, mDialPlatePoint.unitTextPoint.x, mDialPlatePoint.unitTextPoint.y, paint);

	  int textSize = this.mDialPlateSize.valueTextSize;
	  paint.setStrokeWidth(mDialPlateSize.valueTextLineWidth);
	  if(mRedwoodsDevice != null ){
		  if (mRedwoodsDevice.mRedwoodsSetting.EnableWarning){
			  // Red appears only when warnings are on and the reading is strictly above the
			  // warning value; every other case sets white again, so a red colour from an earlier
			  // frame does not stay.
			  if (mRedwoodsDevice.mRedwoodsSetting.WarningValue < currentValue){
				  this.mDialPlateStyle.valueTextColor = Color.RED;
			  }
			  else {
				  this.mDialPlateStyle.valueTextColor = Color.WHITE;
			  }
		  }
		  else {
			  this.mDialPlateStyle.valueTextColor = Color.WHITE;
		  }
	  }
	  else{
		  this.mDialPlateStyle.valueTextColor = Color.WHITE;
	  }
	  //设置数字颜色
	  paint.setColor(this.mDialPlateStyle.valueTextColor);
	  paint.setTextSize(textSize);// SUPPRESS CHECKSTYLE
	  int dxValue = 0;
	  String strData = "0.00";
	  String strDataPercent = "0.00";
	  
	  //失去连接时的数字不为0
	  if("一 一".equals(invalidValue) && "一 一".equals(invalidHumidity))
	  {
		  strData = this.invalidValue;
		  strDataPercent = this.invalidHumidity;
		  
	  }
	  else {
		  strData = String.format("%.2f",currentValue) ;
		  strDataPercent = String.format("%.2f",currentHumidity) +"%";
	  }
	  
	  // shrink the value text until it fits between the first and last tick
	  do {
		  paint.setTextSize(textSize);// SUPPRESS CHECKSTYLE
		  
		  dxValue = getTextWidth(paint, strData);
		  if ((dxValue)>dxRange)
			  textSize--;
	  }while(dxValue>dxRange);
	  
	  // The humidity line uses the fitted size minus 25; if that would be zero or less, it keeps
	  // the fitted size instead.
	  int newTextSize = textSize-25;
	  if(newTextSize <= 0){
		  paint.setTextSize(textSize);
	  }else {
		  paint.setTextSize(newTextSize);
	  }
	  
	  int dxPercent = getTextWidth(paint, strDataPercent);
	  mDialPlatePoint.valueTextPoint.set (center.x-dxPercent/2,center.y);
	  
	  canvas.drawText(strDataPercent, mDialPlatePoint.valueTextPoint.x, mDialPlatePoint.valueTextPoint.y, paint);
	  paint.setTextSize(textSize);// SUPPRESS CHECKSTYLE
	  // The main value sits a third of r below the centre, under the humidity text drawn on the
	  // centre line, and is centred by the width measured in the shrink loop.
	  mDialPlatePoint.valueTextPoint.set (center.x-dxValue/2,center.y+r/3);
	  canvas.drawText(strData, mDialPlatePoint.valueTextPoint.x, mDialPlatePoint.valueTextPoint.y, paint);
	  }
  
  public class DialPlateStyle {
		public  int  tickColor = Color.WHITE;
		public  int  tickColorAlpha = 0xFF;
		
		public  int  tickTextColor = Color.WHITE;
		public  int  unitTextColor = Color.WHITE;
		public  int  valueTextColor = Color.WHITE;
		
		public  int  backgroundColor = Color.rgb(60, 60, 60);
		public  int  outArcColor = Color.GRAY;
		public  int  outArcColorAlpha = 200;
		public  int  inArcColor = Color.GRAY;
		public  int  inArcColorAlpha = 100;
		/**
		 * This literal has no alpha bits, which is why valueArcColorAlpha is applied separately
		 * when the value arc is painted.
		 */
		public  int  valueArcColor = 0x98ca;
		public  int  valueArcColorAlpha = 0xFF;
	};
	
  public class DialPlateSize {
		public  int  outArcLineWidth = 10;
		public  int  outArcWidth;
		public  int  outArcHeight;
		
		public  int  inArcLineWidth = 60;
		public  int  inArcWidth;
		public  int  inArcHeight;
		
		public  int  tickLineWidth = 10;
		
		public  int  tickTextSize = 60;
		public  int tickTextLineWidth =10;
		
		public  int  unitTextSize = 60;
		public  int unitTextLineWidth =5;
		public  int  valueTextSize = 100;
		public  int valueTextLineWidth = 10;
		public int height;
		public int width;
		
		
		DialPlateSize(int w,int h,int density){
			height = h;
			width = w;
			adjust(density);
			
			// Leaves room for the outer stroke plus a 5-pixel margin, so the arc's stroke does not
			// touch the surface edge.
			outArcWidth = w - outArcLineWidth - 5;
			outArcHeight = outArcWidth;
			
			inArcWidth = outArcWidth*90/100;
			inArcHeight = inArcWidth;
		}
		void adjust(int density){
			// Screens below this density get a thinner inner stroke and smaller tick and value
			// text; the outer arc width computed after this does not depend on them.
			if(density<480){
				Log.d(Strings.TAG(DialPlateSurfaceView.this),"adjust .");
				inArcLineWidth = 40;
				tickTextSize = 30;
				valueTextSize = 60;
			}
		}
		
		void setSize( int w,int h ) {
			height = h;
			width = w;
			outArcWidth = w - outArcLineWidth - 5;
			outArcHeight = outArcWidth;
			// Scales the inner arc to 91 percent of the outer one, while the constructor uses 90
			// percent; since this runs on every frame, it decides what is drawn.
			inArcWidth = outArcWidth * 91 / 100;
			inArcHeight = inArcWidth;
		}
		
		int getDialPlateWidth() {
			return width;
		}

		int getDialPlateHeight() {
			return height;
		}
	};
	
  public class DialPlatePoint {
		public Point unitTextPoint = new Point(0,0);
		public Point valueTextPoint = new Point(0,0);
		public Point outArcPoint = new Point(0,0);
		public Point inArcPoint =  new Point(0,0);
		/**
		 * Only indices 0, 2, 4, 6, 8 and 10 are written and read, by the two label loops in
		 * plotMainDialPlate.
		 */
		public Point tickTexttPoint[] = new Point[20];
		
		DialPlatePoint(){
			for(int i=0;i < tickTexttPoint.length;i++){
				tickTexttPoint[i] = new Point(0,0);
			}
		}
	};
  
	/**
	 * Adds up the rounded-up width of each character, so the result can be a little wider than the
	 * true string width (two 10.2-pixel glyphs give 11+11 = 22); null or empty text gives 0.
	 */
	public static int getTextWidth(Paint paint, String text) {
		if (text == null || text.length() <= 0) {
			return 0;
		}
		int length = text.length();
		float[] widths = new float[length];
		paint.getTextWidths(text, widths);
		int textWidth = 0;
		for (int j = 0; j < length; j++) {
			textWidth += (int) Math.ceil(widths[j]);
		}
		return textWidth;
	}

}
