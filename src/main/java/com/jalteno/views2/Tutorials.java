/*
 * Shows a tutorial menu tailored to the account's role. In onCreate, AccountController.isdoctor
 * decides which entries stay: doctor accounts lose the invoice-paying and coin-paying tutorials,
 * and other accounts lose invoice creation and payout request. Each remaining entry's handler
 * starts SlideNarrator, passing the chosen tutorial under the "nasdsrate" extra with
 * narrate_inchat set to false. The buy-coins handler opens BuyCoins directly.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.jalteno.R;
import com.jalteno.controllers.AccountController;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;

public class Tutorials extends BaseLivActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial2);
        TextView titleTextView = findViewById(R.id.tv_title);
        titleTextView.setText(getString(R.string.nav_tutorials));
        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        final AccountController controller = new AccountController(this);
        // The role check runs on the main thread during onCreate, before the screen is first
        // shown.
        boolean isDoctor = controller.isdoctor();
        // Hiding uses GONE, so the hidden entries also take no space in the layout.
        if (isDoctor) {
            findViewById(R.id.pay_invoice_tutorial).setVisibility(View.GONE);
            findViewById(R.id.pay_coins_tutorial).setVisibility(View.GONE);
        } else {
            findViewById(R.id.create_invoice_tutorial).setVisibility(View.GONE);
            findViewById(R.id.request_payout_tutorial).setVisibility(View.GONE);
        }

        EventUtils.logGenericActivity(this, "Tutorial_Menu");
    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    /**
     * Takes a View only so it fits a click-handler signature; the argument is not used.
     */
    public void openCreateInvoiceTutorial(View v) {
        Intent intent = new Intent(this, SlideNarrator.class);
        // The tutorial shown is picked by this string; every launch from this menu passes
        // narrate_inchat as false.
        intent.putExtra("nasdsrate", "show_create_invoice_tutorial");
        intent.putExtra("narrate_inchat", false);
        startActivity(intent);

    }

    public void openBuyCoins(View v) {
        // Unlike the other handlers, this opens the purchase screen itself rather than a narrated
        // tutorial.
        startActivity(new Intent(this, BuyCoins.class));
    }

    public void openPayInvoicesTutorial(View v) {
        Intent intent = new Intent(this, SlideNarrator.class);
        intent.putExtra("nasdsrate", "show_invoice_pay_tutorial");
        intent.putExtra("narrate_inchat", false);
        startActivity(intent);
    }


    @Override
    protected void onServiceConnected(dermservice service) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return true;
    }

    public void openRequestPayoutTutorial(View view) {
        Intent intent = new Intent(this, SlideNarrator.class);
        intent.putExtra("nasdsrate", "show_request_payout_tutorial");
        intent.putExtra("narrate_inchat", false);
        startActivity(intent);
    }

    public void openPayCoins(View view) {
        Intent intent = new Intent(this, SlideNarrator.class);
        intent.putExtra("nasdsrate", "show_coins_pay_tutorial");
        intent.putExtra("narrate_inchat", false);
        startActivity(intent);
    }
}
