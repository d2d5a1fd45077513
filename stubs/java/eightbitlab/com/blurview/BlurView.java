// Stand-in for com.eightbitlab:blurview 1.3.x BlurView (not served; the real one blurs with
// RenderScript): a FrameLayout that keeps its blur settings and paints the window background.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {

    private ViewGroup rootView;
    private float blurRadius;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControllerSettings setupWith(ViewGroup rootView) {
        this.rootView = rootView;
        return new ControllerSettings();
    }

    public class ControllerSettings {

        public ControllerSettings windowBackground(Drawable windowBackground) {
            setBackground(windowBackground == null ? null : windowBackground.getConstantState() == null
                    ? windowBackground : windowBackground.getConstantState().newDrawable().mutate());
            return this;
        }

        public ControllerSettings blurRadius(float radius) {
            blurRadius = radius;
            return this;
        }
    }
}
