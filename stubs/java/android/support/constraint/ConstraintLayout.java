/*
 * Stand-in for the Android support library's ConstraintLayout (not served here). It knows no
 * constraints: each child is placed at its horizontal and vertical bias (0.5 unless set, from
 * layout_constraintHorizontal_bias / layout_constraintVertical_bias) of the room left around it.
 */
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ConstraintLayout extends ViewGroup {

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // With wrap_content this layout takes the whole size its parent offers, since
        // getDefaultSize returns the spec's size for AT_MOST as for EXACTLY. The library's
        // ConstraintLayout shrinks to fit its children instead.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int roomWidth = r - l - getPaddingLeft() - getPaddingRight();
        int roomHeight = b - t - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = getPaddingLeft() + Math.round(params.horizontalBias * (roomWidth - width));
            int top = getPaddingTop() + Math.round(params.verticalBias * (roomHeight - height));
            child.layout(left, top, left + width, top + height);
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new LayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public float horizontalBias = 0.5f;
        public float verticalBias = 0.5f;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("layout_constraintHorizontal_bias".equals(attrs.getAttributeName(i)))
                    horizontalBias = attrs.getAttributeFloatValue(i, horizontalBias);
                else if ("layout_constraintVertical_bias".equals(attrs.getAttributeName(i)))
                    verticalBias = attrs.getAttributeFloatValue(i, verticalBias);
            }
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
