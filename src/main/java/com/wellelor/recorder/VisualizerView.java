/*
 * Custom view that keeps the last byte array given to updateVisualizer, by reference and without
 * copying, and on each draw turns it into line segments joining consecutive samples.
 */
package com.wellelor.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the waveform bytes that Visualizer captures: unsigned 8-bit samples, 128 being silence.
 */
public class VisualizerView extends View {

	private byte[] mBytes = null;
	private float[] mPoints = null;
	private final Paint mPaint = new Paint();

	public VisualizerView(Context context) {
		this(context, null);
	}

	public VisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStrokeWidth(2f);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.rgb(0, 128, 255));
	}

	public void updateVisualizer(byte[] bytes) {
		mBytes = bytes;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBytes == null || mBytes.length < 2) {
			return;
		}
		// Reuses the float buffer unless it is too small: 1024 samples need 1023 segments of 4
		// floats, 4092 in all.
		if (mPoints == null || mPoints.length < (mBytes.length - 1) * 4) {
			mPoints = new float[(mBytes.length - 1) * 4];
		}
		int width = getWidth();
		int height = getHeight();
		// One line from each sample to the next, scaled across the view's width and height.
		for (int i = 0; i < mBytes.length - 1; i++) {
			mPoints[i * 4] = width * i / (float) (mBytes.length - 1);
			// Adding 128 and casting back recentres the unsigned sample on 0: 128 maps to 0
			// (middle), 255 to 127 (near the bottom), and 0 to -128 (the top).
			mPoints[i * 4 + 1] = height / 2f + ((byte) (mBytes[i] + 128)) * (height / 2f) / 128;
			mPoints[i * 4 + 2] = width * (i + 1) / (float) (mBytes.length - 1);
			mPoints[i * 4 + 3] = height / 2f + ((byte) (mBytes[i + 1] + 128)) * (height / 2f) / 128;
		}
		canvas.drawLines(mPoints, 0, (mBytes.length - 1) * 4, mPaint);
	}
}
