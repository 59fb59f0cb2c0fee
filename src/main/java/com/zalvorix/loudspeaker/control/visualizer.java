/*
 * Custom view that draws a bar graph of audio spectrum data. updateVisualizer turns FFT bytes into
 * per-band magnitudes and asks for a redraw. onDraw then draws count vertical lines rising from
 * the bottom edge, each one as tall as its band's magnitude.
 */
package com.zalvorix.loudspeaker.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class visualizer extends View {
	private byte[] magnitudes;
	private float[] points;
	private Rect rect = new Rect();
	private Paint paint = new Paint();
	private int count = 48;

	public visualizer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public visualizer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public visualizer(Context context) {
		super(context);
		init();
	}

	private void init() {
		magnitudes = null;

		paint.setStrokeWidth(8.0f);
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(40, 149, 49));
	}

	/**
	 * @category 获取傅里叶变换数据。
	 * @param fft
	 */
	public void updateVisualizer(byte[] fft) {
		// Slot 0 takes the first byte as it is. Slots 1 to count-1 take the hypotenuse of each
		// following pair, starting at index 2; for example, the pair (3, 4) gives 5.
		byte[] model = new byte[fft.length / 2 + 1];
		model[0] = (byte) Math.abs(fft[0]);
		int j = 1;
		for (int i = 2; j < count;) {
			model[j] = (byte) Math.hypot(fft[i], fft[i + 1]);
			i += 2;
			j++;
		}
		magnitudes = model;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (magnitudes != null) {
			// Each line needs four floats: start x, start y, end x and end y.
			if (points == null || points.length < magnitudes.length * 4) {
				points = new float[magnitudes.length * 4];
			}
			rect.set(0, 0, getWidth(), getHeight());
			// Each band gets an equal slice of the width, and its line is drawn at the centre of
			// that slice.
			int barWidth = rect.width() / count;
			int divisions = rect.height();
			for (int i = 0; i < count; i++) {
				// A hypotenuse above 127 wraps to a negative number in the byte cast. Such values
				// are drawn as a full 127-pixel bar.
				if (magnitudes[i] < 0) {
					magnitudes[i] = 127;
				}
				points[i * 4] = i * barWidth + (barWidth / 2);
				points[i * 4 + 1] = divisions;
				points[i * 4 + 2] = i * barWidth + (barWidth / 2);
				points[i * 4 + 3] = divisions - magnitudes[i];
			}
			canvas.drawLines(points, paint);
		}
	}
}
