/*
 * Shows the text and image files of one stored issue in a grid, titled with the other
 * participant's name. The conversation thread and the issue are read off the main thread by id and
 * user id taken from the intent. doCreate then fills the views on the main thread. Tapping an
 * image that has a local file opens it in the photo viewer.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalteno.R;
import com.jalteno.adapter.issue_previewDataAdapter;
import com.jalteno.controllers.IssuesController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.InfectionFileModel;
import com.jalteno.models.InfectionModel;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImagePreview extends BaseLivActivity {

    private GridView gridView;
    private IssuesController issuescontroller;
    private InfectionModel infection;
    private TextView tv_issue_message;
    private Long thr_userid;
    private SessionThreadModel currentthread;
    private Long infectionid;
    private TextView titleTextView;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home finishes the activity. Every item is reported as handled, whatever its id.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        gridView = (GridView) findViewById(R.id.gridIssuegallery);
        tv_issue_message = (TextView) findViewById(R.id.issue_message);
        titleTextView = findViewById(R.id.tv_title);
        // Missing extras default to 0.
        infectionid = getIntent().getLongExtra("id", 0l);
        thr_userid = getIntent().getLongExtra("user_id", 0l);
        loadOfflineAccountUser();
    }

    private void loadOfflineAccountUser() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The controller, thread and issue are all loaded before doCreate runs, so doCreate
            // can read them directly.
            issuescontroller = new IssuesController(this);
            currentthread = issuescontroller.convwith(thr_userid);
            infection = issuescontroller.getofflineinfection(infectionid);
            handler.post(() -> {
                if (isFinishing()) {
                    return;
                }
                doCreate();
            });
        });
        executor.shutdown();
    }

    private void doCreate() {
        // When no issue is found, the grid and message stay empty, but the back button and the
        // event log are still set up.
        if (infection != null) {
            // The name is shown as last name then first name, with a "Dr. " prefix when the other
            // user's role is "doctor" in any letter case.
            final String title = (currentthread.getOtherUserRole().equalsIgnoreCase("doctor") ? "Dr. " : "")
                    + currentthread.getOtherUserLastname() + " " + currentthread.getOtherUserFirstName();
            setTitle(title);
            tv_issue_message.setText(infection.message);

            issue_previewDataAdapter adapter = new issue_previewDataAdapter(ImagePreview.this, android.R.layout.simple_list_item_1,
                    infection.getFiles(), issuescontroller.getUser());
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                    InfectionFileModel imgpath = infection.files.get(position);
                    // Only files with a non-empty local path open the viewer. The server path is
                    // passed along as well.
                    if (!imgpath.localfile.isEmpty()) {
                        Intent intent = new Intent(ImagePreview.this, PhotoViewer.class);
                        intent.putExtra("id", imgpath.id);
                        intent.putExtra("user_id", currentthread.getOtherUserId());
                        intent.putExtra(DatabaseConstants.photoviewer_local_file, imgpath.getLocalfile());
                        intent.putExtra(DatabaseConstants.photoviewer_server_file, imgpath.getServerfile());
                        intent.putExtra(DatabaseConstants.photoviewer_details, infection.getMessage());
                        intent.putExtra(DatabaseConstants.photoviewer_title, title);
                        startActivity(intent);
                    }
                }
            });
        }
        ImageView aa = findViewById(R.id.back);
        aa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        EventUtils.logGenericActivity(this, "Image_Gallery_Preview");
    }

    /**
     * Writes to the layout's title text view rather than the activity's own title.
     */
    private void setTitle(String title) {
        titleTextView.setText(title);
    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {

    }

    @Override
    protected void onServiceConnected(dermservice mService) {

    }
}
