/*
 * Keeps the signed-in user's account in step between a remote JSON API and the local DBAdapter
 * store. Each network method builds a JSONObject body and sends it through httputils to the
 * api_url resource plus a path. A reply whose "Status" equals "success", ignoring case, counts as
 * success; otherwise the server "Message" is passed back in an ActionResponseModel. After a
 * successful call many methods copy the result into the database: the user row, office, bank
 * account or QR sessions. The cached user field supplies the Basic credential for authenticated
 * calls, so it must be loaded by the first constructor, updateUser or setUser before those calls.
 */
package com.jalteno.controllers;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.ActionResponsePayloadModel;
import com.jalteno.models.BankAccountModel;
import com.jalteno.models.NarrateModel;
import com.jalteno.models.NotificationModel;
import com.jalteno.models.QRModel;
import com.jalteno.models.UserModel;
import com.jalteno.models.UserOfficeModel;
import com.jalteno.utils.DateUtils;
import com.jalteno.utils.MultipartUtility;
import com.jalteno.utils.NotificationUtils;
import com.jalteno.utils.httputils;
import com.onesignal.OneSignal;

import java.io.File;
import java.util.List;

import net.iharder.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountController {
    /**
     * Cached signed-in user. Its authentication string is appended to "Basic " on authenticated
     * requests. It is null when the first constructor finds no stored user row.
     */
    UserModel user;
    Context context;
    DBAdapter dbAdapter;
    /**
     * Path below the api_url resource for account endpoints such as login, register, send-otp and
     * qr.
     */
    String rooturl = "api/account/";

    /**
     * Path below the api_url resource for multipart uploads; "office" or "profile" is appended to
     * it.
     */
    String uploadrooturl = "api/upload/";

    /**
     * Read from a string resource in both constructors and put in the body of the password-reset,
     * login, registration and logout requests.
     */
    private final String apiKey;

    /**
     * Picks which contact an OTP is for. checkOTP sends "email" or "phone", while sendOTP sends
     * "email" or "phonenumber".
     */
    public enum VERIFY_ACCOUNT_TYPE{
        EMAIL, PHONENUMBER
    }

    /**
     * Loads the stored user once, opening the adapter only for that read. The field stays null if
     * no user row exists yet, for example before the first login.
     */
    public AccountController(Context context) {
        this.context = context;
        dbAdapter = new DBAdapter(context);

        dbAdapter.open();
        user = dbAdapter.getuser();
        dbAdapter.closedb();

        apiKey = context.getString(R.string.derm_api_key);

    }

    /**
     * Uses the caller's user as given and skips the database read. The adapter is created here but
     * left closed until a method opens it.
     */
    public AccountController(Context context, UserModel user) {
        this.context = context;
        this.user = user;

        dbAdapter = new DBAdapter(context);
        apiKey = context.getString(R.string.derm_api_key);

    }

    /**
     * Replaces the cached user with the stored row. Call it after login, because login saves the
     * new user without setting this field.
     */
    public void updateUser(){
        dbAdapter.open();
        user = dbAdapter.getuser();
        dbAdapter.closedb();
    }

    public void setUser(UserModel user) {
        this.user = user;
    }

    /**
     * Posts to the CMS contact-us endpoint, not under rooturl, using the cached user's credential.
     * Fields are joined without trimming, so firstname "Ada", lastname "Obi", username "adao" and
     * server id 42 give the name "Ada Obi- adao - 42". A null user makes the first put throw, and
     * that is caught like any other failure.
     */
    public ActionResponseModel feedback(String message){
        try{
            JSONObject json = new JSONObject();
            json.put("name", user.getFirstname()+" "+user.getLastname()+"- "+user.getUsername()+" - "+user.getServerid());
            json.put("email", user.getEmail());
            json.put("subject", "FEEDBACK ANDROID APP"+"- "+user.getServerid());
            json.put("message", message);
            String url = context.getString(R.string.api_url)+"api/cms/contact-us";

            String response = httputils.HttpAction(url, json, "POST", "Basic "+user.authentication);
            JSONObject jsonObject = new JSONObject(response);

            // A missing "Status" key makes getString throw, so a malformed reply ends in the catch
            // block rather than the else branch.
            if(jsonObject.getString("Status").equalsIgnoreCase("success"))
                return  new ActionResponseModel("", true);
            else
                return new ActionResponseModel(jsonObject.getString("Message"), false);

        }catch(Exception exception){
            exception.printStackTrace();
            return new ActionResponseModel(exception.getMessage(), false);
        }
                
       
    }
    
    
    /**
     * A null filter passes no condition to getnotifications.
     */
    public List<NotificationModel> getallnotifications(){
        dbAdapter.open();
        List<NotificationModel> list = dbAdapter.getnotifications(null);
        dbAdapter.closedb();
        
        return  list;
    }
    
    /**
     * Writes the given user with the update flag set but leaves the cached user field unchanged.
     */
    public void updateuser(UserModel user){
        dbAdapter.open();
        dbAdapter.user(user, true);
        dbAdapter.closedb();
    }

    /**
     * Sets a new password with the code from the reset flow. It sends no Authorization value,
     * because the user is not signed in at this point.
     */
    public ActionResponseModel changePassword(String code, String password){
        try{

            JSONObject json = new JSONObject();
            json.put("c", code);
            json.put("password", password);
            json.put("apikey", apiKey);

            String url = context.getString(R.string.api_url)+rooturl+"password-reset/new";

            String response = httputils.HttpAction(url, json, "POST", "");
            JSONObject jsonObject = new JSONObject(response);

            if(jsonObject.getString("Status").equalsIgnoreCase("success"))
                return  new ActionResponseModel("", true);
            else
                return new ActionResponseModel(jsonObject.getString("Message"), false);

        }catch(Exception exception) {
            exception.printStackTrace();
            dbAdapter.closedb();
            return new ActionResponseModel(exception.getMessage(), false);
        }
    }

    /**
     * Checks a reset code by putting it in the URL path and sending a GET through HttpAction2. On
     * success it builds a UserModel from PayLoad: "id" fills two argument slots, and each JSON
     * boolean becomes 1 or 0, so is_email_verified true gives 1. It returns null on a non-success
     * status or on any parse error, such as a missing key.
     */
    public UserModel verifyPasswordResetCode(String code){
        try{
            String url = context.getString(R.string.api_url)+rooturl+"password-reset/verify-code/"+code;

            String response = httputils.HttpAction2(url, "", "GET", "");
            JSONObject jsonObject = new JSONObject(response);

            if(jsonObject.getString("Status").equalsIgnoreCase("success"))
                return  new UserModel(

                        jsonObject.getJSONObject("PayLoad").getString("firstname"),
                        jsonObject.getJSONObject("PayLoad").getString("lastname"),
                        jsonObject.getJSONObject("PayLoad").getString("role"),
                        jsonObject.getJSONObject("PayLoad").getString("dermpin"),
                        jsonObject.getJSONObject("PayLoad").getInt("id"),
                        jsonObject.getJSONObject("PayLoad").getString("profilepix"),
                        jsonObject.getJSONObject("PayLoad").getString("username"),
                        jsonObject.getJSONObject("PayLoad").getString("email"),
                        0,
                        -1L,
                        jsonObject.getJSONObject("PayLoad").getInt("id"),
                        "",
                        0,
                        jsonObject.getJSONObject("PayLoad").getString("thumbnail"),
                        0,
                        jsonObject.getJSONObject("PayLoad").getString("phonenumber"),
                        jsonObject.getJSONObject("PayLoad").getString("gender"),
                        (jsonObject.getJSONObject("PayLoad").getBoolean("is_activated") ? 1 : 0),
                        (jsonObject.getJSONObject("PayLoad").getBoolean("is_phone_number_verified") ? 1 : 0),
                        (jsonObject.getJSONObject("PayLoad").getBoolean("is_email_verified") ? 1 : 0));
            else
                return null;

        }catch(Exception exception) {
            exception.printStackTrace();
            dbAdapter.closedb();
            return null;
        }
    }

    /**
     * Posts the provider, the OTP and the type string to send-otp/verify without credentials.
     */
    public ActionResponseModel checkOTP(String provider, VERIFY_ACCOUNT_TYPE type, String otp){
        try{
            JSONObject json = new JSONObject();
            json.put("provider", provider);
            json.put("otp", otp);
            json.put("type", (type == VERIFY_ACCOUNT_TYPE.EMAIL)?"email":"phone");

            String url = context.getString(R.string.api_url)+rooturl+"send-otp/verify";

            String response = httputils.HttpAction(url, json, "POST", "");
            JSONObject jsonObject = new JSONObject(response);

            if(jsonObject.getString("Status").equalsIgnoreCase("success")){
                // A successful check before any user is cached, such as during sign-up, skips the
                // local update and still returns success.
                if (user != null) {
                    switch (type) {
                        case EMAIL:
                            user.setEmailVerified(true);
                            break;
                        case PHONENUMBER:
                            user.setPhoneNumberVerfied(true);
                            break;
                    }

                    // Saves the changed flag so the verified state survives after the cached user
                    // is reloaded.
                    dbAdapter.open();
                    dbAdapter.user(user, true);
                    dbAdapter.closedb();
                }
                return  new ActionResponseModel("", true);

            }
            else
                return new ActionResponseModel(jsonObject.getString("Message"), false);

        }catch(Exception exception) {
            exception.printStackTrace();
            dbAdapter.closedb();
            return new ActionResponseModel(exception.getMessage(), false);
        }
    }

    /**
     * Asks the server to send an OTP. For a phone number the type string here is "phonenumber",
     * not the "phone" that checkOTP sends.
     */
    public ActionResponseModel sendOTP(String provider, VERIFY_ACCOUNT_TYPE type){
        try{
            JSONObject json = new JSONObject();
            json.put("provider", provider);
            json.put("type", (type == VERIFY_ACCOUNT_TYPE.EMAIL) ? "email" : "phonenumber");

            String url = context.getString(R.string.api_url)+rooturl+"send-otp";

            String response = httputils.HttpAction(url, json, "POST", "");
            JSONObject jsonObject = new JSONObject(response);

            if(jsonObject.getString("Status").equalsIgnoreCase("success"))
                return  new ActionResponseModel("", true);
            else
                return new ActionResponseModel(jsonObject.getString("Message"), false);

        }catch(Exception exception) {
            exception.printStackTrace();
            dbAdapter.closedb();
            return new ActionResponseModel(exception.getMessage(), false);
        }
    }

    /**
     * Links a scanned code to the signed-in user. The body carries the code and a nested user
     * object with the server id and username.
     */
    public ActionResponseModel verifyqr(String code){
        try{
            JSONObject json = new JSONObject();
            json.put("code", code);

            JSONObject jsonuser = new JSONObject();
            jsonuser.put("id", user.getServerid());
            jsonuser.put("username", user.getUsername());
            json.put("user", jsonuser);

            String url = context.getString(R.string.api_url)+rooturl+"qr";

            String response = httputils.HttpAction(url, json, "POST", "Basic "+user.authentication);
            JSONObject jsonObject = new JSONObject(response);

            if(jsonObject.getString("Status").equalsIgnoreCase("success")) {

                // Stores the session locally with id 0, the scanned code, the returned device
                // details and the expiry parsed by DateUtils.processdate. The current time is used
                // for both timestamps, and the save uses the insert flag false.
                QRModel qrModel = new QRModel(0, code, jsonObject.getJSONObject("PayLoad").getString("devicedetails"), DateUtils.processdate(jsonObject.getJSONObject("PayLoad").getString("expirydate")), System.currentTimeMillis(), 1, System.currentTimeMillis());
                dbAdapter.open();
                dbAdapter.saveqrbrowser(qrModel, false);
                dbAdapter.closedb();
                return new ActionResponseModel("", true);

            }else
                return new ActionResponseModel(jsonObject.getString("Message"), false);

        }catch(Exception exception) {
            exception.printStackTrace();
            dbAdapter.closedb();
            return new ActionResponseModel(exception.getMessage(), false);
        }
    }

    /**
     * Starts a password reset by email. On success it returns the server Message with true rather
     * than an empty message. On any exception it returns null, so callers must check for null.
     */
    public ActionResponseModel passwordReset(String email){
        try{
            JSONObject json = new JSONObject();
            json.put("email", email);
            json.put("apikey", apiKey);

            String url = context.getString(R.string.api_url)+rooturl+"password-reset";

            String response = httputils.HttpAction(url, json, "POST", "");
            JSONObject jsonObject = new JSONObject(response);

            if(jsonObject.getString("Status").equalsIgnoreCase("success")) {

                return new ActionResponseModel(jsonObject.getString("Message"), true);

            }else
                return new ActionResponseModel(jsonObject.getString("Message"), false);

        }catch(Exception exception) {
            exception.printStackTrace();
            dbAdapter.closedb();
            return null;
        }
    }

    /**
     * Builds the filter from the argument, so 1 gives "read = 1". Returns the first match, or null
     * if there is none.
     */
    public NotificationModel getnotification(int type){
        dbAdapter.open();
        List<NotificationModel> list = dbAdapter.getnotifications("read = "+type);
        dbAdapter.closedb();

        if(list.size() > 0)
            return list.get(0);
        else
            return null;
    }
    
    /**
     * Same read as getnotification(0), but it returns every match instead of only the first.
     */
    public List<NotificationModel> getunreadnotifications(){
        dbAdapter.open();
        List<NotificationModel> list = dbAdapter.getnotifications("read = 0");
        dbAdapter.closedb();

        return list;        
    }

    /**
     * Returns the first stored bank account, or null when the table is empty.
     */
    public BankAccountModel getBankAccount(){
        dbAdapter.open();
        List<BankAccountModel> list = dbAdapter.getbankaccounts(null);
        dbAdapter.closedb();
        if(list.size() > 0)
            return list.get(0);
        else
            return null;
    }

    /**
     * Replaces the shared dbAdapter with a new instance before reading. The match ignores case, so
     * a stored rolename "Doctor" gives true. It needs a stored user row, because the result of
     * getuser is used directly.
     */
    public boolean isdoctor(){
        dbAdapter = new DBAdapter(context);
        dbAdapter.open();
        boolean result = dbAdapter.getuser().rolename.equalsIgnoreCase("doctor");
        dbAdapter.closedb();

        return result;
    }

    /**
     * Returns the first stored office row, or null when the table is empty.
     */
    public UserOfficeModel getUserOffice(){
        dbAdapter.open();
        List<UserOfficeModel> list = dbAdapter.getoffices(null);
        dbAdapter.closedb();
        
        if (list.isEmpty())
            return null;
        else
            return list.get(0);
        
    }
    
    /**
     * A null filter passes no condition to getqrs.
     */
    public List<QRModel> getqrs(){
        dbAdapter.open();
        List<QRModel> list = dbAdapter.getqrs(null);
        dbAdapter.closedb();
        return  list;
    }
    
    /**
     * Sends an authenticated DELETE for the session's code. The local row is removed only after
     * the server reports success, so a failed call keeps it in the local list. Unlike most methods
     * here, exceptions return a failure model instead of null.
     */
    public ActionResponseModel deleteqrbrowser(QRModel model){
        try {
            String url = context.getString(R.string.api_url)+rooturl+"qr/"+model.getCode();
            String response = httputils.HttpAction(url, null, "DELETE", "Basic "+user.authentication);
            JSONObject jsonObject = new JSONObject(response);
            
            if(jsonObject.getString("Status").equalsIgnoreCase("success")){
                dbAdapter.open();
                // quotes are doubled so the code stays inside the SQL string literal
                dbAdapter.executerawquery("delete from qrbrowser where code='"+String.valueOf(model.getCode()).replace("'", "''")+"'");
                dbAdapter.closedb();
                return new ActionResponseModel("", true);
            }else
                return new ActionResponseModel(jsonObject.getString("Message"), false);
            
        }catch(Exception exception){
            exception.printStackTrace();
            return new ActionResponseModel(exception.getMessage(),false);
        }
    }

    /**
     * Makes sure the app's folder tree exists on external storage, then reports a login when a
     * user row is stored. The subfolders are created only when the top folder is missing, so a
     * missing subfolder is not recreated while the top folder exists.
     */
    public boolean loggedin(){
        File file = new File(Environment.getExternalStorageDirectory()+"/Medora");
        if(!file.exists()) {
            file.mkdir();
            file = new File(Environment.getExternalStorageDirectory()+"/Medora/Medora Images");
            file.mkdir();
            file = new File(Environment.getExternalStorageDirectory()+"/Medora/Medora Thumbnails");
            file.mkdir();
            file = new File(Environment.getExternalStorageDirectory()+"/Medora/Database");
            file.mkdir();
        }
        
        dbAdapter.open();
        boolean result = dbAdapter.getuser() != null;
        dbAdapter.closedb();
        return result;
    }
    
    /**
     * Uploads an image as multipart field "file_" with the user's credential. It returns the image
     * reference the server sends back, or null on failure. The adapter is opened before the try so
     * that the catch can close it.
     */
    public String uploadOfficeProfile(String filepath){
        dbAdapter.open();
        try {
            String url = context.getString(R.string.api_url) + uploadrooturl+"office";
            MultipartUtility multipart = new MultipartUtility(url, "us-ascii", user.getAuthentication());
            File imgfile = new File(filepath);

            multipart.addFilePart("file_", imgfile);
            // The reply is a JSON array, and its first element is the stored image reference.
            JSONArray resarray = new JSONArray(multipart.finish().toString());
            String img = resarray.getString(0);

            // getUserOffice opens and then closes the adapter itself, so the adapter is reopened
            // on the next line before saving.
            UserOfficeModel officeModel = getUserOffice();
            dbAdapter.open();
            // Updates the picture of an existing office. Without one, it inserts a new office with
            // empty address and company name and -1 in the fifth slot.
            if(officeModel != null){
                officeModel.setCompanyprofilepix(img);
                dbAdapter.saveoffice(officeModel, true);
            }else{
                officeModel = new UserOfficeModel("", "", null, img, -1, user.getUsername());
                dbAdapter.saveoffice(officeModel, false);
            }
            dbAdapter.closedb();
            return img;
            
        }catch (Exception exception){
            exception.printStackTrace();
            dbAdapter.closedb();
            return null;
        }
    }
    
    /**
     * Pulls the office from the server's "Entity" object. isshowlicenses becomes 1 or 0, and the
     * username comes from the cached user.
     */
    public UserOfficeModel syncOffice(){
        String url = context.getString(R.string.api_url)+"api/user/office?user=";
        
        try{
            String response = httputils.HttpAction(url, null, "GET", "Basic "+user.getAuthentication());
            JSONObject jsonObject = new JSONObject(response);
            jsonObject = jsonObject.getJSONObject("Entity");
            
             UserOfficeModel officeModel = new UserOfficeModel(
                     jsonObject.getString("address"), 
                     jsonObject.getString("companyname"), 
                     null, 
                     jsonObject.getString("companyprofilepix"),
                     1,
                     user.getUsername(), 
                     (jsonObject.getBoolean("isshowlicenses") ? 1 : 0), 
                     jsonObject.getInt("coin_cost")
            );
            
            // Reusing the stored row's id makes the save an update instead of a second row. The
            // first insert gets id 1, and the adapter is reopened because getUserOffice closed it.
            UserOfficeModel existing = getUserOffice();
            dbAdapter.open();
            if(existing != null){
                officeModel.setId(existing.getId());
                dbAdapter.saveoffice(officeModel, true);
            }else{
                officeModel.setId(1);
                dbAdapter.saveoffice(officeModel, false);
            }
            dbAdapter.closedb();
            return officeModel;
            
        }catch(Exception exception){
            exception.printStackTrace();
            dbAdapter.closedb();
            return null;
        }
    }

    /**
     * Uploads a profile picture. The first object in the returned array holds "img" and "thumb";
     * both are set on the cached user, saved with the update flag, and the img value is returned.
     * It returns null on any failure.
     */
    public String uploadProfilePix(String filepath) {
        dbAdapter.open();
        try {
            String url = context.getString(R.string.api_url) + uploadrooturl+"profile";
            MultipartUtility multipart = new MultipartUtility(url, "us-ascii", user.getAuthentication());
            File imgfile = new File(filepath);

            multipart.addFilePart("file_", imgfile);
            String response = multipart.finish().toString();
            JSONArray resarray = new JSONArray(response);
            String img = resarray.getJSONObject(0).getString("img");
            String thumb = new JSONArray(response).getJSONObject(0).getString("thumb");

            user.setThumbnail(thumb);
            user.setProfilepix(img);
            dbAdapter.user(user, true);
            dbAdapter.closedb();


            return img;

        }catch (Exception exception){
            exception.printStackTrace();
            dbAdapter.closedb();
            return null;
        }
    }

    public UserModel getUser() {
        return user;
    }

    /**
     * Signs in with the username lowercased and trimmed, so " Alice " becomes "alice". The request
     * carries the API key and no Authorization value. On success it returns the new UserModel with
     * the role as the message, but it does not set the cached user field.
     */
    public ActionResponsePayloadModel<UserModel> login(String  username, String password){
        String url = context.getString(R.string.api_url)+rooturl+"login";
        try{

            // Creates the app folders only when the top folder is missing, the same check as in
            // loggedin, although the thumbnail folder name here differs from the one used there.
            File file = new File(Environment.getExternalStorageDirectory()+"/Medora");
            if(!file.exists()) {
                file.mkdir();
                file = new File(Environment.getExternalStorageDirectory()+"/Medora/Medora Images");
                file.mkdir();
                file = new File(Environment.getExternalStorageDirectory()+"/Medora/Thumbnails");
                file.mkdir();
                file = new File(Environment.getExternalStorageDirectory()+"/Medora/Database");
                file.mkdir();
            }

            JSONObject json = new JSONObject();
            json.put("username", username.toLowerCase().trim());
            json.put("password", password);
            json.put("apikey", apiKey);

            String response = httputils.HttpAction(url, json, "POST", null);
            JSONObject jsonObject = new JSONObject(response);

            if(jsonObject.getString("Status").equalsIgnoreCase("success")){

                dbAdapter.open();
                // Clears all stored data before saving the new user, so data from a previous
                // account does not carry over.
                dbAdapter.resetalldata();

                // From here jsonObject is PayLoad, which is why "role" is read from it for the
                // returned message.
                jsonObject = jsonObject.getJSONObject("PayLoad");
                UserModel userModel = UserModel.createUserModelFromJSONObject(jsonObject);

                // Stores Base64 of "username:password", using the same normalised username, for
                // example "alice:secret". This is the HTTP Basic credential that later calls put
                // after "Basic ".
                userModel.setAuthentication(base64encode(username.toLowerCase().trim()+":"+password));
                dbAdapter.user(userModel, false);
                dbAdapter.closedb();

                NotificationUtils.OneSignalInitialize(context);

                return new ActionResponsePayloadModel<>(userModel, new ActionResponseModel(jsonObject.getString("role"), true));
            }
            else
                return new ActionResponsePayloadModel<>(null, new ActionResponseModel(jsonObject.getString("Message"), false));

        }catch(Exception exception){
            exception.printStackTrace();
            dbAdapter.closedb();
            return null;
        }
    }
    
    /**
     * getBytes uses the platform default charset, so characters outside ASCII depend on that
     * default.
     */
    private String base64encode(String word){
        return Base64.encodeBytes(word.getBytes());
    }
    
    /**
     * Registers a user. Account fields are nested under "user", with the API key beside them. The
     * username is lowercased but, unlike in login, not trimmed. It writes nothing locally and
     * returns null on any exception.
     */
    public ActionResponseModel createaccount(String firstname, String lastname, String username, String password,String email, String gender, String dobshort, String role){
        try{

            File file = new File(Environment.getExternalStorageDirectory()+"/Medora");
            if(!file.exists()) {
                file.mkdir();
                file = new File(Environment.getExternalStorageDirectory()+"/Medora/Medora Images");
                file.mkdir();
                file = new File(Environment.getExternalStorageDirectory()+"/Medora/Thumbnails");
                file.mkdir();
                file = new File(Environment.getExternalStorageDirectory()+"/Medora/Database");
                file.mkdir();
            }
            
            String url = context.getString(R.string.api_url)+rooturl+"register";
            JSONObject json = new JSONObject();
            json.put("firstname", firstname);
            json.put("lastname", lastname);
            json.put("username", username.toLowerCase());
            json.put("password", password);
            json.put("gender", gender);
            json.put("dob", dobshort);
            json.put("role", role);
            json.put("email", email);

            JSONObject jposted = new JSONObject();
            jposted.put("user", json);
            jposted.put("apikey", apiKey);

            String response = httputils.HttpAction(url, jposted, "POST", null);
            JSONObject jsonObject = new JSONObject(response);

            if(jsonObject.getString("Status").equalsIgnoreCase("success")){

                return new ActionResponseModel("", true);
            }
            else
                return new ActionResponseModel(jsonObject.getString("Message"), false);
            
        }catch(Exception exception){
            exception.printStackTrace();
            dbAdapter.closedb();
            return null;
        }
    }

    /**
     * Same request as the shorter overload, but the user object also carries "field" and
     * "phonenumber".
     */
    public ActionResponseModel createaccount(String firstname, String lastname, String username, String password,String email, String gender, String dobshort, String role, String field, String phonenumber){
        try{

            File file = new File(Environment.getExternalStorageDirectory()+"/Medora");
            if(!file.exists()) {
                file.mkdir();
                file = new File(Environment.getExternalStorageDirectory()+"/Medora/Medora Images");
                file.mkdir();
                file = new File(Environment.getExternalStorageDirectory()+"/Medora/Thumbnails");
                file.mkdir();
                file = new File(Environment.getExternalStorageDirectory()+"/Medora/Database");
                file.mkdir();
            }

            String url = context.getString(R.string.api_url)+rooturl+"register";

            JSONObject json = new JSONObject();
            json.put("firstname", firstname);
            json.put("lastname", lastname);
            json.put("username", username.toLowerCase());
            json.put("password", password);
            json.put("gender", gender);
            json.put("dob", dobshort);
            json.put("role", role);
            json.put("field", field);
            json.put("phonenumber", phonenumber);
            json.put("email", email);

            JSONObject jposted = new JSONObject();
            jposted.put("user", json);
            jposted.put("apikey", apiKey);

            String response = httputils.HttpAction(url, jposted, "POST", null);
            JSONObject jsonObject = new JSONObject(response);

            if(jsonObject.getString("Status").equalsIgnoreCase("success")){

                return new ActionResponseModel("", true);
            }
            else
                return new ActionResponseModel(jsonObject.getString("Message"), false);

        }catch(Exception exception){
            exception.printStackTrace();
            dbAdapter.closedb();
            return null;
        }
    }
    
    /**
     * Signs out on the server with the device's ANDROID_ID, the username, the API key and type
     * "mobile". The username is read before the try block, so this needs a cached user.
     */
    public ActionResponseModel logout(){
        String deviceid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String username = user.getUsername();
        
        try{
            JSONObject json = new JSONObject();
            json.put("deviceid", deviceid);
            json.put("username", username);
            json.put("apikey", apiKey);
            json.put("type", "mobile");
            String url = context.getString(R.string.api_url)+rooturl+"logout";
            String response = httputils.HttpAction(url, json, "POST", "Basic "+user.getAuthentication());
            JSONObject jsonObject = new JSONObject(response);
            if(jsonObject.getString("Status").equalsIgnoreCase("success")) {

                // Runs only after the server accepts the logout. It clears the notification state
                // and then all stored data, while the cached user in this instance stays set.
                // Exceptions return null.
                NotificationUtils.logUserOut(context);

                dbAdapter.open();
                dbAdapter.resetalldata();
                dbAdapter.closedb();

                return new ActionResponseModel("", true);
            }else
                return new ActionResponseModel(jsonObject.getString("Message"), false);
            
        }catch(Exception exception){
            exception.printStackTrace();
            return null;
        }
    }
    
    /**
     * The parameter hides the field. The body comes from the parameter, but the credential comes
     * from this.user, the signed-in account.
     */
    public ActionResponseModel updatepersonalprofile(UserModel user){
        try
        {
            String url = context.getString(R.string.api_url)+"api/user/personal";
            JSONObject json = new JSONObject();
            json.put("firstname", user.getFirstname());
            json.put("lastname", user.getLastname());
            json.put("gender", "");
            json.put("phonenumber", user.getPhonenumber());
            String response = httputils.HttpAction(url, json, "PUT", "Basic "+this.user.getAuthentication());
            JSONObject jsonObject = new JSONObject(response);
            
            // On success it refreshes the push tags by removing and re-adding each one from the
            // new user, then sets crash-report keys. The crash user id is the server id, so
            // reports group by account.
            if(jsonObject.getString("Status").equalsIgnoreCase("success")) {
                
                NotificationUtils.OneSignalInitialize(context);
                OneSignal.getUser().removeTag("username");
                OneSignal.getUser().removeTag("role");
                OneSignal.getUser().removeTag("status");
                OneSignal.getUser().removeTag("activation");
                OneSignal.getUser().addTag("username", user.getUsername());
                OneSignal.getUser().addTag("status", "loggedin");
                OneSignal.getUser().addTag("role", user.getRolename());
                OneSignal.getUser().addTag("activation", (user.isActivated() ? "active" : "inactive"));
                OneSignal.getUser().addTag("status", "loggedin");



                    FirebaseCrashlytics.getInstance().setCustomKey("serverid", String.valueOf(user.getServerid()));
                    FirebaseCrashlytics.getInstance().setCustomKey("firstname", user.getFirstname());
                    FirebaseCrashlytics.getInstance().setCustomKey("username", user.getUsername());
                    FirebaseCrashlytics.getInstance().setCustomKey("lastname", user.getLastname());
                    FirebaseCrashlytics.getInstance().setCustomKey("email", user.getEmail());
                    FirebaseCrashlytics.getInstance().setCustomKey("role", user.getRolename());
                    FirebaseCrashlytics.getInstance().setCustomKey("activation", (!user.isActivated() ? "inactive" : "active"));
                    FirebaseCrashlytics.getInstance().setUserId(String.valueOf(user.getServerid()));

                // The parameter user is saved locally, but the cached field is not replaced; call
                // updateUser to pick up the change.
                dbAdapter.open();
                dbAdapter.user(user, true);
                dbAdapter.closedb();
                return  new ActionResponseModel("", true);
            }else
                return  new ActionResponseModel(jsonObject.getString("Message"), false);
            
        }catch(Exception exception){
            exception.printStackTrace();
            dbAdapter.closedb();
            return null;
        }
    }

    /**
     * Returns the first tutorial-settings row. If there is none, it inserts and returns new
     * NarrateModel(1, 1, 1), so after one call a row exists. The adapter is closed on both return
     * paths.
     */
    public NarrateModel getNarateModel(){
        dbAdapter.open();
        List<NarrateModel> items = dbAdapter.getNarate(null);
        if(items.size() > 0) {
            dbAdapter.closedb();
            return items.get(0);
        }

        NarrateModel model = new NarrateModel(1, 1, 1);
        dbAdapter.saveNarateModel(model, false);
        dbAdapter.closedb();

        return model;
    }

    /**
     * Changes only an existing row and does nothing when the table is empty. getNarateModel
     * creates the row first.
     */
    public void updatePayInvoiceTutorial(boolean show){
        dbAdapter.open();
        List<NarrateModel> items = dbAdapter.getNarate(null);
        if(items.size() > 0) {
            NarrateModel model = items.get(0);
            model.setShowInvoicePayTutorial(show);
            dbAdapter.saveNarateModel(model, true);
        }
        dbAdapter.closedb();
    }

    /**
     * Same pattern as updatePayInvoiceTutorial, for the create-invoice flag.
     */
    public void updateCreateInvoiceTutorial(boolean show){
        dbAdapter.open();
        List<NarrateModel> items = dbAdapter.getNarate(null);
        if(items.size() > 0) {
            NarrateModel model = items.get(0);
            model.setShowCreateInvoiceTutorial(show);
            dbAdapter.saveNarateModel(model, true);
        }
        dbAdapter.closedb();
    }

    /**
     * Same pattern as updatePayInvoiceTutorial, for the request-payout flag.
     */
    public void updateRequestPayoutTutorial(boolean show){
        dbAdapter.open();
        List<NarrateModel> items = dbAdapter.getNarate(null);
        if(items.size() > 0) {
            NarrateModel model = items.get(0);
            model.setShowRequestPayoutTutorial(show);
            dbAdapter.saveNarateModel(model, true);
        }
        dbAdapter.closedb();
    }

    /**
     * The parameter named user is the office being saved. It sends the address, company name,
     * license flag and coin cost with the signed-in user's credential.
     */
    public ActionResponseModel updateofficeprofile(UserOfficeModel user){
        String url = context.getString(R.string.api_url)+"api/user/office";
        try{
            JSONObject json = new JSONObject();
            json.put("address", user.getAddress());
            json.put("companyname", user.getCompanyname());
            json.put("isshowlicenses", user.isShowLicenses());
            json.put("coin_cost", user.getCoinCost());
            
            String response = httputils.HttpAction(url, json, "PUT", "Basic "+this.user.getAuthentication());
            JSONObject jsonObject = new JSONObject(response);
            if(jsonObject.getString("Status").equalsIgnoreCase("success")){
                // Reuses the stored office id so the save updates rather than inserts; the first
                // office gets id 1. The adapter is reopened because getUserOffice closed it.
                UserOfficeModel existing = getUserOffice();
                dbAdapter.open();
                if(existing != null){
                    user.setId(existing.getId());
                    dbAdapter.saveoffice(user, true);
                }else{
                    user.setId(1);
                    dbAdapter.saveoffice(user, false);
                }
                dbAdapter.closedb();
                return  new ActionResponseModel("", true);
            } else
                return  new ActionResponseModel(jsonObject.getString("Message"), false);
            
        }catch(Exception exception){
            exception.printStackTrace();
            dbAdapter.closedb();
            return null;
        }
    }
    
    /**
     * Saves bank details under the user's server id. The bank name and code go in a nested "bank"
     * object.
     */
    public ActionResponseModel updatebankdetails(BankAccountModel accountModel){
        String url = context.getString(R.string.api_url)+"api/user/"+user.getServerid()+"/bank-account";

        try{
            JSONObject json = new JSONObject();
            json.put("name", accountModel.getName());
            json.put("number", accountModel.getNumber());

            JSONObject jsonbank = new JSONObject();
            jsonbank.put("bankname", accountModel.getBank_name());
            jsonbank.put("bankcode", accountModel.getBank_code());

            json.put("bank", jsonbank);

            String response = httputils.HttpAction(url, json, "PUT", "Basic "+user.getAuthentication());
            JSONObject jsonObject = new JSONObject(response);

            if(jsonObject.getString("Status").equalsIgnoreCase("success")){
                dbAdapter.open();
                // Looks up the local row by the model's own id. If none matches, the model gets id
                // 1 and is inserted.
                List<BankAccountModel> bankAccountModels = dbAdapter.getbankaccounts("id="+accountModel.getId());
                if(bankAccountModels.size() != 0){
                    dbAdapter.savebankaccount(accountModel, true);
                }else{
                    accountModel.setId(1);
                    dbAdapter.savebankaccount(accountModel, false);
                }
                dbAdapter.closedb();
                return new ActionResponseModel("", true);
            }else
                return new ActionResponseModel(jsonObject.getString("Message"), false);

        }catch(Exception exception){
            exception.printStackTrace();
            dbAdapter.closedb();
            return null;
        }
    }
    
    /**
     * Fetches the bank account. A reply that is the literal text "null", or is empty, means there
     * is none, and the method returns null without touching the store.
     */
    public BankAccountModel getbankaccountonline(){
        String url = context.getString(R.string.api_url)+"api/user/"+user.getServerid()+"/bank-account";

        try{

            String response = httputils.HttpAction(url, null, "GET", "Basic "+user.getAuthentication());
            // The comparison calls equals on the reply, so a null reply throws and is caught,
            // which also returns null.
            if(!response.equals("null") && !response.isEmpty()) {
                JSONObject jsonObject = new JSONObject(response);

                BankAccountModel accountModel = new BankAccountModel(
                        jsonObject.getString("name"),
                        jsonObject.getString("number"),
                        jsonObject.getJSONObject("bank").getString("bankname"),
                        jsonObject.getJSONObject("bank").getString("bankcode"),
                        System.currentTimeMillis(),
                        System.currentTimeMillis(),
                        1
                );

                dbAdapter.open();
                // Looks up the row whose id matches the new model's id, the value passed as 1 in
                // the constructor.
                List<BankAccountModel> bankAccountModels = dbAdapter.getbankaccounts("id=" + accountModel.getId());
                if (bankAccountModels.size() != 0) {
                    BankAccountModel temp = bankAccountModels.get(0);
                    // Keeps the stored id and original dateadded, so a refresh does not reset when
                    // the account was first added.
                    accountModel.setId(temp.getId());
                    accountModel.setDateadded(temp.getDateadded());
                    dbAdapter.savebankaccount(accountModel, true);
                } else {
                    accountModel.setId(1);
                    dbAdapter.savebankaccount(accountModel, false);
                }
                dbAdapter.closedb();
                return accountModel;
            }else
                return null;

        }catch(Exception exception){
            exception.printStackTrace();
            dbAdapter.closedb();
            return null;
        }
    }
    
    
}
