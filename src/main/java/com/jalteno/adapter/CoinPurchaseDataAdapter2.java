/*
 * Lists coin bundles as card rows instead of buttons. Each card's text shows the bundle's store
 * title and formatted one-time price, with "..." for both until product details exist. Tapping
 * anywhere on the card hands that bundle to the purchase listener. getCoinPurchase looks a bundle
 * up by product id for callers.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.interfaces.CoinPurchaseListener;
import com.jalteno.models.CoinPurchaseBundle;

import java.util.List;

public class CoinPurchaseDataAdapter2 extends RecyclerView.Adapter<CoinPurchaseDataAdapter2.CoinPurchaseAdapter> {

    List<CoinPurchaseBundle> coinPurchaseBundles;
    CoinPurchaseListener coinPurchaseListener;
    Context context;

    public CoinPurchaseDataAdapter2(List<CoinPurchaseBundle> coinPurchaseBundles, CoinPurchaseListener coinPurchaseListener, Context context) {
        this.coinPurchaseBundles = coinPurchaseBundles;
        this.coinPurchaseListener = coinPurchaseListener;
        this.context = context;
    }

    @NonNull
    @Override
    public CoinPurchaseAdapter onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coin_button_item2, parent, false);
        return new CoinPurchaseAdapter(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CoinPurchaseAdapter holder, int position) {
        final CoinPurchaseBundle coinPurchaseBundle = coinPurchaseBundles.get(position);

        // Uses the same format string as the button list, so both layouts read alike; a null
        // details object turns both title and price into "...", so the text never waits on details
        // that have not arrived.
        holder.bundleTextView.setText(String.format(context.getString(R.string.coin_purchase_format),
                coinPurchaseBundle.getGoogleProductDetails() != null ? coinPurchaseBundle.getGoogleProductDetails().getTitle():"...",
                coinPurchaseBundle.getGoogleProductDetails() != null ? coinPurchaseBundle.getGoogleProductDetails().getOneTimePurchaseOfferDetails().getFormattedPrice():"..."));

        // The click target is the whole card, not the text, so a tap anywhere on the row selects
        // the bundle captured at bind time.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coinPurchaseListener.OnPurchaseSelected(coinPurchaseBundle);
            }
        });
    }

    /**
     * Returns the first bundle whose product id equals the argument exactly, or null if there is
     * none; a null argument matches nothing.
     */
    public CoinPurchaseBundle getCoinPurchase(String productid) {
        for (CoinPurchaseBundle coinPurchaseBundle : coinPurchaseBundles) {
            if (coinPurchaseBundle.getProductID().equals(productid))
                return coinPurchaseBundle;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return coinPurchaseBundles.size();
    }

    public static class CoinPurchaseAdapter extends RecyclerView.ViewHolder {

        private final TextView bundleTextView;

        private final CardView cardView;

        public CoinPurchaseAdapter(View view) {
            super(view);
            bundleTextView = view.findViewById(R.id.bundleTextView);
            cardView = view.findViewById(R.id.card);
        }
    }
}
