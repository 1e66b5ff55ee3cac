/*
 * Holds one user's profile, account flags and coin pricing, and converts it between three forms.
 * Positional constructors decode 0/1 ints into booleans and epoch milliseconds into a Date. toJson
 * writes a JSON object and createUserModelFromJSONObject reads one back, and copyFrom overwrites
 * an existing instance in place. Two identifiers coexist: id is the local one and serverid the
 * remote one, which JSON writes as "local_id" and "id". The optional UserMetaDataModel is
 * serialized through its own toJson, toJSONString and createFromJSON, while getismine and
 * getissynced return the same 0/1 form the constructors accept.
 */
package com.jalteno.models;

import com.jalteno.utils.DateUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModel {
    private UserMetaDataModel metaDataModel;
    private String biography;
    private boolean isPhoneNumberVerfied;
    private boolean isEmailVerified;
    /**
     * Starts at 5. Only setRating, the all-fields constructor and JSON parsing replace it, so
     * every storage-style constructor leaves a user rated 5.
     */
    private double rating = 5;
    private Long dateAdded;
    public String firstname;
    public String lastname;
    public String rolename;
    public String dermpin;
    /**
     * Remote identifier; JSON parsing fills it from the "id" key, and toJson writes it back under
     * "id".
     */
    public int serverid;
    public String profilepix;
    public String username;
    public String email;
    private boolean isActivated;
    public boolean issynced;
    public Date datemodified;
    /**
     * Local identifier, separate from serverid; toJson writes it as "local_id" and JSON parsing
     * always sets it to -1.
     */
    public int id;
    public String authentication;
    public boolean ismine;
    public String phonenumber;
    public String dialcode;
    private String thumbnail;
    /**
     * Kept as an int rather than a boolean. isAllowAutoStart() treats only 1 as true,
     * setAllowAutoStart writes 1 or 0, and toJson writes the raw int.
     */
    private int isAllowAutoStart;
    private String field;
    private boolean status;
    private Long lastseen;
    private int coinCost;
    private int previousCoinCost;
    boolean isPromoRunning;
    private String gender;

    public UserModel() { }

    /**
     * Decodes storage-style values. Each int flag becomes true only when it equals 1, so 0, 2 or
     * -1 all give false, and datemodified is epoch milliseconds wrapped in a new Date. local_id
     * fills id while serverid stays separate. isAllowAutoStart is forced to 0, and phonenumber,
     * gender and the verification flags keep their defaults.
     */
    public UserModel(String firstname, String lastname, String rolename, String dermpin, int serverid, String profilepix, String username, String email, int issynced, long datemodified, int local_id, String authentication, int ismine, String thumbnail) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.rolename = rolename;
        this.dermpin = dermpin;
        this.serverid = serverid;
        this.profilepix = profilepix;
        this.isAllowAutoStart = 0;
        this.username = username;
        this.email = email;
        this.datemodified = new Date(datemodified);
        this.issynced = (issynced == 1);
        this.authentication = authentication;
        this.id = local_id;
        this.ismine = ismine == 1;
        this.thumbnail = thumbnail;
    }

    /**
     * Decodes the same way as the shorter form but stores isAllowAutoStart as given instead of
     * forcing 0. A value such as 2 is kept as is and reads back as false from isAllowAutoStart().
     */
    public UserModel(String firstname, String lastname, String rolename, String dermpin, int serverid,
                     String profilepix, String username, String email, int issynced, long datemodified,
                     int local_id, String authentication, int ismine, String thumbnail, int isAllowAutoStart) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.rolename = rolename;
        this.dermpin = dermpin;
        this.serverid = serverid;
        this.profilepix = profilepix;
        this.isAllowAutoStart = isAllowAutoStart;

        this.username = username;
        this.email = email;
        this.datemodified = new Date(datemodified);
        this.issynced = (issynced == 1);
        this.authentication = authentication;
        this.id = local_id;
        this.ismine = ismine == 1;
        this.thumbnail = thumbnail;
    }

    /**
     * Adds gender to the previous constructor; every other argument is decoded the same way.
     */
    public UserModel(String firstname, String lastname, String rolename, String dermpin, int serverid,
                     String profilepix, String username, String email, int isSynced, long datemodified,
                     int local_id, String authentication, int ismine, String thumbnail, int isAllowAutoStart,
                     String gender) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.rolename = rolename;
        this.dermpin = dermpin;
        this.serverid = serverid;
        this.profilepix = profilepix;
        this.isAllowAutoStart = isAllowAutoStart;

        this.username = username;
        this.email = email;
        this.datemodified = new Date(datemodified);
        this.issynced = (isSynced == 1);
        this.authentication = authentication;
        this.id = local_id;
        this.ismine = ismine == 1;
        this.thumbnail = thumbnail;
        this.gender = gender;
    }

    /**
     * Widest storage-style constructor. It also decodes isActivated, phoneNumberVerified and
     * emailVerified with the equals-1 rule, so (1, 0, 1) gives an activated user with an
     * unverified phone and a verified email.
     */
    public UserModel(String firstname, String lastname, String rolename, String dermpin, int serverid,
                     String profilepix, String username, String email, int isSynced, long datemodified,
                     int local_id, String authentication, int ismine, String thumbnail, int isAllowAutoStart,
                     String phonenumber, String gender, int isActivated, int phoneNumberVerified, int emailVerified) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.rolename = rolename;
        this.dermpin = dermpin;
        this.serverid = serverid;
        this.profilepix = profilepix;
        this.isAllowAutoStart = isAllowAutoStart;
        this.phonenumber = phonenumber;

        this.username = username;
        this.email = email;
        this.datemodified = new Date(datemodified);
        this.issynced = (isSynced == 1);
        this.authentication = authentication;
        this.id = local_id;
        this.ismine = ismine == 1;
        this.thumbnail = thumbnail;
        this.gender = gender;
        this.isActivated = (isActivated == 1);
        this.isPhoneNumberVerfied = (phoneNumberVerified == 1);
        this.isEmailVerified = (emailVerified == 1);
    }

    /**
     * Takes phonenumber but, like the first constructor, forces isAllowAutoStart to 0; gender and
     * the verification flags stay at their defaults.
     */
    public UserModel(String firstname, String lastname, String rolename, String dermpin, int serverid,
                     String profilepix, String username, String email, int issynced, long datemodified,
                     int local_id, String authentication, int ismine, String thumbnail, String phonenumber) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.rolename = rolename;
        this.dermpin = dermpin;
        this.serverid = serverid;
        this.profilepix = profilepix;
        this.isAllowAutoStart = 0;
        this.phonenumber = phonenumber;

        this.username = username;
        this.email = email;
        this.datemodified = new Date(datemodified);
        this.issynced = (issynced == 1);
        this.authentication = authentication;
        this.id = local_id;
        this.ismine = ismine == 1;
        this.thumbnail = thumbnail;
    }

    /**
     * Same as the phonenumber variant, with field set as well.
     */
    public UserModel(String firstname, String lastname, String rolename, String dermpin, int serverid,
                     String profilepix, String username, String email, int issynced, long datemodified,
                     int local_id, String authentication, int ismine, String thumbnail, String phonenumber,
                     String field) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.rolename = rolename;
        this.dermpin = dermpin;
        this.serverid = serverid;
        this.profilepix = profilepix;
        this.isAllowAutoStart = 0;
        this.phonenumber = phonenumber;

        this.username = username;
        this.email = email;
        this.datemodified = new Date(datemodified);
        this.issynced = (issynced == 1);
        this.authentication = authentication;
        this.id = local_id;
        this.ismine = ismine == 1;
        this.thumbnail = thumbnail;
        this.field = field;
    }

    public void setDateAdded(Long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getRolename() {
        return rolename;
    }

    public void setRolename(String rolename) {
        this.rolename = rolename;
    }

    public String getDermpin() {
        return dermpin;
    }

    public void setDermpin(String dermpin) {
        this.dermpin = dermpin;
    }

    public int getServerid() {
        return serverid;
    }

    public void setServerid(int serverid) {
        this.serverid = serverid;
    }

    public String getProfilepix() {
        return profilepix;
    }

    public void setProfilepix(String profilepix) {
        this.profilepix = profilepix;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean issynced() {
        return issynced;
    }

    public void setIssynced(boolean issynced) {
        this.issynced = issynced;
    }

    public Date getDatemodified() {
        return datemodified;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setDatemodified(Date datemodified) {
        this.datemodified = datemodified;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    public boolean ismine() {
        return ismine;
    }

    public void setIsmine(boolean ismine) {
        this.ismine = ismine;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getDialcode() {
        return dialcode;
    }

    public void setDialcode(String dialcode) {
        this.dialcode = dialcode;
    }

    public boolean isPromoRunning() {
        return isPromoRunning;
    }

    public void setPromoRunning(boolean promoRunning) {
        isPromoRunning = promoRunning;
    }

    public int getCoinCost() {
        return coinCost;
    }

    public void setCoinCost(int coinCost) {
        this.coinCost = coinCost;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Long getLastseen() {
        return lastseen;
    }

    public void setLastseen(Long lastseen) {
        this.lastseen = lastseen;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    /**
     * Only a stored 1 counts as allowed; any other int reads as false.
     */
    public boolean isAllowAutoStart() {
        return isAllowAutoStart == 1;
    }

    public void setAllowAutoStart(boolean allowAutoStart) {
        isAllowAutoStart = allowAutoStart ? 1 : 0;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Returns 1 or 0 so the value can be fed back into a constructor's ismine argument and decode
     * to the same boolean.
     */
    public int getismine() {
        return ismine ? 1 : 0;
    }

    /**
     * Same 1/0 encoding as getismine, matching the constructors' issynced argument.
     */
    public int getissynced() {
        return issynced? 1 : 0;
    }

    public int getPreviousCoinCost() {
        return previousCoinCost;
    }

    public void setPreviousCoinCost(int previousCoinCost) {
        this.previousCoinCost = previousCoinCost;
    }

    public Long getDateAdded() {
        return dateAdded;
    }

    public void setMetaDataModel(UserMetaDataModel metaDataModel) {
        this.metaDataModel = metaDataModel;
    }

    public String getBiography() {
        return biography;
    }

    public void setBiography(String biography) {
        this.biography = biography;
    }

    public boolean isPhoneNumberVerfied() {
        return isPhoneNumberVerfied;
    }

    public void setPhoneNumberVerfied(boolean phoneNumberVerfied) {
        isPhoneNumberVerfied = phoneNumberVerfied;
    }

    public boolean isEmailVerified() {
        return isEmailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        isEmailVerified = emailVerified;
    }

    public boolean isActivated() {
        return isActivated;
    }

    /**
     * Compares against "doctor" ignoring case, so "Doctor" and "DOCTOR" both count; rolename must
     * be non-null before this is called.
     */
    public boolean isDoctor() {
        return rolename.equalsIgnoreCase("doctor");
    }

    /**
     * Example: rolename "DOCTOR", firstname "Ada", lastname "Lee" gives "Dr. Ada Lee"; any other
     * role gives "Ada Lee". A null name part appears as the text "null".
     */
    public String getFormattedName() {
        return (isDoctor() ? "Dr. " : "") + firstname + " " + lastname;
    }

    public void setActivated(boolean activated) {
        isActivated = activated;
    }

    /**
     * Assigns every field verbatim with no int decoding, except isAllowAutoStart, which stays an
     * int. datemodified keeps the caller's Date reference and may be null.
     * createUserModelFromJSONObject calls this positionally, so its arguments must follow exactly
     * this order.
     */
    public UserModel(String biography, boolean isPhoneNumberVerfied, boolean isEmailVerified, double rating, Long dateAdded, String firstname, String lastname, String rolename, String dermpin, int serverid, String profilepix, String username, String email, boolean isActivated, boolean issynced, Date datemodified, int id, String authentication, boolean ismine, String phonenumber, String dialcode, String thumbnail, int isAllowAutoStart, String field, boolean status, Long lastseen, int coinCost, int previousCoinCost, boolean isPromoRunning, String gender, UserMetaDataModel metaDataModel) {
        this.biography = biography;
        this.isPhoneNumberVerfied = isPhoneNumberVerfied;
        this.isEmailVerified = isEmailVerified;
        this.rating = rating;
        this.dateAdded = dateAdded;
        this.firstname = firstname;
        this.lastname = lastname;
        this.rolename = rolename;
        this.dermpin = dermpin;
        this.serverid = serverid;
        this.profilepix = profilepix;
        this.username = username;
        this.email = email;
        this.isActivated = isActivated;
        this.issynced = issynced;
        this.datemodified = datemodified;
        this.id = id;
        this.authentication = authentication;
        this.ismine = ismine;
        this.phonenumber = phonenumber;
        this.dialcode = dialcode;
        this.thumbnail = thumbnail;
        this.isAllowAutoStart = isAllowAutoStart;
        this.field = field;
        this.status = status;
        this.lastseen = lastseen;
        this.coinCost = coinCost;
        this.previousCoinCost = previousCoinCost;
        this.isPromoRunning = isPromoRunning;
        this.gender = gender;
        this.metaDataModel = metaDataModel;
    }

    public UserMetaDataModel getMetaDataModel() {
        return metaDataModel;
    }

    /**
     * Overwrites this instance with the other model's identity and profile; a null argument leaves
     * everything unchanged. Fields not copied here keep their current values: biography, rating,
     * dateAdded, authentication, the two verification flags, isAllowAutoStart and metaDataModel.
     * Both id and serverid are replaced, so afterwards this object stands for the same user as the
     * source.
     */
    public void copyFrom(UserModel model) {
        if (model == null) {
            return;
        }

        firstname = model.firstname;
        lastname = model.lastname;
        rolename = model.rolename;
        dermpin = model.dermpin;
        serverid = model.serverid;
        profilepix = model.profilepix;
        username = model.username;
        email = model.email;
        setActivated(model.isActivated());
        issynced = model.issynced;
        // Builds a new Date from the source's milliseconds, so later changes to the source's Date
        // do not show up here; a null stays null.
        datemodified = model.datemodified != null ? new Date(model.datemodified.getTime()) : null;
        id = model.id;
        ismine = model.ismine;
        phonenumber = model.phonenumber;
        dialcode = model.dialcode;
        setThumbnail(model.getThumbnail());
        setField(model.getField());
        setStatus(model.isStatus());
        setLastseen(model.getLastseen());
        setCoinCost(model.getCoinCost());
        setPreviousCoinCost(model.getPreviousCoinCost());
        isPromoRunning = model.isPromoRunning;
        setGender(model.getGender());
    }

    /**
     * Serializes every field into a new JSONObject. With org.json, putting a null String removes
     * the key, so a null biography, email or gender is simply absent. dateadded, datemodified,
     * lastseen and meta_data instead write JSONObject.NULL, so those keys are always present. A
     * JSONException, such as the one put raises for a NaN or infinite rating, is printed and the
     * object filled so far is returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("biography", biography);
            jsonObject.put("is_phone_number_verified", isPhoneNumberVerfied);
            jsonObject.put("is_email_verified", isEmailVerified);
            jsonObject.put("rating", rating);
            jsonObject.put("dateadded", dateAdded != null ? dateAdded : JSONObject.NULL);
            jsonObject.put("firstname", firstname);
            jsonObject.put("lastname", lastname);
            // JSON key names differ from field names here: rolename goes out as "role", serverid
            // as "id" and id as "local_id".
            jsonObject.put("role", rolename);
            jsonObject.put("dermpin", dermpin);
            jsonObject.put("id", serverid);
            jsonObject.put("profilepix", profilepix);
            jsonObject.put("username", username);
            jsonObject.put("email", email);
            jsonObject.put("is_activated", isActivated);
            jsonObject.put("issynced", issynced);
            // Written as epoch milliseconds rather than as a Date.
            jsonObject.put("datemodified", datemodified != null ? datemodified.getTime() : JSONObject.NULL);
            jsonObject.put("local_id", id);
            jsonObject.put("authentication", authentication);
            jsonObject.put("ismine", ismine);
            jsonObject.put("phonenumber", phonenumber);
            jsonObject.put("dialcode", dialcode);
            jsonObject.put("thumbnail", thumbnail);
            jsonObject.put("isAllowAutoStart", isAllowAutoStart);
            jsonObject.put("field", field);
            jsonObject.put("status", status);
            jsonObject.put("lastseen", lastseen != null ? lastseen : JSONObject.NULL);
            jsonObject.put("coincost", coinCost);
            jsonObject.put("previous_cost", previousCoinCost);
            jsonObject.put("promo_running", isPromoRunning);
            jsonObject.put("gender", gender);
            if (metaDataModel != null) {
                jsonObject.put("meta_data", metaDataModel.toJson());
            } else {
                jsonObject.put("meta_data", JSONObject.NULL);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Builds a user from a server-style JSON object. Keys read with getBoolean, getString, getInt
     * or getDouble must be present, or org.json throws JSONException. Biography, email,
     * phonenumber and gender fall back to "" and meta_data to null when missing or JSON null.
     */
    public static UserModel createUserModelFromJSONObject(JSONObject object) throws JSONException, ParseException {
        // Defaults to the current time, which is kept when "dateadded" is absent, JSON null, or
        // when DateUtils.processdate returns null.
        Long dateAdded = System.currentTimeMillis();
        if ( object.has("dateadded") && !object.isNull("dateadded")) {
            Long temp = DateUtils.processdate(object.getString("dateadded"));
            if (temp != null) {
                dateAdded = temp;
            }
        }

        UserMetaDataModel metaDataModel = null;
        if (object.has("meta_data") && !object.isNull("meta_data")) {
            metaDataModel = UserMetaDataModel.createFromJSON(object.getJSONObject("meta_data"));
        }

        // Local-only state is fixed rather than read: issynced false, id -1, authentication and
        // dialcode "", ismine false, isAllowAutoStart 0 and status false. The one dateAdded value
        // also fills datemodified, as a new Date, and lastseen, so all three share a timestamp.
        return new UserModel(
                object.has("biography") && !object.isNull("biography") ? object.getString("biography") : "",
                object.getBoolean("is_phone_number_verified"),
                object.getBoolean("is_email_verified"),
                object.getDouble("rating"),
                dateAdded,
                object.getString("firstname"),
                object.getString("lastname"),
                object.getString("role"),
                object.getString("dermpin"),
                object.getInt("id"),
                object.getString("profilepix"),
                object.getString("username"),
                object.has("email") && !object.isNull("email") ? object.getString("email") : "",
                object.getBoolean("is_activated"),
                false,
                new Date(dateAdded),
                -1,
                "",
                false,
                (object.has("phonenumber") && !object.isNull("phonenumber")) ? object.getString("phonenumber") : "",
                "",
                object.getString("thumbnail"),
                0,
                object.getString("field"),
                false,
                dateAdded,
                object.getInt("coincost"),
                object.getInt("previous_cost"),
                object.getBoolean("promo_running"),
                object.has("gender") && !object.isNull("gender") ? object.getString("gender") : "",
                metaDataModel
        );
    }

    /**
     * Returns the metadata's own JSON text, or UserMetaDataModel.getDefaultJSON() when no metadata
     * has been set.
     */
    public String getMetaDataJSONString() {
        if (metaDataModel == null) {
            return UserMetaDataModel.getDefaultJSON();
        }
        return metaDataModel.toJSONString();
    }
}
