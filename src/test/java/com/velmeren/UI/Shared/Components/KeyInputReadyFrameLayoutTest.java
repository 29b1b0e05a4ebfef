/*
 * Checks how KeyInputReadyFrameLayout gathers typed characters into a string that it reports on
 * Enter. Events the listener consumes are left out, and nothing is gathered until
 * setHandleKeyEvents(true).
 */
package com.velmeren.UI.Shared.Components;

import static org.junit.Assert.assertEquals;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyInputReadyFrameLayoutTest {
    private static void type(KeyInputReadyFrameLayout layout, String text) {
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            layout.dispatchKeyEvent(event);
        }
        // Only Enter's down event is sent, and the test expects that to be enough to complete an
        // input.
        layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void consumedEventsAreNotGatheredAndNothingIsTakenWhileNotHandling() {
        KeyInputReadyFrameLayout layout = new KeyInputReadyFrameLayout(RuntimeEnvironment.getApplication(), null);
        List<String> completed = new ArrayList<>();
        layout.setKeyInputListener(new KeyInputReadyFrameLayout.KeyInputListener() {
            @Override
            public void onKeyInputCompleted(String input) {
                completed.add(input);
            }

            @Override
            public boolean onKeyEvent(KeyEvent keyEvent, String input) {
                // Returning true for X marks the event as consumed, which keeps the x out of the
                // gathered text.
                return keyEvent.getKeyCode() == KeyEvent.KEYCODE_X;
            }
        });

        type(layout, "a/x:B");
        layout.setHandleKeyEvents(true);
        type(layout, "a/x:B");
        type(layout, "c");

        // Typing before handling is on yields nothing, the second typing gives a/:B without the x,
        // and c alone shows the buffer starts empty after each Enter.
        assertEquals(List.of("a/:B", "c"), completed);
    }
}
