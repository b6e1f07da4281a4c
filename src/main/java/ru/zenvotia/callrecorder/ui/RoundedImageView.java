/*
 * Clips the picture to a circle: a path sized to the view is rebuilt whenever the size changes,
 * and the canvas is clipped to it around the normal ImageView drawing.
 */
package ru.zenvotia.callrecorder.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView that shows its picture inside a circle, the largest that fits the view.
 */
public class RoundedImageView extends AppCompatImageView {

	private Path circle = new Path();

	public RoundedImageView(Context context) {
		super(context);
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Hardware drawing clips to a path only from API 18.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		circle.reset();
		// Rebuilt on each size change. Example: a 100 by 60 view gets a circle centred at (50, 30)
		// with radius 30, so the sides of the wider axis are cut off.
		circle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Saved and restored so the clip does not reach drawing done after onDraw; the background
		// is drawn before onDraw and so stays square.
		int saveCount = canvas.save();
		canvas.clipPath(circle);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
