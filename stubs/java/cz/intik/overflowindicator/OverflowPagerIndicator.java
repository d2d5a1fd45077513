// Stand-in for cz.intik:overflow-pager-indicator 1.2.x OverflowPagerIndicator (not served): one dot
// per page of the attached RecyclerView, the current page's dot filled.
package cz.intik.overflowindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class OverflowPagerIndicator extends View {

    /** One row of dots: a dot 8 dp wide with 4 dp above and below it. */
    private static final int ROW_HEIGHT_DP = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView;
    private int selectedPage;

    public OverflowPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        // Adapter changes are not observed here, so the dots redraw only on attach or page change;
        // the library registers an adapter observer to follow the item count.
        this.recyclerView = recyclerView;
        selectedPage = 0;
        invalidate();
    }

    public void onPageSelected(int position) {
        selectedPage = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int row = Math.round(ROW_HEIGHT_DP * getResources().getDisplayMetrics().density)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(row, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        int count = recyclerView.getAdapter().getItemCount();
        float radius = getHeight() / 4f;
        float step = radius * 4;
        float x = (getWidth() - step * (count - 1)) / 2f;
        // Draws a dot for every item with no cap, unlike the library, which shows a limited number
        // of dots and shrinks the edge ones when pages overflow.
        for (int i = 0; i < count; i++) {
            paint.setAlpha(i == selectedPage ? 255 : 100);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
        }
    }
}
