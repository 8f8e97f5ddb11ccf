/*
 * Plots recent radar positions as three line traces, one per axis, in a custom view. sample()
 * reads the current position from the RadarManager singleton into three circular buffers,
 * recomputes one shared min and max across all three, and requests a redraw. The buffers are sized
 * to the view width in onSizeChanged, and sample() drops every call made before that. draw() walks
 * each buffer from its oldest slot to its newest and scales the values into the view height.
 */
package com.obrarix.gr.connect.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obrarix.gr.grlib.RadarManager;

public class HistoryGraph extends View {
	
	/**
	 * Equals the view width in pixels, one sample per pixel; zero until the first layout.
	 */
	private int sampleCount;
	/**
	 * Slot of the most recent sample; the oldest sample sits at (index + 1) % sampleCount.
	 */
	private int index;
	private int minValue = -10;
	private int maxValue = 10;
	
	private float xStep = 1f;
	
	private long lastUpdate;
	
	private int[] firstSeries;
	private int[] secondSeries;
	private int[] thirdSeries;
	
	private int[] extraSeries1;
	private int[] extraSeries2;
	private int[] extraSeries3;
	
	private long currentTime;
	
	private float xPos;
	private int sampleIndex;
	private double yPos;
	private double plotHeight;
	private float valueRange;
	private int pointCount;	
	
	/**
	 * Reallocated on every draw and reused for all three traces.
	 */
	private float[] linePoints;
	private int pointIndex; 
	
	private RadarManager radar;
	
	/**
	 * Buffers stay null until onSizeChanged allocates them, which is why sample() and draw() both
	 * bail out while sampleCount is 0.
	 */
	private void resetState(){
		
		this.radar = null;		
		this.lastUpdate = System.currentTimeMillis();
		
		this.index = 0;
		this.maxValue = 10;
		this.minValue = -10;
		this.xStep = 1f;
		this.sampleCount = 0;
		
		this.firstSeries = null;
		this.secondSeries = null;
		this.thirdSeries = null;
		
		this.extraSeries1 = null;
		this.extraSeries2 = null;
		this.extraSeries3 = null;
					
	}
	
	public HistoryGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		resetState();
	}

	public HistoryGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		resetState();		
	}

	public HistoryGraph(Context context) {
		super(context);
		resetState();	
	}

	/* (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		this.sampleCount = w; //1 sample per pixel
		
		// Each resize allocates zero-filled buffers, so all earlier samples are discarded.
		this.firstSeries = new int[this.sampleCount];
		this.secondSeries = new int[this.sampleCount];
		this.thirdSeries = new int[this.sampleCount];
		
		// Keeps index inside the new bounds when the view shrinks.
		if (index >= this.sampleCount){
			index = 0;
		}
		
	}
	
	public final void sample(){
		
		this.currentTime = System.currentTimeMillis();
		if (this.sampleCount == 0) return;
		// Allows at most one sample per millisecond.
		if ((this.currentTime - this.lastUpdate) < 1){
			//already sampled for this millisecond
			return;
		}
		this.lastUpdate = this.currentTime;
		
		if (this.radar == null){
			this.radar = RadarManager.getInstance();
		}
			
			// Advancing before writing keeps index pointing at the newest sample.
			this.index = (this.index + 1) % this.sampleCount;
			
			// The first buffer takes posY, the second posZ and the third posX.
			this.firstSeries[index] = (int)(radar.radar.posY);
			this.secondSeries[index] = (int)(radar.radar.posZ);
			this.thirdSeries[index] = (int)(radar.radar.posX);
			
			// The scan covers all sampleCount slots, including zero slots not yet written, so 0
			// stays inside the range until the buffer has filled.
			this.maxValue = Math.max(Math.max(maxOf(firstSeries, this.sampleCount), 
											  maxOf(secondSeries, this.sampleCount)),
											  maxOf(thirdSeries, this.sampleCount));
			
			this.minValue = Math.min(Math.min(minOf(firstSeries, this.sampleCount), 
											  minOf(secondSeries, this.sampleCount)),
											  minOf(thirdSeries, this.sampleCount));
		
		this.invalidate();
		
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		if (this.sampleCount <= 0){
			return;
		}
				
		// Leaves a 2 px margin at top and bottom: maxValue maps to y = 2 and minValue to height -
		// 2. Example: height 104, max 10, min -10 gives plotHeight 100 and range 20, so a value of
		// 0 lands at (10 / 20) * 100 + 2 = 52.
		plotHeight = getHeight() - 4d;
		// Clamping to 1 avoids a division by zero when every sample is equal.
		valueRange = Math.max(maxValue - minValue, 1);
		// sampleCount - 1 segments of four floats each (x0, y0, x1, y1); a width of 5 gives 4
		// segments and 16 floats.
		pointCount = ((sampleCount - 1) << 2);
		linePoints = new float[pointCount];
		
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(3);
		
		pointIndex = 0;
		xPos = 0;
		sampleIndex = 0;
		
		// The first point comes from the oldest sample.
		yPos = ((maxValue - firstSeries[(index + 1) % sampleCount]) / valueRange * plotHeight) + 2;
		linePoints[pointIndex++] = xPos;
		linePoints[pointIndex++] = (float)yPos;
		
		// x starts one slot after the oldest sample and wraps through the modulo. Each point ends
		// one segment and, while room remains, starts the next, so the last point only ends a
		// segment and the array is exactly filled.
		for (int x = index + 2; sampleIndex < (sampleCount - 1); x++){
			
			x = x % sampleCount;
			
			sampleIndex++;
			xPos = sampleIndex * xStep;
			
			yPos = ((maxValue - firstSeries[x]) / valueRange * plotHeight) + 2;
						
			linePoints[pointIndex++] = xPos;
			linePoints[pointIndex++] = (float)yPos;
			
			if (pointIndex < pointCount){
				linePoints[pointIndex++] = xPos;
				linePoints[pointIndex++] = (float)yPos;
			}
			
		}
		
		// The same array and counters are reset and reused for the second and third buffers below.
		canvas.drawLines(linePoints, paint);
		
		pointIndex = 0;
		xPos = 0;
		sampleIndex = 0;
				
		yPos = ((maxValue - secondSeries[(index + 1) % sampleCount]) / valueRange * plotHeight) + 2;
		linePoints[pointIndex++] = xPos;
		linePoints[pointIndex++] = (float)yPos;
		
		for (int x = index + 2; sampleIndex < (sampleCount - 1); x++){
			
			x = x % sampleCount;
			
			sampleIndex++;
			xPos = sampleIndex * xStep;
			yPos = ((maxValue - secondSeries[x]) / valueRange * plotHeight) + 2;
			
			linePoints[pointIndex++] = xPos;
			linePoints[pointIndex++] = (float)yPos;
			
			if (pointIndex < pointCount){
				linePoints[pointIndex++] = xPos;
				linePoints[pointIndex++] = (float)yPos;
			}
			
		}
		
		canvas.drawLines(linePoints, paint);
		
		
		pointIndex = 0;
		xPos = 0;
		sampleIndex = 0;
		
		yPos = ((maxValue - thirdSeries[(index + 1) % sampleCount]) / valueRange * plotHeight) + 2;
		linePoints[pointIndex++] = xPos;
		linePoints[pointIndex++] = (float)yPos;
		
		for (int x = index + 2; sampleIndex < (sampleCount - 1); x++){
			
			x = x % sampleCount;
			
			sampleIndex++;
			xPos = sampleIndex * xStep;
			yPos = ((maxValue - thirdSeries[x]) / valueRange * plotHeight) + 2;			
			
			linePoints[pointIndex++] = xPos;
			linePoints[pointIndex++] = (float)yPos;
			
			if (pointIndex < pointCount){
				linePoints[pointIndex++] = xPos;
				linePoints[pointIndex++] = (float)yPos;
			}
			
		}
		
		canvas.drawLines(linePoints, paint);
		
						
	}
	
	
	/**
	 * Reads values[0] first, so count must be at least 1.
	 */
	private static int maxOf(int[] values, int count){
		int result = values[0]; 
		for (int i = 1; i < count; i++){
			if (values[i] > result) result = values[i];
		}
		return result;
	}
	
	private static int minOf(int[] values, int count){
		int result = values[0]; 
		for (int i = 1; i < count; i++){
			if (values[i] < result) result = values[i];
		}
		return result;
	}
}
