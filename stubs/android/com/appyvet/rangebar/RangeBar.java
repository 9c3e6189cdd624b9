// A working replacement of com.appyvet.rangebar.RangeBar (no registry serves it here): a bar
// with two draggable pins on the ticks 0 to 23, reporting the pins' ticks to a listener.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {
    private static final int MAX = 23;

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                String leftPinValue, String rightPinValue);
    }

    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint range = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private int left, right = MAX;
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attribute set only reaches View here. The library also reads its own styleable
     * attributes from it, such as tick start, end and interval and its colours, and this stub
     * ignores them.
     */
    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dp = context.getResources().getDisplayMetrics().density;
        bar.setColor(Color.WHITE);
        bar.setStrokeWidth(2 * dp);
        range.setColor(Color.parseColor("#EDDD12"));
        range.setStrokeWidth(4 * dp);
        text.setColor(Color.WHITE);
        text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
        text.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Values outside 0 to 23 are clamped to the nearest end here. The library instead throws
     * IllegalArgumentException for pin values outside its tick range.
     */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        int l = clamp(Math.round(leftPinValue)), r = clamp(Math.round(rightPinValue));
        setPins(Math.min(l, r), Math.max(l, r), true);
    }

    private static int clamp(int tick) {
        return Math.max(0, Math.min(MAX, tick));
    }

    private void setPins(int l, int r, boolean always) {
        if (!always && l == left && r == right) return;
        left = l;
        right = r;
        invalidate();
        if (listener != null)
            listener.onRangeChangeListener(this, l, r, String.valueOf(l), String.valueOf(r));
    }

    private float start() {
        return getPaddingLeft() + 16 * dp;
    }

    private float step() {
        return (getWidth() - getPaddingRight() - 16 * dp - start()) / MAX;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.round(48 * dp), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() * 0.65f, x0 = start(), s = step();
        float xl = x0 + left * s, xr = x0 + right * s;
        canvas.drawLine(x0, y, x0 + MAX * s, y, bar);
        canvas.drawLine(xl, y, xr, y, range);
        for (int i = 0; i < 2; i++) {
            float x = i == 0 ? xl : xr;
            canvas.drawCircle(x, y, 7 * dp, range);
            canvas.drawText(String.valueOf(i == 0 ? left : right), x, y - 11 * dp, text);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && step() > 0) {
            int tick = clamp(Math.round((event.getX() - start()) / step()));
            boolean moveLeft = tick < left || (tick <= right && tick - left < right - tick);
            if (moveLeft) setPins(Math.min(tick, right), right, false);
            else setPins(left, Math.max(tick, left), false);
        } else if (action == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }
}
