/*
 * Holds one rating given by one user to another: the score, review text and added and updated
 * times. createRatingModelFromJsonObject builds it from JSON, parsing both users through UserModel
 * and both dates through DateUtils.processdate, then passes everything to the constructor.
 */
package com.jalteno.models;

import com.jalteno.utils.DateUtils;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingModel {

    private Long    Id;
    private UserModel fromUser;
    private UserModel toUser;
    private double  value;
    private Long dateAdded,dateUpdated;
    private String review;

    public Long getId() {
        return Id;
    }

    public void setId(Long id) {
        Id = id;
    }

    public UserModel getFromUser() {
        return fromUser;
    }

    public void setFromUser(UserModel fromUser) {
        this.fromUser = fromUser;
    }

    public UserModel getToUser() {
        return toUser;
    }

    public void setToUser(UserModel toUser) {
        this.toUser = toUser;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public Long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public Long getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(Long dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public String getReview() {
        return review;
    }

    /**
     * Mind the argument order: review comes before dateUpdated, unlike the field declarations.
     */
    public RatingModel(Long id, UserModel fromUser, UserModel toUser, double value, Long dateAdded, String review, Long dateUpdated) {
        Id = id;
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.value = value;
        this.dateAdded = dateAdded;
        this.review = review;
        this.dateUpdated = dateUpdated;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public static RatingModel createRatingModelFromJsonObject(JSONObject jsObj) throws JSONException, ParseException {
        // isNull is true for both a missing key and JSON null, so either leaves the user null; a
        // present value that is not an object makes getJSONObject throw JSONException.
        UserModel fromUser = (!jsObj.isNull("from_user")?UserModel.createUserModelFromJSONObject(jsObj.getJSONObject("from_user")):null);
        UserModel toUser   = (!jsObj.isNull("to_user")?UserModel.createUserModelFromJSONObject(jsObj.getJSONObject("to_user")):null);
        // Unlike the users, id, rating, review and both dates are required: getLong, getDouble and
        // getString throw JSONException when a key is missing, and the method declares
        // ParseException for the date parsing.
        return new RatingModel(jsObj.getLong("id"),
                               fromUser,
                               toUser,
                               jsObj.getDouble("rating"),
                               DateUtils.processdate(jsObj.getString("date_added")),
                               jsObj.getString("review"),
                               DateUtils.processdate(jsObj.getString("date_updated")));
    }
}
