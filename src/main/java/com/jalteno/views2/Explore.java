/*
 * Shows a home screen with a welcome line and profile picture, a grid of medical fields that opens
 * a search, a list of top doctors with their online status, and a badge for unread notifications.
 * The fragment binds to dermservice in onStart and onResume and unbinds in onPause and onStop. The
 * flag bound is set by the connection callbacks, and bindRequested is set when a bind is asked
 * for. Local broadcasts push online status into the doctor adapter and refresh the badge. Loading
 * runs on single-thread executors that post results back to the main thread. doExploreCreate must
 * run before account and controller can be used: it runs at once when a user is passed in, or
 * after a background load of the user.
 */
package com.jalteno.views2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.jalteno.R;
import com.jalteno.adapter.ExploreDataAdapter2;
import com.jalteno.adapter.GrideViewMedicalOptionDataAdapter;
import com.jalteno.controllers.AccountController;
import com.jalteno.controllers.DoctorController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.interfaces.RequestStatusListener;
import com.jalteno.models.MedicalViewOptionModel;
import com.jalteno.models.NotificationModel;
import com.jalteno.models.UserModel;
import com.jalteno.services.dermservice;
import com.jalteno.tasks.DownloadProfileTask2;
import com.jalteno.views2.models.ExploreViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The doctor adapter gets this fragment as its RequestStatusListener, so each row can ask for
 * presence through the bound service.
 */
public class Explore extends Fragment implements RequestStatusListener{

    /**
     * When this is null, onCreateView reads the user from AccountController on a background thread
     * before building the screen.
     */
    private UserModel accountUser=null;

    public Explore(UserModel accountUser) {
        this.accountUser=accountUser;
    }

    /**
     * Android recreates fragments through the public no-argument constructor, so a recreated
     * instance always takes the background user-loading path.
     */
    public Explore() {
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        // mdermservice is only assigned in onServiceConnected, so the service is told it is
        // unbound only if a connection was actually made.
        if (bound) {
            mdermservice.setBounded(false);
        }
        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // it runs only while a bind is requested. Clearing the flag afterwards stops the later of
        // onPause and onStop from unbinding a second time.
        if (bindRequested) {
            getContext().unbindService(mConnection);
            bindRequested=false;
        }
        // After an explicit unbind no onServiceDisconnected callback arrives, so the flag is
        // cleared here. This stops requestOnlineStatuses and OnRequestStatus from calling a
        // service that is no longer bound.
        bound=false;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This filter covers online status only; onResume later swaps this registration for one
        // that also receives new-notification broadcasts.
        IntentFilter statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction(DatabaseConstants.intent_filter_online_status);
        Intent intent = new Intent(getContext(), dermservice.class);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, statusIntentFilter);
        getContext().bindService(intent,mConnection, Context.BIND_AUTO_CREATE);
        bindRequested=true;
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        if (bound) {
            mdermservice.setBounded(false);
        }
        if (bindRequested) {
            getContext().unbindService(mConnection);
            bindRequested=false;
        }
        bound=false;
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // requireNonNull throws if the broadcast has no action, and the extras must be present
            // for status broadcasts.
            if (Objects.requireNonNull(intent.getAction()).equalsIgnoreCase(DatabaseConstants.intent_filter_online_status)) {
                boolean status = Objects.requireNonNull(intent.getExtras()).getBoolean(DatabaseConstants.status_online);
                long lastseen = intent.getExtras().getLong(DatabaseConstants.status_lastseen);
                int userServId = intent.getExtras().getInt(DatabaseConstants.status_conversationid);
                // The adapter exists only after loadTopDoctors succeeds, so status updates that
                // arrive earlier are dropped.
                if (adapter!=null){
                  adapter.updateStatus(status,lastseen,userServId);
                }
            }else if (intent.getAction().equalsIgnoreCase(DatabaseConstants.intent_filter_new_notification)){
                // account is null until doExploreCreate has run.
                if (account!=null) {
                    List<NotificationModel> models=account.getunreadnotifications();
                    updatenotifications(models);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // account stays null until doExploreCreate runs, which may happen later on the background
        // user load; doExploreCreate then loads the profile and notifications itself.
        try{
            IntentFilter statusIntentFilter = new IntentFilter();
            statusIntentFilter.addAction(DatabaseConstants.intent_filter_online_status);
            statusIntentFilter.addAction(DatabaseConstants.intent_filter_new_notification);
            Intent intent = new Intent(getContext(), dermservice.class);
            // Starting the service as well as binding it keeps it running after the fragment
            // unbinds, as with any started Android service.
            getContext().startService(intent);
            // Unregistering first replaces the onStart registration, so the receiver is never
            // registered twice. The new registration also listens for new notifications.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, statusIntentFilter);
            getContext().bindService(intent,mConnection, Context.BIND_AUTO_CREATE);
            bindRequested=true;
            if (adapter!=null&&adapter.getUserList()!=null){
                // The list is copied so the presence thread walks a snapshot, not the adapter's
                // live list.
                List<UserModel> users=new ArrayList<>(adapter.getUserList());
                requestOnlineStatuses(users);
            }
            if (account!=null) {
                updatenotifications(account.getunreadnotifications());
                account.updateUser();
                loadProfile();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only the count of unread notifications is used, not their contents.
     */
    private void updatenotifications(List<NotificationModel> models) {
        updateHotCount(models.size());
    }

    /**
     * A count of 0 hides the badge with INVISIBLE, so it keeps its layout space. Any other count
     * fades the badge in. The check skips the call before the view exists or after the fragment
     * has detached.
     */
    public void updateHotCount(int count) {
        if (notifyHot!=null&&getContext()!=null){
            if (count==0){
                notifyHot.setVisibility(View.INVISIBLE);
            }else {
                notifyHot.setAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
                notifyHot.setVisibility(View.VISIBLE);
            }
        }
    }

    private ShimmerFrameLayout topDoctorShimmer;
    private EditText searchEditText;
    private RecyclerView topDoctorsRecycleView;
    private ExploreDataAdapter2 adapter;
    private Button retryLoadTopDoctorsButton;
    private ImageView profile_pix;
    private CardView profilePixOutline;
    private TextView txtWelcome;
    private GridView gridView;
    private AccountController account;
    private DoctorController controller;
    private ExploreViewModel exploreViewModel;
    private ImageView notifyHot;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_explore2, container, false);
        topDoctorShimmer=view.findViewById(R.id.shimmer_top_doctors);
        txtWelcome=view.findViewById(R.id.txtWelcome);
        topDoctorsRecycleView=view.findViewById(R.id.lv_top_doctors);
        retryLoadTopDoctorsButton=view.findViewById(R.id.button_retry_top_docs);
        profilePixOutline=view.findViewById(R.id.profile_image_outer_container);
        profile_pix=view.findViewById(R.id.iv_thumbnail);
        gridView=view.findViewById(R.id.grid);
        searchEditText=view.findViewById(R.id.searchEditText);
        RelativeLayout notificationBell=view.findViewById(R.id.notification_bell);
        notifyHot=view.findViewById(R.id.iv_hot);
        notificationBell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(),Notifications.class));
            }
        });
        topDoctorsRecycleView.setLayoutManager(new LinearLayoutManager(getContext()));
        topDoctorsRecycleView.setNestedScrollingEnabled(false);
        retryLoadTopDoctorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTopDoctors();
            }
        });
        profile_pix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ProfileSettings.class);
                startActivity(intent);
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                // Only the GO and NEXT keyboard actions start a search; any other action is left
                // unconsumed.
                if (action== EditorInfo.IME_ACTION_GO||action==EditorInfo.IME_ACTION_NEXT){
                    // An exactly empty query shows a toast and returns false, so the keyboard
                    // action is not consumed. A query of only spaces is not empty and is sent as
                    // typed.
                    if (searchEditText.getText().toString().equals("")){
                        Toast.makeText(getContext(),R.string.search_cannot_be_empty,Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    Intent intent=new Intent(getContext(),ExploreSearch.class);
                    intent.putExtra("intent_immediate_search",searchEditText.getText().toString());
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        // A user passed in the constructor builds the screen at once; otherwise the screen is
        // built after the user is read in the background.
        if (accountUser!=null) {
            doExploreCreate();
        }else {
            loadOfflineAccountUser();
        }
        return view;
    }

    /**
     * The user is read off the main thread, and doExploreCreate is posted back to the main thread.
     * If the fragment is being removed by then, the post does nothing.
     */
    private void loadOfflineAccountUser() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            accountUser=new AccountController(getContext()).getUser();
            handler.post(() -> {
                if (isRemoving()){
                    return;
                }
                doExploreCreate();
            });
        });
        // shutdown lets the one queued task finish, then lets the thread end; it does not cancel
        // the task.
        executorService.shutdown();
    }

    /**
     * Returns early when the fragment is detached. account and controller are created before the
     * three loaders because each loader reads one of them.
     */
    private void doExploreCreate() {
        if (getContext()==null){
            return; 
        }
        account = new AccountController(getContext(),accountUser);
        controller = new DoctorController(getContext(),accountUser);
        // The view model is scoped to the activity, so it is shared with other fragments of the
        // same activity.
        exploreViewModel = new ViewModelProvider(requireActivity()).get(ExploreViewModel.class);
        loadMenuAssitanceOption();
        loadProfile();
        loadTopDoctors();
        loadOfflineUnreadNotifications();
        exploreViewModel.getActiveSubscriptions().observe(getViewLifecycleOwner(), models -> {
            // Any active subscription gives the picture outline the premium color; an empty list
            // turns it grey.
            if (!models.isEmpty()){
                profilePixOutline.setCardBackgroundColor(getResources().getColor(R.color.premium_subscription));
            }else {
                profilePixOutline.setCardBackgroundColor(getResources().getColor(R.color.grey_400));
            }
        });
        exploreViewModel.getCurrentUser().observe(getViewLifecycleOwner(), userModel -> {
            profile_pix.setImageResource(R.drawable.avatar);
            // For a doctor named Sam the name becomes "Dr. Sam", which is placed into the
            // welcome_explore format string; for anyone else just the first name is used.
            txtWelcome.setText(String.format(getContext().getString(R.string.welcome_explore),((userModel.isDoctor())?"Dr. ":"")+userModel.getFirstname()));
            new DownloadProfileTask2(profile_pix,userModel.getThumbnail(),getContext()).execute();
        });
    }

    /**
     * Called by the adapter for a single user. The request is dropped while the service is not
     * bound.
     */
    @Override
    public void OnRequestStatus(UserModel user) {
        if (bound) {
            mdermservice.checkpresence(user.username);
        }
    }


    /**
     * Reads unread notifications off the main thread and sets the badge count on the main thread.
     */
    private void loadOfflineUnreadNotifications() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            List<NotificationModel> notificationModels=account.getunreadnotifications();
            handler.post(() -> {
                if (isRemoving()){
                    return;
                }
                updatenotifications(notificationModels);
            });
        });
        executorService.shutdown();
    }

    private void loadTopDoctors() {
        // The shimmer shows and the retry button hides on every call, including calls from the
        // retry button.
        topDoctorShimmer.startShimmer();
        topDoctorShimmer.setVisibility(View.VISIBLE);
        retryLoadTopDoctorsButton.setVisibility(View.GONE);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            List<UserModel> topDoctors=controller.getTopDoctors();
            handler.post(() -> {
                if (isRemoving()){
                    return;
                }
                topDoctorShimmer.stopShimmer();
                // A null result means the load failed and shows the retry button. A list, even an
                // empty one, replaces the adapter and starts presence requests for those doctors.
                if (topDoctors!=null) {
                    topDoctorShimmer.setVisibility(View.GONE);
                    adapter=new ExploreDataAdapter2(getContext(),topDoctors,this);
                    topDoctorsRecycleView.setHasFixedSize(true);
                    topDoctorsRecycleView.setAdapter(adapter);
                    requestOnlineStatuses(new ArrayList<>(topDoctors));
                }else { retryLoadTopDoctorsButton.setVisibility(View.VISIBLE); }
            });
        });
        executorService.shutdown();
    }

    /**
     * Each call starts a new thread that asks for one user's presence every 50 ms; ten users take
     * about half a second. bound is checked before each user, so users reached while unbound are
     * skipped and not queued.
     */
    private void requestOnlineStatuses(final List<UserModel> users){
       new Thread("request_presence"){
           @Override
           public void run() {
               super.run();
               for (UserModel user:users) {
                   if (bound) {
                       try {
                           Thread.sleep(50);
                       } catch (InterruptedException e) {
                           e.printStackTrace();
                       }
                       mdermservice.checkpresence(user.getUsername());
                   }
               }
           }
       }.start();
    }

    /**
     * The binder is cast to dermservice.LocalBinder, so this connection works only with a service
     * in the same process. On connect it stores the service, sets bound, and tells the service it
     * is bound.
     */
    public ServiceConnection mConnection=new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound=false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dermservice.LocalBinder localBinder = (dermservice.LocalBinder) service;
            mdermservice = localBinder.getService();
            bound=true;
            mdermservice.setBounded(true);
        }
    };
    /**
     * Valid only while bound is true.
     */
    private dermservice mdermservice;
    private boolean bound = false;
    /**
     * True from a bindService call until the matching unbindService call; it guards against
     * unbinding a connection that was never bound.
     */
    private boolean bindRequested = false;
    /**
     * Builds three fixed field options. A click passes the clicked option's label, resolved to
     * text, as a one-item list in the "intent_explore_search" extra.
     */
    private void loadMenuAssitanceOption() {
        List<MedicalViewOptionModel> medicalViewOptionModelList=new ArrayList<>();
        medicalViewOptionModelList.add(new MedicalViewOptionModel(R.drawable.field_general,R.string.general));
        medicalViewOptionModelList.add(new MedicalViewOptionModel(R.drawable.field_optometrist,R.string.optometrist));
        medicalViewOptionModelList.add(new MedicalViewOptionModel(R.drawable.field_gynecologist,R.string.gynecologist));
        GrideViewMedicalOptionDataAdapter adapter=new GrideViewMedicalOptionDataAdapter(getContext(), android.R.layout.simple_list_item_1,medicalViewOptionModelList);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(getContext(),ExploreSearch.class);
                ArrayList<String> text=new ArrayList<>();
                text.add(getString(medicalViewOptionModelList.get(position).getStringId()));
                intent.putStringArrayListExtra("intent_explore_search",text);
                startActivity(intent);
            }
        });
    }

    /**
     * Needs account to be set, so it runs only from doExploreCreate or after it. The avatar
     * placeholder is shown first, then the thumbnail download replaces it.
     */
    private void loadProfile(){
        profile_pix.setImageResource(R.drawable.avatar);
        txtWelcome.setText(String.format(getContext().getString(R.string.welcome_explore),((account.getUser().isDoctor())?"Dr. ":"")+account.getUser().getFirstname()));
        new DownloadProfileTask2(profile_pix,account.getUser().getThumbnail(),getContext()).execute();
    }

}
