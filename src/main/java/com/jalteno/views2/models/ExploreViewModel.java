package com.jalteno.views2.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.jalteno.models.SubscriptionPlanModel;
import com.jalteno.models.UserModel;

import java.util.List;

/**
 * Holds the signed-in user and the active subscriptions that Home loads, so the Explore fragment
 * of the same activity can observe them. The update calls run on the main thread.
 */
public class ExploreViewModel extends ViewModel {

    private final MutableLiveData<List<SubscriptionPlanModel>> activeSubscriptions = new MutableLiveData<>();
    private final MutableLiveData<UserModel> currentUser = new MutableLiveData<>();

    public LiveData<List<SubscriptionPlanModel>> getActiveSubscriptions() {
        return activeSubscriptions;
    }

    public LiveData<UserModel> getCurrentUser() {
        return currentUser;
    }

    public void updateActiveSubscriptions(List<SubscriptionPlanModel> subscriptions) {
        activeSubscriptions.setValue(subscriptions);
    }

    public void updateCurrentUser(UserModel user) {
        currentUser.setValue(user);
    }
}
