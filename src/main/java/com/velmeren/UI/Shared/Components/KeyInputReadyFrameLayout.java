package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * A focusable layout for scanners that type like a keyboard: it gathers the typed characters and
 * hands them on when Enter comes.
 */
public class KeyInputReadyFrameLayout extends FrameLayout {
    public interface KeyInputListener {
        void onKeyInputCompleted(String input);

        /**
         * Called first with every key event and the text gathered so far; true consumes the event.
         */
        boolean onKeyEvent(KeyEvent keyEvent, String input);
    }

    private final StringBuilder mText = new StringBuilder();
    private KeyInputListener mListener;
    private boolean mHandleKeyEvents;

    public KeyInputReadyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setKeyInputListener(KeyInputListener listener) {
        mListener = listener;
    }

    public void setHandleKeyEvents(boolean handleKeyEvents) {
        mHandleKeyEvents = handleKeyEvents;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!mHandleKeyEvents || mListener == null) {
            return super.dispatchKeyEvent(event);
        }
        if (mListener.onKeyEvent(event, mText.toString())) {
            return true;
        }
        boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (isDown) {
                String text = mText.toString();
                mText.setLength(0);
                mListener.onKeyInputCompleted(text);
            }
            return true;
        }
        int character = event.getUnicodeChar();
        if (character != 0) {
            if (isDown) {
                mText.append((char) character);
            }
            return true;
        }
        // Keys that type nothing, such as Back, go on as usual.
        return super.dispatchKeyEvent(event);
    }
}
