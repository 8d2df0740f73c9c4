package com.dravitia.scrambl3.ui.calllog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.util.AttributeSet;
import android.view.View;

import com.dravitia.scrambl3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one icon per entry in callTypes, in list order, left to right on a single row.
 */
public class CallTypeIconsView extends View {
    private final CallTypeDrawables icons;
    private final List<Integer> callTypes;
    
    private int measuredWidth;
    private int measuredHeight;

    public CallTypeIconsView(Context context) {
        this(context, null);
    }

    public CallTypeIconsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.icons = new CallTypeDrawables(context, this);
        this.callTypes = new ArrayList<>();
    }

    /**
     * Only the missed, incoming and outgoing types have icons. Any other CallLog type throws
     * IllegalArgumentException, so add refuses it.
     */
    private Drawable iconForCallType(int type) {
        Drawable icon;
        switch (type) {
            case CallLog.Calls.MISSED_TYPE:
                icon = icons.missedIcon;
                break;
            case CallLog.Calls.INCOMING_TYPE:
                icon = icons.incomingIcon;
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                icon = icons.outgoingIcon;
                break;
            default:
                throw new IllegalArgumentException("invalid call type: " + type);
        }
        return icon;
    }

    /**
     * Appends an icon for the call type and grows the measured size to cover it: the icons' widths
     * with iconMargin between them, and the tallest icon's height. A type without an icon throws
     * here, before it is listed.
     */
    public void add(int callType) {
        Drawable drawable = iconForCallType(callType);
        if (!callTypes.isEmpty()) {
            measuredWidth += icons.iconMargin;
        }
        callTypes.add(callType);
        measuredWidth += drawable.getIntrinsicWidth();
        measuredHeight = Math.max(measuredHeight, drawable.getIntrinsicHeight());
        requestLayout();
        invalidate();
    }

    /**
     * Removes every icon; the view then measures zero by zero.
     */
    public void clear() {
        callTypes.clear();
        measuredWidth = 0;
        measuredHeight = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Returns the number of call icons in this view.
     * 
     * @return number of call icons
     */
    public int getCount() {
        return callTypes.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int x = 0;
        for (int callType : this.callTypes) {
            Drawable drawable = iconForCallType(callType);
            int right = x + drawable.getIntrinsicWidth();

            drawable.setBounds(x, 0, right, drawable.getIntrinsicHeight());
            drawable.draw(canvas);

            // Icons sit at the top edge at their intrinsic size, with iconMargin pixels between
            // them. For example, two 20 px icons with a 4 px margin cover x 0 to 20 and x 24 to
            // 44.
            x = right + icons.iconMargin;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Holds the drawables for each call type and the margin between icons.
     */
    private static class CallTypeDrawables {
        public Drawable incomingIcon = null;
        public Drawable outgoingIcon = null;
        public Drawable missedIcon = null;
        public Integer iconMargin = null;

        public CallTypeDrawables(Context context, View v) {
            Resources r = context.getResources();

            if (incomingIcon == null) {
                incomingIcon = r.getDrawable(R.drawable.incoming_call_icon);
            }

            if (outgoingIcon == null) {
                outgoingIcon = r.getDrawable(R.drawable.outgoing_call_icon);
            }

            if (missedIcon == null) {
                missedIcon = r.getDrawable(R.drawable.missed_call_icon);
            }
            if (iconMargin == null) {
                // getDimensionPixelSize rounds the dimension to whole pixels, so iconMargin is in
                // pixels, the same unit as the drawable bounds.
                iconMargin = r.getDimensionPixelSize(R.dimen.call_log_icon_margin);
            }
        }
    }
}
