/*
 * Stand-in for the CircleProgressView library, which no registry here serves: a plain view that
 * draws its value, out of 100, as an arc with the number in its middle.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float value = 0;

    /**
     * Custom XML attributes in attrs are not read here, unlike the library, which takes its
     * colours and value from them.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.rgb(0x2e, 0x7d, 0x32));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        arcPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(size / 4);
        RectF bounds = new RectF(stroke, stroke, size - stroke, size - stroke);
        bounds.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        canvas.drawArc(bounds, -90, 360 * value / 100, false, arcPaint);
        canvas.drawText(Math.round(value) + "%", getWidth() / 2f, getHeight() / 2f + size / 12, textPaint);
    }
}
