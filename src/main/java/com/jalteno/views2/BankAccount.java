/*
 * Lets the user see, look up and save the bank account for their profile. On start a background
 * task builds the gateway and account controllers and reads the saved account and the cached bank
 * list. It then fills the fields and the bank spinner, or calls getBanks to fetch online data when
 * either is missing. A ten-character number or a bank choice starts a background name lookup, and
 * only the newest lookup may change the screen. Each background step runs on its own single-thread
 * executor and posts UI work to the main looper, which it skips once the activity is finishing.
 */
package com.jalteno.views2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalteno.R;
import com.jalteno.adapter.BankArrayAdapter;
import com.jalteno.controllers.AccountController;
import com.jalteno.controllers.GatewayController;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.BankAccountModel;
import com.jalteno.models.BankModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BankAccount extends BaseLivActivity {

    private Spinner bankList;
    private EditText accountName, accountNumber;
    /**
     * Both controllers are assigned on a worker thread in getOfflineBanks, so lookups and saves
     * can only work after that task has run. Lookups need a selected bank, which exists only once
     * refreshAccount has set the spinner adapter.
     */
    private GatewayController gateway;
    private AccountController account;
    /**
     * Starts as an empty list and is later replaced by the offline or online list; refreshAccount
     * builds the spinner adapter from whatever list is held here.
     */
    private List<BankModel> banks;
    ProgressDialog dialog;
    /**
     * Holds the saved account loaded at start, or null if there is none; save() edits this object
     * in place or creates it on the first save.
     */
    private BankAccountModel bankAccountModel;
    /**
     * Counter for name lookups. Each call to resolveBankAccount takes the next value, and a
     * finished lookup may touch the UI only if its value is still the latest.
     */
    private int lookupSeq;

    private TextView  tv_progress_info, buttonSave;
    private ImageView mLoading;
    private AnimationDrawable loadingAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_account2);
        // Built here but never shown; the background tasks only dismiss it.
        dialog = new ProgressDialog(this);
        accountName  = findViewById(R.id.txt_account_name);
        accountNumber = findViewById(R.id.txt_account_number);
        bankList = findViewById(R.id.spinner_banks);
        banks = new ArrayList<>();

        tv_progress_info = findViewById(R.id.tv_progress_text);

        buttonSave = findViewById(R.id.btn_save);

        mLoading = findViewById(R.id.loading);
        mLoading.setBackgroundResource(R.drawable.loading_infinite);
        // The loader view's background is the frame animation, so start and stop act on the
        // animation itself rather than on the view.
        loadingAnimation = (AnimationDrawable)mLoading.getBackground();

        getOfflineBanks();

        // Picking a bank re-checks the number already typed, so a new bank with a full number
        // starts a fresh lookup.
        bankList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String account = accountNumber.getText().toString();
                validateAccount(account);


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        accountNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Runs on every keystroke with the full current text, so the error and the lookup
                // follow each edit. It also runs when the code fills the number from a saved
                // account.
                validateAccount(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });


        TextView titleTextView =  findViewById(R.id.tv_title);
        titleTextView.setText(getString(R.string.nav_account));

        ImageView backImageView =  findViewById(R.id.back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        EventUtils.logGenericActivity(this, "Bank_Account");
    }

    /**
     * Shows or hides the spinning loader and its caption with fades. The save button is disabled
     * while busy, so no save can start during a lookup or load.
     */
    private void loadingProgress(String text, boolean isLoading) {

        if (isLoading) {


            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            mLoading.startAnimation(animation);
            mLoading.setVisibility(View.VISIBLE);
            loadingAnimation.start();

            tv_progress_info.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            tv_progress_info.setVisibility(View.VISIBLE);
            tv_progress_info.setText(text);

            buttonSave.setEnabled(false);



        } else {

            loadingAnimation.stop();
            // Besides stopping, this hides the drawable and restarts it, so the next show begins
            // from the first frame.
            loadingAnimation.setVisible(false, true);

            mLoading.setVisibility(View.GONE);

            buttonSave.setEnabled(true);

            tv_progress_info.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            tv_progress_info.setVisibility(View.GONE);

        }
    }

    /**
     * Exactly ten characters with a bank selected clears the error and starts a lookup. Any other
     * length sets the error and clears the name. For example, nine characters only sets the error,
     * and the tenth keystroke triggers the lookup.
     */
    private void validateAccount(String text) {

        if (text.length() == 10 && banks != null && bankList.getSelectedItem() != null) {

            BankModel b = (BankModel)bankList.getSelectedItem();

            accountNumber.setError(null);
            // Clears any name from a previous number so an old name is not shown while the new
            // lookup runs.
            accountName.setText("");

            // Builds a request model from only the number and the bank code. The other fields are
            // empty or null, and the last argument is -1.
            resolveBankAccount(new BankAccountModel("", text, "", b.getCode(), null, null, -1));

        }

        if (text.length() != 10) {

            accountNumber.setError(getString(R.string.account_number_incorrect));
            accountName.setText("");

        }

    }

    /**
     * Returns silently if no bank is selected. Otherwise it copies the fields and the selected
     * bank into the held model, or into a new one, and sends it to be stored.
     */
    public void save() {
        BankModel b = (BankModel)bankList.getSelectedItem();

        if (b == null) {
            return;
        }

        if (bankAccountModel != null) {

            bankAccountModel.setNumber(accountNumber.getText().toString());
            bankAccountModel.setName(accountName.getText().toString());
            bankAccountModel.setBank_name(b.getName());
            bankAccountModel.setBank_code(b.getCode());
            // Only the updated time changes here; the created time stays as loaded.
            bankAccountModel.setDateupdated(System.currentTimeMillis());

        } else {
            // A new model gets the same timestamp for both dates and 1 as the last argument.
            bankAccountModel = new BankAccountModel(accountName.getText().toString(),
                    accountNumber.getText().toString(),
                    b.getName(), b.getCode(),
                    System.currentTimeMillis(), System.currentTimeMillis(), 1);
        }

        saveBankAccount(bankAccountModel);
    }

    /**
     * Asks the gateway on a worker thread for the account name that matches the model's number and
     * bank code.
     */
    private void resolveBankAccount(BankAccountModel model) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        loadingProgress(getString(R.string.resolving_bank_account_please_wait), true);
        // Taken on the main thread before the task starts. With two quick lookups numbered 1 and
        // 2, the result for 1 comes back with lookupSeq equal to 2 and is dropped.
        final int seq = ++lookupSeq;

        executor.execute(() -> {

            // do background task here

            BankAccountModel response = gateway.accountlookup(model);

            // Does nothing if the activity is finishing or a newer lookup started. An older lookup
            // returns here without hiding the loader, which the newest lookup hides.
            handler.post(() -> {
                // update ui here

                if (isFinishing() || seq != lookupSeq) {
                    return;
                }

                BankModel selected = (BankModel) bankList.getSelectedItem();
                // Checks that the number and bank on screen still match what was sent, in case the
                // user changed them with no new lookup under way.
                boolean current = selected != null
                        && model.getNumber().equals(accountNumber.getText().toString())
                        && selected.getCode().equals(model.getBank_code());

                if (!current) {
                    // The number or bank changed since this lookup started; its result no longer applies.
                } else if (response != null) {
                    accountName.setText(response.getName());
                } else {
                    // A null response means the lookup failed, so the name is cleared and the
                    // error shown on the number.
                    accountName.setText("");
                    accountNumber.setError(getString(R.string.failed_to_resolve_account));
                }


                loadingProgress("", false);

            });
        });
        executor.shutdown();

    }

    /**
     * Stores the model through the account controller on a worker thread and reports the outcome
     * in a snackbar.
     */
    private void saveBankAccount(BankAccountModel model) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        loadingProgress(getString(R.string.saving_changes_please_wait), true);

        executor.execute(() -> {

            // do background task here

            ActionResponseModel response = account.updatebankdetails(model);

            handler.post(() -> {
                // update ui here

                if (isFinishing()) {
                    return;
                }


                if (response != null) {
                    // A response whose status is false shows no message; only a null response
                    // shows the failure text.
                    if (response.isStatus()) {
                        displayToast(getString(R.string.sucessful_update_changes));
                    }
                } else {
                    displayToast(getString(R.string.could_not_update_changes));
                }

                loadingProgress("", false);

            });
        });
        executor.shutdown();



    }

    /**
     * First step after onCreate. It creates the controllers and reads the local data off the main
     * thread, then chooses between the local and online paths.
     */
    private void getOfflineBanks() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            // do background task here

            gateway = new GatewayController(BankAccount.this);
            // Inside the lambda, this still refers to the activity, so both controllers get the
            // same context.
            account = new AccountController(this);

            bankAccountModel = account.getBankAccount();

            banks = gateway.getofflinebanks();

            handler.post(() -> {
                // update ui here

                if (isFinishing()) {
                    return;
                }

                // Setting the number here triggers the text watcher, which runs the length check
                // before any bank is in the spinner.
                dialog.dismiss();

                if (bankAccountModel != null) {
                    accountName.setText(bankAccountModel.getName());
                    accountNumber.setText(bankAccountModel.getNumber());
                }

                // The local data is used only when both the bank list and a saved account exist;
                // otherwise getBanks tries online sources for whichever is missing.
                if (!banks.isEmpty() && bankAccountModel != null) {
                    refreshAccount();
                } else {
                    getBanks();
                }
            });
        });
        executor.shutdown();

    }

    /**
     * Loads the banks from the cache, or online if the cache is empty. It reads the saved account
     * locally, or online if there is none, then fills the screen.
     */
    private void getBanks()
    {

        loadingProgress(getString(R.string.loading_banks_please_wait), true);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        loadingProgress(getString(R.string.loading_banks_please_wait), true);

        executor.execute(() -> {
            // do background task here

            List<BankModel> offlinebanks = gateway.getofflinebanks();

            // The online list is fetched only when the cache is empty; it is kept in a new local
            // because the lambda below needs a final reference.
            if (offlinebanks.isEmpty()) {
                offlinebanks = gateway.getbanks();
            }


            bankAccountModel = account.getBankAccount();

            // A null account may come back from both sources; the screen then keeps empty fields
            // and the spinner falls back to the first bank.
            if (bankAccountModel == null) {
                bankAccountModel = account.getbankaccountonline();
            }

            List<BankModel> finalOfflinebanks = offlinebanks;
            handler.post(() -> {
                // update ui here

                if (isFinishing()) {
                    return;
                }

                loadingProgress("", false);

                // Replaces the list only on the main thread, so the adapter built next uses the
                // list that was just loaded.
                banks = finalOfflinebanks;
                if (bankAccountModel != null) {
                    accountName.setText(bankAccountModel.getName());
                    accountNumber.setText(bankAccountModel.getNumber());
                }
                refreshAccount();
                dialog.dismiss();
            });
        });
        executor.shutdown();


    }

    /**
     * Creates a new adapter each time, then selects the bank of the saved account. With no saved
     * account it selects the first entry.
     */
    private void refreshAccount()
    {
        BankArrayAdapter adapter = new BankArrayAdapter(BankAccount.this, banks);
        bankList.setAdapter(adapter);

        if (bankAccountModel != null)
        {
            for (int i = 0; i < banks.size(); i++) {
                BankModel b = banks.get(i);
                // Bank codes match without regard to case. If no code matches, the loop ends with
                // no selection set, and the spinner keeps its default.
                if (b.getCode().equalsIgnoreCase(bankAccountModel.getBank_code())) {
                    bankList.setSelection(i);
                    break;
                }
            }
        }
        else {
            bankList.setSelection(0);
        }
    }

    /**
     * No work is needed when the service connects, and this screen handles no broadcasts and adds
     * no extra actions.
     */
    @Override
    protected void onServiceConnected(dermservice service) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {

    }


}
