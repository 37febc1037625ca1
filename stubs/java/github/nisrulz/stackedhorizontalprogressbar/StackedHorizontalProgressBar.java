// Stand-in for com.github.nisrulz:stackedhorizontalprogressbar (library not served by the registry): a
// horizontal bar that draws the primary progress and, right after it, the secondary progress.
package github.nisrulz.stackedhorizontalprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StackedHorizontalProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    private int progress;
    private int secondaryProgress;

    public StackedHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        this.max = Math.max(1, max);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setSecondaryProgress(int secondaryProgress) {
        this.secondaryProgress = Math.max(0, Math.min(secondaryProgress, max));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = (int) (8 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        paint.setColor(0xFFE0E0E0);
        canvas.drawRect(0, 0, w, h, paint);
        float first = w * progress / max;
        float second = Math.min(w, first + w * secondaryProgress / max);
        paint.setColor(0xFFFF4081);
        canvas.drawRect(0, 0, first, h, paint);
        paint.setColor(0xFF3F51B5);
        canvas.drawRect(first, 0, second, h, paint);
    }
}
