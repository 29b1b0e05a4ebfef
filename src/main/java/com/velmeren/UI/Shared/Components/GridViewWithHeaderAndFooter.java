package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The GridView the boarding columns use; no header or footer is added in this code.
 */
public class GridViewWithHeaderAndFooter extends GridView {
    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
