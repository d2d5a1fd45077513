/*
 * Builds an expandable section: it inflates a header with a title and a toggle, plus a content
 * container that is animated open or shut when the toggle is clicked. The title comes from the
 * first attribute of the separator styleable. The expanded field tracks the state: the toggle
 * listener starts the animation and then flips the flag, and a configuration change collapses an
 * open section. removeView is redirected to the content container.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.ViewStyler;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Simple expandable section view.
 */
public class SectionView extends LinearLayout {
    private String title;
    private boolean expanded;

    public SectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 of the separator styleable holds the title; if it is null, the layout's own text
        // is kept.
        TypedArray a=context.obtainStyledAttributes(attrs,com.melvovio.library.R.styleable.separator);
        title = a.getString(0);
        a.recycle();

        initView();
    }

    public void initView() {
        // Inflating with attachToRoot set adds the layout as children of this view, so the
        // findViewById calls below search it.
        LayoutInflater.from(getContext()).inflate(R.layout.view_section, this, true);
        TextView tv = (TextView) findViewById(android.support.v4.R.id.text);
        if (title != null)
            tv.setText(title);

        findViewById(R.id.toggle).setOnClickListener(toggleListener);
        ViewStyler.applyStyle(this);
    }

    /**
     * The animation for the current state runs first and then expanded is flipped, so a click
     * while collapsed expands.
     */
    View.OnClickListener toggleListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewGroup layout = (ViewGroup) findViewById(R.id.content);
            if (expanded)
                collapse(layout);
            else
                expand(layout);
            expanded = !expanded;
        }
    };

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A collapsed section is left as it is; an open one animates closed and is marked
        // collapsed.
        if (expanded) {
            ViewGroup layout = (ViewGroup) findViewById(R.id.content);
            collapse(layout);
            expanded = false;
        }
    }

    /**
     * Removes from the content container rather than from this layout, so callers take out section
     * items while the header stays.
     */
    @Override
    public void removeView(View view) {
        ViewGroup layout = (ViewGroup) findViewById(R.id.content);
        layout.removeView(view);
    }

    private void expand(View v) {
        v.setVisibility(View.VISIBLE);
        // Measuring at the parent's exact width with an unspecified height gives the content's
        // natural height, which is the end value of an animation that starts at 0.
        final int widthSpec = MeasureSpec.makeMeasureSpec(((View) v.getParent()).getMeasuredWidth(), MeasureSpec.EXACTLY);
        final int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, heightSpec);

        ValueAnimator mAnimator = animateHeight(v, 0, v.getMeasuredHeight());
        mAnimator.start();
    }

    /**
     * Animates from the current height down to 0. The listener's onAnimationEnd sets the view
     * GONE.
     */
    private void collapse(final View v) {
        // Starts from the current laid-out height; GONE is set only when the animation ends.
        int finalHeight = v.getHeight();

        ValueAnimator mAnimator = animateHeight(v, finalHeight, 0);
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                v.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationCancel(Animator animator) { }
            @Override
            public void onAnimationRepeat(Animator animator) { }
            @Override
            public void onAnimationStart(Animator animator) { }
        });
        mAnimator.start();
    }

    private ValueAnimator animateHeight(final View v, int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(new int[]{start, end});
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                // Each frame writes the animated value into the layout params, and setLayoutParams
                // asks for a new layout at that height.
                layoutParams.height = value;
                v.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

}
