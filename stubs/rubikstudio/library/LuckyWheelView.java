// Stand-in for the wheel view library, which cannot be had here: draws one slice per item and
// spins by rotating the whole view.
package rubikstudio.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import rubikstudio.library.a.a_2;

public class LuckyWheelView extends View {
    public interface LuckyRoundItemSelectedListener {
        void a(int index);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<a_2> items;
    private int round;
    private LuckyRoundItemSelectedListener listener;
    private ObjectAnimator spin;

    public LuckyWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * getResources().getDisplayMetrics().density);
    }

    public void setData(List<a_2> items) {
        this.items = items;
        invalidate();
    }

    public void setRound(int round) { this.round = round; }

    public void setLuckyRoundItemSelectedListener(LuckyRoundItemSelectedListener listener) { this.listener = listener; }

    /**
     * Spins the set rounds and stops with slice n, counted from 1, at the top.
     */
    public void b(final int n) {
        a();
        float sweep = 360f / items.size();
        // Rotating this view turns everything it draws, whereas the library turns an inner pie
        // view while a fixed cursor image marks the winning slice; this stub draws no cursor at
        // all.
        spin = ObjectAnimator.ofFloat(this, "rotation", getRotation() % 360, 360 * (round + 1) - (n - 0.5f) * sweep);
        spin.setDuration(3000);
        spin.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) { listener.a(n); }
        });
        spin.start();
    }

    /**
     * Stops a running spin without reporting a selection.
     */
    public void a() {
        if (spin == null) return;
        spin.removeAllListeners();
        spin.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        float radius = Math.min(x, y);
        float sweep = 360f / items.size();
        for (int i = 0; i < items.size(); i++) {
            a_2 item = items.get(i);
            paint.setColor(item.c);
            canvas.drawArc(x - radius, y - radius, x + radius, y + radius, i * sweep - 90, sweep, true, paint);
            double middle = Math.toRadians((i + 0.5) * sweep - 90);
            float textX = x + (float) Math.cos(middle) * radius * 0.65f;
            float textY = y + (float) Math.sin(middle) * radius * 0.65f;
            paint.setColor(Color.WHITE);
            canvas.drawText(item.a, textX, textY, paint);
            Drawable icon = getContext().getDrawable(item.b);
            int size = (int) paint.getTextSize();
            icon.setBounds((int) textX - size / 2, (int) textY + size / 4, (int) textX + size / 2, (int) textY + size * 5 / 4);
            icon.draw(canvas);
        }
    }
}
