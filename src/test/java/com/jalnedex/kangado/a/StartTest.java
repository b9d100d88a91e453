/*
 * Checks the launch path: the first launched screen finishes itself and hands off to MainActivity,
 * whose carousel title starts with "Welcome to" and whose sign-up label reads "Sign up".
 */
package com.jalnedex.kangado.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AppDriver driver;

    @After
    public void stopServer() {
        // The field stays null if the test fails before building the driver, and then there is
        // nothing to stop.
        if (driver != null) {
            driver.stop();
        }
    }

    @Test
    public void launcherOpensTheCarouselOnItsFirstPage() throws Exception {
        driver = new AppDriver();
        Activity splash = driver.launch();
        assertTrue(splash.isFinishing());

        Activity main = driver.next(splash);
        assertTrue(main instanceof MainActivity);
        String title = ((TextView) main.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.startsWith("Welcome to"));
        assertEquals("Sign up", ((TextView) main.findViewById(R.id.signup)).getText().toString());
    }
}
