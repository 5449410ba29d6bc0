/*
 * Draws a volume meter of seven rounded bars stacked bottom to top; startRecorder sets how many
 * are lit and redraws. Lit bars are white and the rest translucent white.
 */
package com.welvorio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录音音量视图：7格音量条，亮起的格数等于当前音量等级(0-7)
 */
public class VoiceRecorderView extends View {
    private static final int MAX_LEVEL = 7;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int level = 0;

    public VoiceRecorderView(Context context) {
        super(context);
    }

    public VoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceRecorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 录音中刷新音量等级，超出0-7的值取边界
     */
    public void startRecorder(int level) {
        // Out-of-range values are clamped: 9 becomes 7 and -2 becomes 0.
        this.level = Math.max(0, Math.min(MAX_LEVEL, level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Seven bars and six equal gaps fill the inner height as 13 bar heights; with 130 px each
        // bar is 10 px and bar i ends 20i px above the bottom, so bar 6 reaches the top.
        float barHeight = height / (MAX_LEVEL * 2 - 1);
        float radius = barHeight / 2;
        // 自下而上画格子，越高的格子越宽
        for (int i = 0; i < MAX_LEVEL; i++) {
            // Widths grow from 3/9 of the inner width for the lowest bar to 9/9 for the top one,
            // each centered horizontally.
            float barWidth = width * (i + 3) / (MAX_LEVEL + 2);
            float left = getPaddingLeft() + (width - barWidth) / 2;
            float bottom = getPaddingTop() + height - i * barHeight * 2;
            rect.set(left, bottom - barHeight, left + barWidth, bottom);
            paint.setColor(i < level ? Color.WHITE : Color.argb(80, 255, 255, 255));
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
