/*
 * Supplies the three pages of a doctor profile pager: position 0 is doctor info, position 1 is
 * clinic info, and any other position is feedback. Each page fragment is built with the account
 * user given to the constructor and gets the constructor's extras Bundle as its arguments. The
 * FragmentActivity constructor leaves both values null.
 */
package com.jalteno.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.jalteno.models.UserModel;
import com.jalteno.views2.ProfileView;
import com.jalteno.views2.ProfileViewFragClinicInfo;
import com.jalteno.views2.ProfileViewFragDoctorInfo;
import com.jalteno.views2.ProfileViewFragFeedbacks;

public class DoctorProfileViewPagerAdapter extends FragmentStateAdapter {

    private Bundle extras;
    private UserModel accountUser;

    public DoctorProfileViewPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    public DoctorProfileViewPagerAdapter(@NonNull ProfileView fragment, Bundle extras, UserModel accountUser) {
        super(fragment);
        this.extras = extras;
        this.accountUser =accountUser;
    }
    /**
     * Used when no account user is available, so every page is built with a null user.
     */
    public DoctorProfileViewPagerAdapter(@NonNull ProfileView fragment, Bundle extras) {
        super(fragment);
        this.extras = extras;
        this.accountUser =null;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Any position above 1 maps to feedbacks. getItemCount fixes the count at 3, so ViewPager2
        // only asks for positions 0 to 2.
        Fragment fragment;
        if (position == 0)
            fragment = new ProfileViewFragDoctorInfo(accountUser);
        else if (position == 1)
            fragment = new ProfileViewFragClinicInfo(accountUser);
        else
            fragment = new ProfileViewFragFeedbacks(accountUser);
        // Every page receives the same extras Bundle instance that was handed to the constructor.
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return 3;
    }
}
