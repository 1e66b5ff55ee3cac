/*
 * Shows purchasable coin bundles as a list of buy buttons and reports the chosen bundle to a
 * listener. Each button's label is built from a format string with the bundle's store title and
 * formatted one-time price. Both fall back to "..." while the product details are missing.
 * getCoinPurchase finds a bundle by its product id.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.interfaces.CoinPurchaseListener;
import com.jalteno.models.CoinPurchaseBundle;

import java.util.List;

public class CoinPurchaseDataAdapter extends RecyclerView.Adapter<CoinPurchaseDataAdapter.CoinPurchaseAdapter> {

    List<CoinPurchaseBundle> coinPurchaseBundles;
    CoinPurchaseListener coinPurchaseListener;
    Context context;

    public CoinPurchaseDataAdapter(List<CoinPurchaseBundle> coinPurchaseBundles, CoinPurchaseListener coinPurchaseListener, Context context) {
        this.coinPurchaseBundles = coinPurchaseBundles;
        this.coinPurchaseListener = coinPurchaseListener;
        this.context = context;
    }

    @NonNull
    @Override
    public CoinPurchaseAdapter onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coin_button_item, parent, false);
        return new CoinPurchaseAdapter(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CoinPurchaseAdapter holder, int position) {
        final CoinPurchaseBundle coinPurchaseBundle = coinPurchaseBundles.get(position);

        // Both placeholders fall back to "..." when the details are null, so a bundle can be
        // listed before its store details arrive; the price comes from the one-time purchase
        // offer.
        holder.buyButton.setText(String.format(context.getString(R.string.coin_purchase_format),
                coinPurchaseBundle.getGoogleProductDetails() != null ? coinPurchaseBundle.getGoogleProductDetails().getTitle():"...",
                coinPurchaseBundle.getGoogleProductDetails() != null ? coinPurchaseBundle.getGoogleProductDetails().getOneTimePurchaseOfferDetails().getFormattedPrice():"..."));

        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bundle captured at bind time is passed on, not looked up again.
                coinPurchaseListener.OnPurchaseSelected(coinPurchaseBundle);
            }
        });
    }

    /**
     * Linear search by exact, case-sensitive product id; returns the first match, or null when
     * none matches or the list is empty.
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

        private Button buyButton;

        public CoinPurchaseAdapter(View view) {
            super(view);
            buyButton = view.findViewById(R.id.button_buy);
        }
    }
}
