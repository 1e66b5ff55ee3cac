/*
 * Represents one plan and its subscription state, filled either by the long constructor from
 * stored values or by createFromJSON from a server object, which turns JSON booleans into the 1 or
 * 0 ints the constructor expects. The constructor then maps each flag back to a boolean, so both
 * sources end in the same fields. After construction, setters change only the id, server id, name,
 * value, subscribed and cancelled flags and the update, subscribed, cancelled and expiry dates;
 * the rest stay as built.
 */
package com.jalteno.models;

import com.jalteno.utils.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscription plan and, for the signed-in user, its subscription state. id is the local
 * subscription_plan row and serverId the plan id on the server. Flags are built from ints where
 * only 1 is true, and dates are epoch milliseconds.
 */
public class SubscriptionPlanModel {

    private int id;
    private int serverId;
    private String storeCode;
    private String name;
    private String value;
    private String storeType;
    private String logo;
    private String subscriptionType;
    private boolean isActive;
    private String currencyCode;
    /**
     * cost and the two discounts are doubles read with getDouble, so a numeric string such as
     * "9.99" in the JSON also parses.
     */
    private double cost;
    private long consultationDuration;
    private boolean allowVideoCall;
    private long coinPackage;
    private double consultDiscount;
    private double labTestDiscount;
    private long duration;
    private boolean isRenewable;
    private boolean isSubscribed;
    private boolean isCancelled;
    /**
     * The five dates are boxed Long, so any of them may be null; unboxing a null one into a long
     * throws NullPointerException.
     */
    private Long dateAdded;
    private Long dateUpdated;
    private Long dateSubscribed;
    private Long dateCancelled;
    private Long expiryDate;
    private boolean hasInfoText;
    private String infoText;
    /**
     * Holds the list the constructor received, not a copy, so later changes through the caller's
     * reference or getSubscriptionBenefitModels show in this plan.
     */
    private List<SubscriptionBenefitModel> subscriptionBenefitModels;

    /**
     * Leaves every field at its Java default: ints and doubles 0, flags false, and strings, dates
     * and the benefit list null, so getSubscriptionBenefitModels returns null here rather than an
     * empty list.
     */
    public SubscriptionPlanModel() {
    }

    /**
     * Each int flag becomes true only for 1, so a stored value of 2 reads as false; the other
     * values are stored as given with no checks.
     */
    public SubscriptionPlanModel(int id, int serverId, String storeCode, String name, String value, String storeType,
                                 String logo, String subscriptionType, int isActive, String currencyCode, double cost,
                                 long consultationDuration, int allowVideoCall, long coinPackage, double consultDiscount,
                                 double labTestDiscount, long duration, int isRenewable, int isSubscribed, int isCancelled,
                                 Long dateAdded, Long dateUpdated, Long dateSubscribed, Long dateCancelled, Long expiryDate,
                                 int hasInfoText, String infoText, List<SubscriptionBenefitModel> subscriptionBenefitModels) {
        this.id = id;
        this.serverId = serverId;
        this.storeCode = storeCode;
        this.name = name;
        this.value = value;
        this.storeType = storeType;
        this.logo = logo;
        this.subscriptionType = subscriptionType;
        this.isActive = isActive == 1;
        this.currencyCode = currencyCode;
        this.cost = cost;
        this.consultationDuration = consultationDuration;
        this.allowVideoCall = allowVideoCall == 1;
        this.coinPackage = coinPackage;
        this.consultDiscount = consultDiscount;
        this.labTestDiscount = labTestDiscount;
        this.duration = duration;
        this.isRenewable = isRenewable == 1;
        this.isSubscribed = isSubscribed == 1;
        this.isCancelled = isCancelled == 1;
        this.dateAdded = dateAdded;
        this.dateUpdated = dateUpdated;
        this.dateSubscribed = dateSubscribed;
        this.dateCancelled = dateCancelled;
        this.expiryDate = expiryDate;
        // hasInfoText comes from the has_info_text flag alone, so it can be true while infoText is
        // null.
        this.hasInfoText = hasInfoText == 1;
        this.infoText = infoText;
        this.subscriptionBenefitModels = subscriptionBenefitModels;
    }

    /**
     * Builds a plan from server JSON with local id -1. The keys are the subscription_plan column
     * names, with "id" for the server id and "benefits" as an array of {id,name}. The user's state
     * (is_subscribed, is_cancelled and the subscribed, cancelled and expiry dates) may be absent,
     * as in the plan catalogue, and then reads as false or null. store_code, store_type, logo and
     * info_text may be null. Dates use DateUtils.processdate's format; date_added and date_updated
     * are required, since the plan list compares update dates.
     */
    public static SubscriptionPlanModel createFromJSON(JSONObject o) throws JSONException, ParseException {
        // The benefits are read before any other key, so a missing or non-array "benefits" throws
        // JSONException before the plan is built; an empty array yields an empty list.
        List<SubscriptionBenefitModel> benefits = new ArrayList<>();
        JSONArray benefitArray = o.getJSONArray("benefits");
        for (int i = 0; i < benefitArray.length(); i++) {
            // One benefit lacking id or name throws and discards the whole plan, not just that
            // benefit.
            benefits.add(SubscriptionBenefitModel.createFromJsonObject(benefitArray.getJSONObject(i)));
        }

        // isNull is true both for an absent key and for JSON null, so store_code, store_type, logo
        // and info_text read as null in either case instead of throwing. getBoolean takes a JSON
        // boolean or the strings "true" and "false", ignoring case, and throws otherwise;
        // optBoolean gives false for an absent or unreadable is_subscribed or is_cancelled. A
        // ParseException from processdate stops the build.
        return new SubscriptionPlanModel(-1, o.getInt("id"),
                o.isNull("store_code") ? null : o.getString("store_code"),
                o.getString("name"), o.getString("value"),
                o.isNull("store_type") ? null : o.getString("store_type"),
                o.isNull("logo") ? null : o.getString("logo"),
                o.getString("subscription_type"), o.getBoolean("is_active") ? 1 : 0,
                o.getString("currency_code"), o.getDouble("cost"), o.getLong("consultation_duration"),
                o.getBoolean("allow_video_call") ? 1 : 0, o.getLong("coin_package"),
                o.getDouble("consult_discount"), o.getDouble("lab_test_discount"), o.getLong("duration"),
                o.getBoolean("is_renewable") ? 1 : 0, o.optBoolean("is_subscribed") ? 1 : 0,
                o.optBoolean("is_cancelled") ? 1 : 0,
                DateUtils.processdate(o.getString("date_added")), DateUtils.processdate(o.getString("date_updated")),
                DateUtils.processdate(o.optString("date_subscribed")), DateUtils.processdate(o.optString("date_cancelled")),
                DateUtils.processdate(o.optString("expiry_date")),
                o.getBoolean("has_info_text") ? 1 : 0, o.isNull("info_text") ? null : o.getString("info_text"),
                benefits);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getStoreCode() {
        return storeCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getStoreType() {
        return storeType;
    }

    public String getLogo() {
        return logo;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public boolean isActive() {
        return isActive;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public double getCost() {
        return cost;
    }

    public long getConsultationDuration() {
        return consultationDuration;
    }

    public boolean isAllowVideoCall() {
        return allowVideoCall;
    }

    public long getCoinPackage() {
        return coinPackage;
    }

    public double getConsultDiscount() {
        return consultDiscount;
    }

    public double getLabTestDiscount() {
        return labTestDiscount;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isRenewable() {
        return isRenewable;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    /**
     * Changes only the flag; dateSubscribed and expiryDate move only through their own setters, so
     * a caller changing the state sets those separately.
     */
    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Likewise leaves dateCancelled unchanged.
     */
    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }

    public Long getDateAdded() {
        return dateAdded;
    }

    public Long getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(Long dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public Long getDateSubscribed() {
        return dateSubscribed;
    }

    public void setDateSubscribed(Long dateSubscribed) {
        this.dateSubscribed = dateSubscribed;
    }

    public Long getDateCancelled() {
        return dateCancelled;
    }

    public void setDateCancelled(Long dateCancelled) {
        this.dateCancelled = dateCancelled;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Reports the stored flag, not whether infoText is non-null.
     */
    public boolean isHasInfoText() {
        return hasInfoText;
    }

    public String getInfoText() {
        return infoText;
    }

    /**
     * Returns the held list itself; for a plan built by the no-argument constructor this is null.
     */
    public List<SubscriptionBenefitModel> getSubscriptionBenefitModels() {
        return subscriptionBenefitModels;
    }
}
