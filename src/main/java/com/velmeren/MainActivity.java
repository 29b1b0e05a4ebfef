/*
 * Launcher activity that puts BoardingMasterFragment into the main container.
 */
package com.velmeren;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.velmeren.UI.Modules.Booking.Boarding.BoardingMasterFragment;

/**
 * The launcher activity: it shows the boarding board.
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On recreation, the fragment manager restores the existing fragment. Adding it only when
        // there is no saved state avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, new BoardingMasterFragment())
                    .commit();
        }
    }
}
