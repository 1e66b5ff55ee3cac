/*
 * Supplies a ViewPager2 with a single page: a ProfileViewFragPatientInfo built for the stored user
 * and given the stored extras as its arguments. The constructor taking a ProfileView leaves user
 * null, so its page is built with no user.
 */
package com.jalteno.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.jalteno.models.UserModel;
import com.jalteno.views2.ProfileView;
import com.jalteno.views2.ProfileViewFragPatientInfo;

public class PatientProfileViewPagerAdapter extends FragmentStateAdapter {


    private final UserModel user;
    private Bundle extras;

    public PatientProfileViewPagerAdapter(FragmentActivity fragmentActivity, Bundle extras, UserModel user) {
        super(fragmentActivity);
        this.extras = extras;
        this.user = user;
    }

    public PatientProfileViewPagerAdapter(ProfileView fragment, Bundle extras) {
        super(fragment);
        this.extras = extras;
        this.user = null;

    }



    @Override
    public Fragment createFragment(int position) {
        // getItemCount is 1, so this is only called for position 0, and the position is not used.
        Fragment fragment = null;
        fragment = new ProfileViewFragPatientInfo(user);




            fragment.setArguments(extras);

        return fragment;
    }

    @Override
    public int getItemCount() {
        return 1;
    }


}
