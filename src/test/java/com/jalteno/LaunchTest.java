/*
 * Checks where the app lands on start: SplashScreen launched fresh moves on to the slides, and a
 * stored, verified user started through AppHost lands on Home.
 */
package com.jalteno;

import android.app.Activity;
import android.content.Intent;

import com.jalteno.views2.Home;
import com.jalteno.views2.SplashScreen;
import com.jalteno.views2.SplashScreenSlide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The app starts from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstRunLandsOnTheSlides() {
        AppHost.launch(SplashScreen.class, new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
        // follow returns the screen that SplashScreen started.
        Activity next = AppHost.follow(3000);
        assertEquals(SplashScreenSlide.class, next.getClass());
    }

    @Test
    public void storedVerifiedUserLandsOnHome() {
        assertEquals(Home.class, AppHost.startSignedIn("dr.ada", "ada-pass-1").getClass());
    }
}
