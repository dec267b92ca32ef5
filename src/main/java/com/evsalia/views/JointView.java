/*
 * Draws a dark square in the middle of the view's top-left square area, optionally with two black
 * discs on opposite corners, chosen by an XML mode. All constructors share initView, which reads
 * the mode, enables drawing and sets up both fill paints before onDraw uses them.
 */
package com.evsalia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belmero.echovoxx.R;

public class JointView extends View {
    protected final static String TAG = JointView.class.getSimpleName();

    private final Paint rectPaint = new Paint();
    private final Paint circlePaint = new Paint();
    /**
     * 0 draws only the square, while 1 and 2 each add discs on one diagonal; the mode stays 0 if
     * the attribute is absent.
     */
    private int mode = 0;

    public JointView(Context context) {
        super(context);
        initView(context, null);
    }

    public JointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public JointView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        readAttributes(context,attrs);
        // Clears the will-not-draw flag so that onDraw is called.
        setWillNotDraw(false);
        
        rectPaint.setColor(ColorPalette.darkColor);
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);
        
        circlePaint.setColor(ColorPalette.blackColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if(attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.JointView, 0, 0);
            
            try {
                if (array.hasValue(R.styleable.JointView_evx_jointMode)) {
                    mode = array.getInt(R.styleable.JointView_evx_jointMode, 0);
                }
            } finally {
                array.recycle();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Uses the shorter side so the shapes fit; they are placed from the top-left corner and
        // not centered along the longer side. For realSize 100, bevelSize is 25 and rectSize 50,
        // so the square spans 25 to 75.
        final int realSize = Math.min(getWidth(), getHeight());
        final int bevelSize = realSize / 4;
        final int rectSize = realSize / 2;
        canvas.drawRect(bevelSize, bevelSize, bevelSize + rectSize, bevelSize + rectSize, rectPaint);

        // Discs are drawn after the square and centered on its corners with radius bevelSize, so
        // each covers that corner out to the edge of the area. Mode 2 uses top-left and
        // bottom-right, for example (25,25) and (75,75).
        if(mode == 2)
        {
            canvas.drawCircle(bevelSize, bevelSize, bevelSize, circlePaint);
            canvas.drawCircle(realSize - bevelSize, realSize - bevelSize, bevelSize, circlePaint);
        }
        else if(mode == 1)
        {
            // Mode 1 uses the other diagonal: top-right and bottom-left.
            canvas.drawCircle(realSize - bevelSize, bevelSize, bevelSize, circlePaint);
            canvas.drawCircle(bevelSize, realSize - bevelSize, bevelSize, circlePaint);
        }
    }
}
