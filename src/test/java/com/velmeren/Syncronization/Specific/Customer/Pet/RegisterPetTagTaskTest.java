/*
 * Checks that RegisterPetTagTask reports failure through its callback in two cases. The first case
 * has no base URL in Settings. The second has a base URL pointing at a local port where nothing
 * listens.
 */
package com.velmeren.Syncronization.Specific.Customer.Pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velmeren.Helpers.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegisterPetTagTaskTest {
    /** Runs the task and waits up to 5 s for its report: [isSuccess, errorMessage]. */
    private static List<Object> register() throws InterruptedException {
        List<Object> result = new ArrayList<>();
        new RegisterPetTagTask("PT-42", 12, (task, isSuccess, errorMessage) -> {
            result.add(isSuccess);
            result.add(errorMessage);
        }).execute();
        // Polls every 50 ms, at most 100 times (about 5 s), and idles the main looper so the
        // callback can run. On timeout the list stays empty, so the following get(0) throws.
        for (int i = 0; i < 100 && result.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void failsWithoutServerAddressOrWhenTheServerCannotBeReached() throws Exception {
        List<Object> result = register();
        assertEquals(false, result.get(0));
        assertEquals("No server address is set.", result.get(1));

        int port;
        // Port 0 lets the system pick a free port. The socket closes at the end of this block, so
        // the request most likely goes to a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Settings.setString(RegisterPetTagTask.API_BASE_URL_KEY, "http://127.0.0.1:" + port + "/");
        result = register();
        assertFalse((Boolean) result.get(0));
        assertNotNull(result.get(1));
    }
}
