package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button styled by the theme attribute passed in; the theme's style gives it its word.
 */
public class FontRobotoMediumGlyphButton extends Button {
    public FontRobotoMediumGlyphButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
