/*
 * Draggable edge button whose resting place is kept in its FrameLayout params, gravity and top
 * margin. A drag moves it only by translation. onTouchEvent measures raw movement from the down
 * event and starts a drag once either axis passes the touch slop. On release it either docks to
 * the nearer side or performs a click. bindImageViews must run before any touch or dock, because
 * showImage sets visibility on all three image views.
 */
package com.qihoo.magic.plugin.floatingwin;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A magnet button: it sticks to the left or right edge showing that side's image, shows the
 * normal image while held or dragged, and sticks to the nearer edge when let go. Its three image
 * views are found by id name.
 */
public class FloatingWindowView extends FrameLayout {
    private final int touchSlop;
    private ImageView leftImage;
    private ImageView rightImage;
    private ImageView normalImage;
    /**
     * False by default, so a new view rests on the right, matching Gravity.RIGHT in the
     * constructor.
     */
    private boolean dockedLeft;
    private boolean dragging;
    private float downX;
    private float downY;

    public FloatingWindowView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        // The view starts a third of the screen height down: a 1920 px tall display gives a top
        // margin of 640.
        params.topMargin = getResources().getDisplayMetrics().heightPixels / 3;
        setLayoutParams(params);
    }

    void bindImageViews(String leftName, String rightName, String normalName) {
        leftImage = findImage(leftName);
        rightImage = findImage(rightName);
        normalImage = findImage(normalName);
        showImage(dockedLeft ? leftImage : rightImage);
    }

    private ImageView findImage(String name) {
        // Ids are looked up by name in the resources of the context's own package.
        return (ImageView) findViewById(getResources().getIdentifier(name, "id", getContext().getPackageName()));
    }

    public void resetFloatViewImage(int leftRes, int rightRes, int normalRes) {
        leftImage.setImageResource(leftRes);
        rightImage.setImageResource(rightRes);
        normalImage.setImageResource(normalRes);
    }

    void dock(boolean left, int top) {
        dockedLeft = left;
        LayoutParams params = (LayoutParams) getLayoutParams();
        params.gravity = Gravity.TOP | (left ? Gravity.LEFT : Gravity.RIGHT);
        // A negative y is clamped to 0 so the view never rests above the parent's top.
        params.topMargin = Math.max(0, top);
        // The drag offset is now held in gravity and topMargin. Keeping the translation would
        // shift the view a second time.
        setTranslationX(0);
        setTranslationY(0);
        setLayoutParams(params);
        showImage(left ? leftImage : rightImage);
    }

    void dock() {
        dock(dockedLeft, ((LayoutParams) getLayoutParams()).topMargin);
    }

    private void showImage(ImageView shown) {
        for (ImageView image : new ImageView[]{leftImage, rightImage, normalImage}) {
            image.setVisibility(image == shown ? VISIBLE : GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                showImage(normalImage);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // The |= keeps dragging true once the slop is passed, even if the finger comes
                // back near the start. Example: slop 24 and dx 30 starts dragging, and the view
                // then follows dx from the down point.
                dragging |= Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop;
                if (dragging) {
                    setTranslationX(dx);
                    setTranslationY(dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // getX includes the translation. Example: parent width 1080, view at x=300
                    // with width 100 has centre 350, which is below 540, so it docks left at top =
                    // getY().
                    dock(getX() + getWidth() / 2f < ((View) getParent()).getWidth() / 2f, (int) getY());
                } else {
                    // Clicked: the normal image stays until FloatingWindowManager.restoreView.
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel returns the view to its last side and margin, dropping any drag
                // translation.
                dock();
                return true;
        }
        // Any other action goes to FrameLayout's own handling.
        return super.onTouchEvent(event);
    }
}
