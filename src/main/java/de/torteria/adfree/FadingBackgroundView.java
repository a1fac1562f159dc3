package de.torteria.adfree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

 // A background view that is used when the FAB expands
public class FadingBackgroundView extends com.flask.floatingactionmenu.FadingBackgroundView{

  // This is the color of the background behind the FAB
  private int color = 0xEEFFFFFF;

    public FadingBackgroundView(Context context) {
        super(context);
    }

    public FadingBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadingBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setBackgroundColor(color);

        // Default alpha is zero
        setAlpha(0);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);

        // Hide the view and stop taking clicks while it is fully transparent; show it otherwise.
        if (alpha == 0) {
            setVisibility(GONE);
            setClickable(false);
        } else {
            setVisibility(VISIBLE);
            setClickable(true);
        }
    }

    @Override
    public float getAlpha() {
        return super.getAlpha();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only report the touch as handled while the view is not fully transparent
        boolean visible = !(getAlpha() == 0);

        return super.onTouchEvent(event) & visible;
    }

}
