package com.solrerix.tablet2.ui.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A finger-drawing pad for signatures: every touch stroke is added to one path, drawn in black on a
 * white background. HasDrawn tells whether anything has been drawn since the last clear.
 */
public class SignatureCanvas extends View {
	private static final float STROKE_WIDTH = 5f;

	public boolean HasDrawn = false;

	private final Path _path = new Path();
	private final Paint _paint = new Paint();

	public SignatureCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		_paint.setAntiAlias(true);
		_paint.setColor(Color.BLACK);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeJoin(Paint.Join.ROUND);
		_paint.setStrokeCap(Paint.Cap.ROUND);
		_paint.setStrokeWidth(STROKE_WIDTH);
		setBackgroundColor(Color.WHITE);
	}

	/**
	 * Removes the drawing.
	 */
	public void ClearCanvas() {
		_path.reset();
		HasDrawn = false;
		invalidate();
	}

	/**
	 * The drawing as it is on screen: the strokes on a white background, the view's size.
	 */
	public Bitmap getBitmap() {
		int width = Math.max(getWidth(), 1);
		int height = Math.max(getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(_path, _paint);
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(_path, _paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			_path.moveTo(x, y);
			// A dot for a tap without movement.
			_path.lineTo(x + 0.1f, y + 0.1f);
			HasDrawn = true;
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getHistorySize(); i++) {
				_path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			_path.lineTo(x, y);
			HasDrawn = true;
			break;
		case MotionEvent.ACTION_UP:
			_path.lineTo(x, y);
			break;
		default:
			return false;
		}

		invalidate();
		return true;
	}
}
