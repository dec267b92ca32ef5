/*
 * A text view from the relative UI library that paints an accent-colored bar over its content,
 * filling a fraction of its height given by progress. An XML direction picks whether the bar grows
 * down from the top or up from the bottom. setProgress clamps the value into 0..1 and requests a
 * redraw, and onDraw turns it into pixels.
 */
package com.evsalia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.belmero.echovoxx.R;
import com.galratec.relativeui.views.wrapped.RelativeWrappedTextView;

public class ProgressView extends RelativeWrappedTextView {
    protected final static String TAG = ProgressView.class.getSimpleName();

    private final Paint fillPaint = new Paint();
    /**
     * 2 fills from the top and 1 from the bottom; any other value, including the default 0, draws
     * no bar.
     */
    private int direction = 0;

    private float progress = 0;

    /**
     * Limits to 0..1, so -0.5 becomes 0 and 1.7 becomes 1.
     */
    private static float clamp(float f) {
        return Math.max(0, Math.min(f, 1));
    }

    public ProgressView(Context context) {
        super(context);
        initView(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        readAttributes(context,attrs);
        setWillNotDraw(false);

        fillPaint.setColor(ColorPalette.accentColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if(attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EvxProgressView, 0, 0);
            
            try {
                if (array.hasValue(R.styleable.EvxProgressView_evx_progressDirection)) {
                    direction = array.getInt(R.styleable.EvxProgressView_evx_progressDirection, 0);
                }
            } finally {
                array.recycle();
            }
        }
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass draws first, so the bar is painted over its text.
        super.onDraw(canvas);

        float clamped = clamp(progress);
        float height = getHeight();
        // For height 200 and progress 0.25, 50 px are filled: rows 0 to 50 for direction 2, or
        // rows 150 to 200 for direction 1.
        float currentHeightPx = height * clamped;
        if(direction == 2)
        {
            canvas.drawRect(0, 0, getWidth(), currentHeightPx, fillPaint);
        }
        else if(direction == 1)
        {
            canvas.drawRect(0, height - currentHeightPx, getWidth(), height, fillPaint);
        }
    }

    public void setProgress(float progress) {
        // Clamped on entry, so -1 is stored as 0.
        this.progress = clamp(progress);
        invalidate();
    }
}
