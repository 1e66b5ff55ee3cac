/*
 * Fades in the splash icon and checks on a worker thread whether a stored login exists. A
 * logged-in user goes to Home with the normal-view command and the splash finishes. Otherwise the
 * slides screen opens.
 */
package com.jalteno.views2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalteno.R;
import com.jalteno.controllers.AccountController;
import com.jalteno.db.DatabaseConstants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SplashScreen extends AppCompatActivity {

    AccountController accountController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        ImageView splashImageIcon = (ImageView) findViewById(R.id.imageView3);
        splashImageIcon.setScaleX(1f);
        splashImageIcon.setScaleY(1f);
        // The icon starts invisible at full size, then fades in while shrinking to 90% over 1200
        // ms.
        splashImageIcon.setAlpha(0f);
        splashImageIcon.animate()
                .scaleX(0.9f)
                .scaleY(0.9f)
                .alpha(1f)
                .setDuration(1200)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();

        // The check starts right away, so navigation can happen before the animation ends.
        attemptLoginCheckOffline();
    }
    private void attemptLoginCheckOffline() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());


        executor.execute(() -> {

                    //Get status here
                    accountController = new AccountController(this);
                    // Computed off the main thread. The effectively final local is captured by the
                    // posted lambda.
                    boolean status = accountController.loggedin();

            handler.post(() -> {
                    if(status) {
                        //Launch home page just as the splash screen
                        Intent nexthome = new Intent(SplashScreen.this, Home.class);
                        nexthome.putExtra(DatabaseConstants.intent_open_home_view_command, DatabaseConstants.intent_open_normal_command);
                        startActivity(nexthome);
                        finish();
                    }else{
                        // The splash is not finished in this branch, so it stays in the back stack
                        // beneath the slides.
                        Intent nexthome = new Intent( SplashScreen.this, SplashScreenSlide.class);
                        startActivity(nexthome);
                    }
            });
        });
        executor.shutdown();

    }
}
