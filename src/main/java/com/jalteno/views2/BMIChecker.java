package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalteno.R;
import com.jalteno.controllers.BMIController;
import com.jalteno.models.BMIModel;
import com.jalteno.services.dermservice;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Works out the body mass index from a height in metres and a weight in kilograms, shows it with
 * its category, stores the reading and sends unsynced readings to the server in the background.
 */
public class BMIChecker extends BaseLivActivity {

    private EditText heightText, weightText;
    private TextView valueText, resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bmi_checker2);

        heightText = findViewById(R.id.txt_height);
        weightText = findViewById(R.id.txt_weight);
        valueText = findViewById(R.id.txt_value);
        resultText = findViewById(R.id.txt_result_message);

        Button check = findViewById(R.id.button_check);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBMI();
            }
        });

        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Missing or non-positive values are refused. The BMI is weight / height²,
     * rounded to one decimal before it is shown, categorised and stored; for example 1.75 m and
     * 70 kg give 22.9, healthy.
     */
    private void checkBMI() {
        double height = parse(heightText);
        double weight = parse(weightText);
        if (height <= 0) {
            heightText.setError(getString(R.string.enter_height_m));
            heightText.requestFocus();
            return;
        }
        if (weight <= 0) {
            weightText.setError(getString(R.string.enter_weight_kg));
            weightText.requestFocus();
            return;
        }
        double bmi = Math.round(weight / (height * height) * 10) / 10.0;

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            // Built here because this constructor reads the signed-in user from the database.
            BMIController controller = new BMIController(BMIChecker.this);
            BMIController.BMI_CATEGORY category = controller.getCategory(bmi);
            controller.addBMI(new BMIModel(bmi, 0, 0, System.currentTimeMillis()));
            handler.post(() -> {
                if (isFinishing()) return;
                valueText.setText(String.format(Locale.getDefault(), "%.1f", bmi));
                switch (category) {
                    case UNDER_WEIGHT:
                        resultText.setText(R.string.bmi_underweight_text);
                        break;
                    case HEALTHY:
                        resultText.setText(R.string.you_are_healthy);
                        break;
                    case OVERWEIGHT:
                        resultText.setText(R.string.bmi_overweight_text);
                        break;
                    case OBESE:
                        resultText.setText(R.string.bmi_obese_text);
                        break;
                    default:
                        resultText.setText(R.string.bmi_unknown_text);
                }
            });
            // Readings that fail to sync stay marked unsynced for the next try, here or in Home.
            controller.syncOfflineBMIs();
        });
        executorService.shutdown();
    }

    /**
     * Returns -1 for an empty or unreadable field.
     */
    private double parse(EditText editText) {
        try {
            return Double.parseDouble(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * This screen uses neither the service nor broadcasts, so these hooks are left empty.
     */
    @Override
    protected void onServiceConnected(dermservice service) {

    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }
}
