/*
 * Shows a three-page swipeable introduction and then sends the user on to sign-in. onCreate sets
 * the layout and calls loadOfflineAccountUser. That method builds the AccountController on a
 * worker thread and then runs doCreate on the main thread, so views, pager and buttons are bound
 * only after the account check. A logged-in user is sent to Home. Each page change calls
 * showSlideInfo, which swaps the progress indicator and trades the skip link for the get-started
 * button on the last page, and both of those controls end in goNext.
 */
package com.jalteno.views2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.jalteno.R;
import com.jalteno.controllers.AccountController;
import com.jalteno.db.DatabaseConstants;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SplashScreenSlide extends FragmentActivity {

    ViewPager2 mPager;


    /**
     * Set in doCreate from imagePagesResId.length, so it is three; it is both the adapter's item
     * count and the last-page test in showSlideInfo.
     */
    int numPages;


    Button btnGetStarted;
    TextView txtSkip;
    /**
     * Only the size of this list is read, as a scale for the indicator index in showSlideInfo.
     */
    List<String> sliderImages;
    ImageView slideBar;
    /**
     * The length of this array fixes the page count, and titles and contents are read at the same
     * positions, so those string arrays need at least three entries each.
     */
    int[] imagePagesResId = {R.drawable.splash_slide_1_image, R.drawable.splash_slide_2_image, R.drawable.splash_slide_3_image};
    private List<String> titles;
    private List<String> contents;
    private AccountController accountController;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen_slide);
        loadOfflineAccountUser();
    }

    /**
     * Runs on the main thread once accountController exists. A signed-in user is sent to Home with
     * the normal-open command, and this activity finishes.
     */
    private void doCreate() {
        if (accountController.loggedin()) {
            Intent intent = new Intent(SplashScreenSlide.this, Home.class);
            intent.putExtra(DatabaseConstants.intent_open_home_view_command, DatabaseConstants.intent_open_normal_command);
            startActivity(intent);
            finish();
        }


        slideBar = findViewById(R.id.img_slidebar);
        btnGetStarted = findViewById(R.id.btn_get_started);
        mPager = findViewById(R.id.pager);
        txtSkip = findViewById(R.id.txt_skip);
        sliderImages = Arrays.asList(getResources().getStringArray(R.array.slider_list));
        titles = Arrays.asList(getResources().getStringArray(R.array.splash_titles));
        contents = Arrays.asList(getResources().getStringArray(R.array.splash_contents));
        numPages = imagePagesResId.length;
        ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(SplashScreenSlide.this);
        mPager.setAdapter(pagerAdapter);

        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                showSlideInfo(position);
            }

        });
        txtSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });

        btnGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });

        // The first page is also set up directly, so the indicator and the button state match page
        // 0 as soon as setup ends.
        showSlideInfo(0);

    }

    private void loadOfflineAccountUser() {
        // The worker thread builds the AccountController off the main thread, and the main-looper
        // Handler brings control back so doCreate can touch views.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            accountController = new AccountController(SplashScreenSlide.this);
            handler.post(() -> {
                // If the activity is already finishing when the worker completes, doCreate is
                // skipped, so no views are bound and no activity is started for a closed screen.
                if (isFinishing()) return;
                doCreate();
            });
        });
        // shutdown only stops new submissions and lets the queued task run to the end, so calling
        // it right after execute does not cancel the work.
        executor.shutdown();
    }

    /**
     * The index is position * sliderImages.size() / numPages, truncated. With three slider entries
     * and three pages, page 2 gives 2*3/3.0 = 2 and slide_indicator_2, while an index outside 0–2
     * matches no case and leaves the image as it was.
     */
    private void showSlideInfo(int position) {
        //Setup slide bar
        int slideBarIndex = (int) (position * sliderImages.size() / (float) (numPages));
        switch (slideBarIndex) {
            case 0: {
                slideBar.setImageResource(R.drawable.slide_indicator_0);
                break;
            }
            case 1: {
                slideBar.setImageResource(R.drawable.slide_indicator_1);
                break;
            }
            case 2: {
                slideBar.setImageResource(R.drawable.slide_indicator_2);
                break;
            }
        }
        //Setup get started button
        if (position == numPages - 1) {
            // The skip link is set INVISIBLE only when its fade ends, so it stays on screen while
            // the button slides in.
            btnGetStarted.setVisibility(View.VISIBLE);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_right);
            btnGetStarted.startAnimation(fadeInAnimation);
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    txtSkip.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            txtSkip.startAnimation(fadeOutAnimation);
        } else if (btnGetStarted.getVisibility() == View.VISIBLE) {
            // Leaving the last page while the button is visible reverses the swap: the button
            // slides out and is hidden at the end, and the skip link fades back in. When the
            // button is not visible, nothing is animated.
            Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_out_right);
            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    btnGetStarted.setVisibility(View.INVISIBLE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            btnGetStarted.startAnimation(slideOutAnimation);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    txtSkip.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            txtSkip.startAnimation(fadeInAnimation);
        }
    }

    /**
     * Finishing here means Back from SignIn does not return to the slides.
     */
    private void goNext() {
        Intent intent = new Intent(SplashScreenSlide.this, SignIn.class);
        startActivity(intent);
        finish();
    }


    private class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        public ScreenSlidePagerAdapter(FragmentActivity fm) {
            super(fm);
        }

        @Override
        public androidx.fragment.app.Fragment createFragment(int position) {
            // Each page takes the image, title and content at its own index, from 0 to numPages -
            // 1.
            return ScreenSlidePageFragment.newInstance(imagePagesResId[position], titles.get(position), contents.get(position));
        }

        @Override
        public int getItemCount() {
            return numPages;
        }

    }

    public static class ScreenSlidePageFragment extends Fragment {
        private int imageSrcResId;
        private String title;
        private String content;

        public void setImageSrcResId(int imageSrcResId) {
            this.imageSrcResId = imageSrcResId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setContent(String content) {
            this.content = content;
        }

        /**
         * Values go into both the fields and the arguments Bundle. The framework recreates
         * fragments through the no-argument constructor and restores only the arguments, so the
         * Bundle is what keeps a page's content after recreation.
         */
        public static ScreenSlidePageFragment newInstance(int imageSrcResId, String title, String content) {
            ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
            fragment.setContent(content);
            fragment.setImageSrcResId(imageSrcResId);
            fragment.setTitle(title);

            // Pass the values to the fragment's arguments
            Bundle args = new Bundle();
            args.putString("content", content);
            args.putInt("image_src", imageSrcResId);
            args.putString("title", title);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater
                    .inflate(R.layout.splash_screen_image_slide, container, false);
            ImageView imageView = rootView.findViewById(R.id.imageView);
            TextView txtTitle = rootView.findViewById(R.id.txt_slide_title);
            TextView txtContent = rootView.findViewById(R.id.txt_slide_content);
            // When arguments are present they replace the fields, so a recreated fragment whose
            // fields are at defaults still shows its page.
            if (getArguments() != null) {
                content = getArguments().getString("content");
                imageSrcResId = getArguments().getInt("image_src");
                title = getArguments().getString("title");
            }
            imageView.setImageResource(this.imageSrcResId);
            txtTitle.setText(this.title);
            txtContent.setText(this.content);
            return rootView;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }
    }

}
