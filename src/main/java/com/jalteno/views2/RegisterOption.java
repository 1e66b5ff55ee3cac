/*
 * Picks the registration role before opening Register. If launched with the role extra equal,
 * ignoring case, to the doctor constant, it goes straight to the field picker. Otherwise it shows
 * both buttons: patient opens Register with the user role, and doctor switches this same screen to
 * the field picker. Proceeding as a doctor passes the doctor role and the chosen field id, and
 * each path finishes this activity.
 */
package com.jalteno.views2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalteno.R;
import com.jalteno.db.DatabaseConstants;

public class RegisterOption extends AppCompatActivity {
    private Button buttonDoctor;
    private Button buttonPatient;
    TextView displayMessage;
    Spinner doctorOptionsDropDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_option);
        buttonDoctor = findViewById(R.id.button_doctor);
        buttonPatient = findViewById(R.id.button_patient);
        displayMessage = findViewById(R.id.tv_message);
        doctorOptionsDropDown = findViewById(R.id.drop_down_field);

        // hasExtra is checked first, so getStringExtra is only dereferenced when the role extra
        // exists.
        if (getIntent().hasExtra(DatabaseConstants.intent_role) && getIntent().getStringExtra(DatabaseConstants.intent_role).equalsIgnoreCase(DatabaseConstants.doctor)) {
            showDoctorOptions();
        } else {
            showAllOptions();
        }
    }

    private void showAllOptions() {
        displayMessage.setText(R.string.registration_type);
        doctorOptionsDropDown.setVisibility(View.GONE);
        buttonDoctor.setVisibility(View.VISIBLE);
        buttonPatient.setVisibility(View.VISIBLE);
        buttonDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDoctorOptions();
            }

        });
        buttonPatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterOption.this, Register.class);
                intent.putExtra(DatabaseConstants.registration_option_type, DatabaseConstants.user);
                startActivity(intent);
                finish();
            }

        });
    }

    /**
     * Reuses the doctor button as "proceed" by replacing its listener, and hides the patient
     * button.
     */
    private void showDoctorOptions() {
        buttonPatient.setVisibility(View.GONE);
        buttonDoctor.setText(R.string.proceed);
        displayMessage.setText(R.string.hi_doc_select_field);
        doctorOptionsDropDown.setVisibility(View.VISIBLE);
        buttonDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fields_ids is read in step with the spinner entries: selected position n gives
                // the id at index n. The array therefore needs at least as many items as the
                // spinner, or the index goes out of range.
                String[] arrayIds = getResources().getStringArray(R.array.fields_ids);
                String selectedPos = arrayIds[doctorOptionsDropDown.getSelectedItemPosition()];

                Intent intent = new Intent(RegisterOption.this, Register.class);
                intent.putExtra(DatabaseConstants.registration_option_type, DatabaseConstants.doctor);
                intent.putExtra(DatabaseConstants.registration_option_field, selectedPos);
                startActivity(intent);
                finish();
            }

        });
    }
}
