/*
 * Holds one payout exchange entry: a currency's id, code and symbol, a conversion rate, a coin
 * count and a server id. It only stores and returns these values; no conversion is computed here.
 */
package com.jalteno.models;

public class CoinPayoutExchangeRate {

    private int currencyid;
    private String currencyCode;
    private String currencySymbol;
    /**
     * Stored as a double, so it is subject to binary floating-point rounding.
     */
    private double conversionRate;
    private int coinCount;
    private Long serverId;

    /**
     * Stores every argument as given, with no range or null checks; serverId is a boxed Long and
     * can be null, unlike the int currencyid.
     */
    public CoinPayoutExchangeRate(int currencyid,String currencyCode,String currencySymbol,
                                  double conversionRate,int coinCount,Long serverId){

        this.currencyid  = currencyid;
        this.currencyCode = currencyCode;
        this.currencySymbol = currencySymbol;
        this.conversionRate = conversionRate;
        this.coinCount = coinCount;
        this.serverId = serverId;

    }

    public void setCoinCount(int coinCount) {
        this.coinCount = coinCount;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public int getCoinCount() {
        return coinCount;
    }

    public int getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(int currencyid) {
        this.currencyid = currencyid;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public double getConversionRate() {
        return conversionRate;
    }

    public void setConversionRate(double conversionRate) {
        this.conversionRate = conversionRate;
    }
}
