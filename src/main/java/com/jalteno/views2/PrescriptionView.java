/*
 * Shows one prescription, selected by the server id extra: header, patient details and a medicine
 * list, with the option to export its file. loadOfflinePrescription creates the controller and
 * reads the local copy, fills the UI, then chains loadOnlinePrescription, which swaps in the
 * server copy when there is one and fills the UI again. Export runs in a fixed order: exportFile
 * makes sure a local file exists, downloading it if needed; launchExport stores sourceFile and
 * opens the system create-document picker; the picker's result callback copies the file into the
 * chosen location. model, controller and sourceFile are shared across these steps.
 */
package com.jalteno.views2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.adapter.MedicineDataAdapter;
import com.jalteno.controllers.PrescriptionController;
import com.jalteno.models.PrescriptionModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrescriptionView extends BaseLivActivity implements MedicineDataAdapter.Listener {
    private ImageView logoImageView;
    private TextView doctorNameTextView;
    private TextView clinicNameTextView;
    private TextView clinicAddressTextView;
    private LinearLayout layoutHeader;
    private LinearLayout patientInfoSection;
    private TextView patientInfoTitle;
    private TextView patientName;
    private TextView patientEmail;
    private TextView prescriptionId;
    private TextView prescriptionDate;
    private TextView txtName;
    private ImageView ivBar1;
    private RecyclerView itemList;
    private Button btnExport;
    private Button btnClose;
    private PrescriptionController controller;
    /**
     * Read from the "server_id" extra, 0 when absent. Used for the local read, the server read and
     * the download.
     */
    private Long prescriptionServerID;
    /**
     * Null until the local read completes. Replaced by the server copy when one arrives.
     */
    private PrescriptionModel model;
    private ActivityResultLauncher<Intent> exportFileLauncher;
    /**
     * Set by launchExport and read in the picker callback, so the copy always uses the file from
     * the most recent export.
     */
    private File sourceFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription_view2);

        // Initialize UI components
        logoImageView = findViewById(R.id.logoImageView);
        doctorNameTextView = findViewById(R.id.doctorNameTextView);
        clinicNameTextView = findViewById(R.id.clinicNameTextView);
        clinicAddressTextView = findViewById(R.id.clinicAddressTextView);
        layoutHeader = findViewById(R.id.layout_header);
        patientInfoSection = findViewById(R.id.patientInfoSection);
        patientInfoTitle = findViewById(R.id.patientInfoTitle);
        patientName = findViewById(R.id.patientName);
        patientEmail = findViewById(R.id.patientEmail);
        prescriptionId = findViewById(R.id.prescriptionId);
        prescriptionDate = findViewById(R.id.prescriptionDate);
        txtName = findViewById(R.id.txt_name);
        ivBar1 = findViewById(R.id.iv_bar1);
        itemList = findViewById(R.id.itemList);
        btnExport = findViewById(R.id.btn_export);
        btnClose = findViewById(R.id.btn_close);

        // A click before loading finishes hits exportFile's null check and only shows a toast.
        btnExport.setOnClickListener(view -> {
            exportFile();
        });

        btnClose.setOnClickListener(view -> {
            finish();
        });

        prescriptionServerID = getIntent().getLongExtra("server_id", 0);
        loadOfflinePrescription();

        // Registered in onCreate because the Activity Result API needs registration before the
        // activity is started. A cancelled picker, a missing Uri or an unset sourceFile leads to
        // no copy.
        exportFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Uri targetUri = (result.getData() != null) ? result.getData().getData() : null;
                        if (targetUri != null && this.sourceFile != null) {
                            copyFileToUri(this.sourceFile, targetUri);
                        }
                    }
                }
        );
    }

    /**
     * Snapshots model and controller so the worker uses the values present at the click. The
     * button stays disabled until the worker's result is posted, which blocks overlapping exports.
     * An existing local file is used as is; a missing path or a deleted file triggers a download.
     */
    private void exportFile() {
        final PrescriptionModel exportModel = model;
        final PrescriptionController exportController = controller;
        if (exportModel == null || exportController == null) {
            displayToast(getString(R.string.something_went_wrong));
            return;
        }
        btnExport.setEnabled(false);
        displayToast(getString(R.string.exporting_prescription));
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            String filePath = exportModel.getLocalFile();
            if (filePath == null || !new File(filePath).exists()) {
                filePath = exportController.downloadPrescriptionFile(prescriptionServerID);
            }
            String finalFilePath = filePath;
            handler.post(() -> {
                if (isFinishing()) return;
                btnExport.setEnabled(true);
                if (finalFilePath == null) {
                    displayToast(getString(R.string.something_went_wrong));
                    return;
                }
                File file = new File(finalFilePath);
                if (!file.exists()) {
                    displayToast(getString(R.string.something_went_wrong));
                    return;
                }
                // Stores the path on the current model so a later export can find the file
                // locally.
                model.setLocalFile(finalFilePath);
                launchExport(file);
            });
        });
        executor.shutdown();
    }


    /**
     * Copies in 8 KB chunks. If openOutputStream returns null, nothing is written. IO errors are
     * logged, and the user is told when the copy fails.
     */
    private void copyFileToUri(File sourceFile, Uri targetUri) {
        try (InputStream in = new FileInputStream(sourceFile); OutputStream out = getContentResolver().openOutputStream(targetUri)) {
            if (out != null) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                // FileInputStream.read returns -1 at end of file, which ends the loop. A
                // 20000-byte file is written as 8192, 8192 and 3616 bytes. This copy runs on the
                // main thread, inside the picker callback.
                while ((bytesRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
                out.flush();
            } else {
                displayToast(getString(R.string.something_went_wrong));
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
            displayToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * sourceFile is stored before the picker opens so the result callback can find it. The
     * suggested name always ends in .pdf, while the MIME type comes from the file's own extension.
     */
    public void launchExport(File sourceFile) {
        this.sourceFile = sourceFile;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(getMimeType(sourceFile.getName()));
        intent.putExtra(Intent.EXTRA_TITLE, "Prescription #" + model.getServerId() + ".pdf");
        exportFileLauncher.launch(intent);
    }


    /**
     * For example, "rx.pdf" gives "pdf" and then "application/pdf". An extension with no known
     * type gives null.
     */
    private String getMimeType(String filePath) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }


    @Override
    public void onRemoveMedicine(PrescriptionModel.Medicine medicine) {

    }

    /**
     * Each section is only filled when present, so a missing doctor, clinic or patient keeps the
     * earlier text. It is called once per load, and each call installs a new layout manager and
     * adapter.
     */
    private void populatePrescription() {
        if (model == null) {
            return;
        }
        if (model.getDoctor() != null) {
            doctorNameTextView.setText(model.getDoctor().getFormattedName());
        }
        if (model.getClinicInfo() != null) {
            clinicNameTextView.setText(model.getClinicInfo().getClinicName());
            clinicAddressTextView.setText(model.getClinicInfo().getClinicAddress());
        }
        if (model.getPatient() != null) {
            patientEmail.setText(model.getPatient().getEmail());
            patientName.setText(model.getPatient().getFormattedName());
        }
        prescriptionId.setText(String.format(getString(R.string.prescription_id_d), model.getServerId()));
        prescriptionDate.setText(DateUtils.getformatteddate(model.getDateAdded()));
        itemList.setLayoutManager(new LinearLayoutManager(this));
        itemList.setHasFixedSize(true);
        itemList.setAdapter(new MedicineDataAdapter(model.getMedicines(), controller, this, false));
    }

    /**
     * Loads the offline prescription from the database and populates the UI.
     */
    private void loadOfflinePrescription() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Background work here
            controller = new PrescriptionController(this);
            model = controller.getOfflinePrescription(prescriptionServerID);
            handler.post(() -> {
                if (isFinishing()) return;

                // Does nothing when there is no local copy. The server load still runs.
                populatePrescription();
                loadOnlinePrescription();
            });
        });
        executor.shutdown();
    }


    /**
     * Reloads the prescription and refreshes the UI.
     */
    private void loadOnlinePrescription() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Background work here
            PrescriptionModel onlineModel = controller.getOnlinePrescription(prescriptionServerID);
            handler.post(() -> {
                if (isFinishing()) return;
                // With a local copy but no server copy, the local copy stays with a warning. With
                // neither, the screen closes. When the server returns a copy, it replaces the
                // local one and the UI is filled again.
                if (model != null && onlineModel == null) {
                    displayToast(getString(R.string.could_not_refresh));
                    return;
                }

                if (model == null && onlineModel == null) {
                    displayToast(getString(R.string.could_not_load));
                    finish();
                    return;
                }
                if (onlineModel != null) {
                    model = onlineModel;
                }
                populatePrescription();
            });
        });
        executor.shutdown();

    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    @Override
    protected void onServiceConnected(dermservice derm) {

    }
}
