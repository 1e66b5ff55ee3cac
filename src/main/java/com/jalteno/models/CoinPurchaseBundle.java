/*
 * Describes one purchasable coin bundle. The static factory reads the server's JSON keys into the
 * constructor, which stores the price data and builds a display string from it straight away. The
 * identity and price fields are final. The title, formatted price and Play Billing ProductDetails
 * are mutable slots that start null and are filled later through setters. getProviderType maps the
 * stored provider string to the enum on every call.
 */
package com.jalteno.models;

import com.android.billingclient.api.ProductDetails;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinPurchaseBundle {

    /**
     * Shared by every instance. The pattern always prints two decimals and groups thousands but
     * prints no leading zero, so 1234.5 gives "1,234.50" and 0.5 gives ".50".
     */
    private static final  DecimalFormat dFormart = new DecimalFormat("#,###.00");
    public static CoinPurchaseBundle createFromJSONObject(JSONObject o) throws JSONException {
        // Every key is required: getInt, getDouble or getString throws JSONException when one is
        // missing, and no bundle is built.
        return new CoinPurchaseBundle(o.getInt("id"),o.getInt("currencyid"),o.getDouble("cost"),o.getInt("coinvalue"),o.getString("currencyname"),o.getString("play_product_id"),o.getString("play_product_type"),o.getString("provider_type"));
    }
    private final int serverId;
    private final int currency;

    private String title;
    private String formattedPrice;
    private ProductDetails googleProductDetails;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    public ProductDetails getGoogleProductDetails() {
        return googleProductDetails;
    }

    public void setGoogleProductDetails(ProductDetails googleProductDetails) {
        this.googleProductDetails = googleProductDetails;
    }

    public enum BundleProviderType {
        GOOGLE_PLAY,
        INVOICE,
        AMAZON_PAY
    }

    private final double cost;
    private final int coinValue;
    private final String productID;
    private final String productType;
    private String costDisplayString;
    public CoinPurchaseBundle(int serverId,int currency, double cost,int coinValue,String currencyString,String productID,String productType,String providerType){
        this.serverId=serverId;
        this.currency=currency;
        this.cost=cost;
        this.currencyString=currencyString;
        this.coinValue=coinValue;
        this.productID=productID;
        this.productType=productType;
        this.providerType=providerType;
        // Built once from the constructor arguments, so later setters do not refresh it; coinValue
        // 100, currencyString "USD" and cost 1234.5 give "Buy 100 x Coin(s) at USD 1,234.50".
        this.costDisplayString= "Buy "+coinValue+" x Coin(s) at "+currencyString+" "+dFormart.format(cost);
    }

    public String getCostDisplayString() {
        return costDisplayString;
    }

    public void setCostDisplayString(String costDisplayString) {
        this.costDisplayString = costDisplayString;
    }

    public int getServerId() {
        return serverId;
    }

    public String getProductID() {
        return productID;
    }

    public String getProductType() {
        return productType;
    }

    private final String currencyString;

    public String getCurrencyString() {
        return currencyString;
    }

    public int getCurrency() {
        return currency;
    }

    public double getCost() {
        return cost;
    }

    public int getCoinValue() {
        return coinValue;
    }

    private final String providerType;

    public BundleProviderType getProviderType() {
        // Matching is exact and case-sensitive, so any string other than the three listed, such as
        // "Play_Store", falls through to INVOICE.
        switch (providerType) {
            case "invoice":
                return  BundleProviderType.INVOICE;
            case "play_store":
                return BundleProviderType.GOOGLE_PLAY;
            case "amazon_pay":
                return BundleProviderType.AMAZON_PAY;
        }
        return BundleProviderType.INVOICE;
    }
}
