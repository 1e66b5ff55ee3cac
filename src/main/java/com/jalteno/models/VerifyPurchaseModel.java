/*
 * Holds the details of one coin purchase for verification: bundle and product ids, purchase token,
 * order id, package name, purchase time, coin count and the store provider. The wider constructor
 * also records a user id and a cancel time. The shorter one assumes Google Play and leaves userId
 * and cancelTime null. All other values are plain fields with getters and setters.
 */
package com.jalteno.models;

public class VerifyPurchaseModel {
    private int id;
    private int bundleid;
    private String productid;
    private String token;
    private String devpayload;
    private String orderid;
    private String packagename;
    private Long purchasetime;
    private int coincount;
    private CoinPurchaseBundle.BundleProviderType providerType;
    private Long cancelTime;
    private String userId;

    /**
     * Parameter order is not field order: userId sits between orderid and packagename, and
     * cancelTime between purchasetime and coincount, so positional callers must follow this
     * signature. purchasetime and cancelTime are boxed Longs and may be null.
     */
    public VerifyPurchaseModel(int id, int bundleid, String productid, String token, String devpayload, String orderid, String userId, String packagename, Long purchasetime, Long cancelTime, int coincount, CoinPurchaseBundle.BundleProviderType providerType) {
        this.id = id;
        this.bundleid = bundleid;
        this.productid = productid;
        this.token = token;
        this.devpayload = devpayload;
        this.orderid = orderid;
        this.packagename = packagename;
        this.purchasetime = purchasetime;
        this.coincount = coincount;
        this.providerType = providerType;
        this.cancelTime = cancelTime;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public Long getCancelTime() {
        return cancelTime;
    }

    /**
     * Sets providerType to GOOGLE_PLAY; userId and cancelTime stay null.
     */
    public VerifyPurchaseModel(int id, int bundleid, String productid, String token, String devpayload, String orderid, String packagename, Long purchasetime, int coincount) {
        this.id = id;
        this.bundleid = bundleid;
        this.productid = productid;
        this.token = token;
        this.devpayload = devpayload;
        this.orderid = orderid;
        this.packagename = packagename;
        this.purchasetime = purchasetime;
        this.coincount = coincount;
        this.providerType = CoinPurchaseBundle.BundleProviderType.GOOGLE_PLAY;
    }

    /**
     * Returns the order id under a receipt name, the same value getOrderid gives.
     */
    public String getReceiptId() {
        return orderid;
    }

    public int getBundleid() {
        return bundleid;
    }

    public void setBundleid(int bundleid) {
        this.bundleid = bundleid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProductid() {
        return productid;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Marked deprecated yet still stored by the constructors and returned unchanged.
     */
    @Deprecated
    public String getDevpayload() {
        return devpayload;
    }

    @Deprecated
    public void setDevpayload(String devpayload) {
        this.devpayload = devpayload;
    }

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public Long getPurchasetime() {
        return purchasetime;
    }

    public void setPurchasetime(Long purchasetime) {
        this.purchasetime = purchasetime;
    }

    public int getCoincount() {
        return coincount;
    }

    public void setCoincount(int coincount) {
        this.coincount = coincount;
    }

    public CoinPurchaseBundle.BundleProviderType getProviderType() {
        return providerType;
    }

    public void setProviderType(CoinPurchaseBundle.BundleProviderType providerType) {
        this.providerType = providerType;
    }
}
