package com.jalnedex.kangado.a;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app as Android would, with the stand-in server
 * running, prints the first screen's visible texts and saves its screenshot as target/start.png.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        Activity screen = driver.launch();
        for (Activity next = driver.next(screen); next != null; next = driver.next(screen)) {
            screen = next;
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppDriver.texts(screen)) {
            System.out.println("  " + text);
        }
        File png = new File("target/start.png");
        AppDriver.screenshot(screen, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        driver.stop();
    }
}
