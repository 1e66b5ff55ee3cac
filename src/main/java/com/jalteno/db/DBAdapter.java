/*
 * Maps the app's model objects to and from rows in a local SQLite database, mostly as pairs of
 * writer and reader methods for each table it touches. Each writer copies model fields into
 * ContentValues, turning booleans into 1 or 0. The isupdate flag alone then decides between
 * inserting a new row and updating the row picked by the model's id (by uid or guid for two
 * tables); nothing is looked up first. Each reader runs a query with a caller-supplied WHERE text,
 * walks the cursor, builds one model per row and closes the cursor before returning the list. All
 * methods share the two handles fetched from the helper, and resetalldata deletes every row from a
 * fixed list of tables.
 */
package com.jalteno.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalteno.models.AllocatedDocsModel;
import com.jalteno.models.AutoResponseModel;
import com.jalteno.models.BMIModel;
import com.jalteno.models.BankAccountModel;
import com.jalteno.models.BankModel;
import com.jalteno.models.CertificationFileModel;
import com.jalteno.models.CertificationModel;
import com.jalteno.models.ClinicInfoModel;
import com.jalteno.models.CoinRecordModel;
import com.jalteno.models.ConsultationModel;
import com.jalteno.models.ContentCacheModel;
import com.jalteno.models.FeedModel;
import com.jalteno.models.InfectionFileModel;
import com.jalteno.models.InfectionModel;
import com.jalteno.models.InvoiceItemModel;
import com.jalteno.models.InvoiceModel;
import com.jalteno.models.MedicalNote;
import com.jalteno.models.NarrateModel;
import com.jalteno.models.NotificationModel;
import com.jalteno.models.PayoutRequestModel;
import com.jalteno.models.PrescriptionModel;
import com.jalteno.models.QRModel;
import com.jalteno.models.ServerReceiptsModel;
import com.jalteno.models.SessionMessageModel;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.models.SubscriptionBenefitModel;
import com.jalteno.models.SubscriptionPlanModel;
import com.jalteno.models.SymptomModel;
import com.jalteno.models.TransactionModel;
import com.jalteno.models.TransferModel;
import com.jalteno.models.UserMetaDataModel;
import com.jalteno.models.UserModel;
import com.jalteno.models.UserOfficeModel;
import com.jalteno.models.VerifyPurchaseModel;
import com.jalteno.models.VersionModel;
import com.jalteno.models.VideoCallModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.NotImplementedError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the helper and the two handles, so every method works directly on the
 * database. No method opens a transaction, so each insert, update or delete commits on its own as
 * a separate statement.
 */
public class DBAdapter {
    /**
     * Handle used by every save, store, delete and raw-SQL method; it is set in the constructor
     * and replaced by open().
     */
    SQLiteDatabase writableSDB;
    /**
     * Handle used by every get method for its query; it is set in the constructor and replaced by
     * open().
     */
    SQLiteDatabase readableSDB;
    /**
     * Source of both handles, kept so that open() can ask it for them again.
     */
    dbhelper dbHelper;
    public Context context;

    /**
     * Both handles are fetched eagerly, so building an adapter opens the database on the calling
     * thread and any method can be used straight away without calling open() first.
     */
    public DBAdapter(Context context) {
        this.dbHelper = new dbhelper(context);
        writableSDB = dbHelper.getWritableDatabase();
        readableSDB = dbHelper.getReadableDatabase();
    }

    /**
     * Replaces both handles with ones freshly obtained from the same helper, using the same two
     * calls the constructor makes.
     */
    public void open() {
        writableSDB = dbHelper.getWritableDatabase();
        readableSDB = dbHelper.getReadableDatabase();
    }
    public void closedb() {
    }

    /**
     * Flattens a certification and its embedded user into one row. The user's names, picture,
     * email, thumbnail, username, server id and role go into user-prefixed columns, so
     * getcertifications can rebuild the user without another table. With isupdate true, the row
     * whose id equals getId() is overwritten, and nothing is inserted if no such row exists. With
     * false, a new row is added and the id column is left out of the values.
     */
    public void savecertification(CertificationModel certificationModel, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("dateadded", certificationModel.getDateadded());
        values.put("name", certificationModel.getName());
        values.put("localfile", certificationModel.getLocalfile());
        // The model's file and thumbnail fields are stored as serverfile and serverthumbnail, next
        // to the local path columns, so each row keeps both the local and the remote reference.
        values.put("serverfile", certificationModel.getFile());
        values.put("localthumbnail", certificationModel.getLocalthumbnail());
        values.put("serverthumbnail", certificationModel.getThumbnail());
        values.put("guid", certificationModel.getGuid());
        values.put("issuer", certificationModel.getIssuer());
        values.put("state", certificationModel.getState());
        values.put("progress", certificationModel.getProgress());
        values.put("mediatype", certificationModel.getMediatype());
        values.put("description", certificationModel.getDescription());

        // getUser() is called again for every user field; if it returns null, this first call
        // throws NullPointerException and nothing is written.
        values.put("userfirstname", certificationModel.getUser().getFirstname());
        values.put("userlastname", certificationModel.getUser().getLastname());
        values.put("userprofile", certificationModel.getUser().getProfilepix());
        values.put("useremail", certificationModel.getUser().getEmail());
        values.put("userthumbnail", certificationModel.getUser().getThumbnail());
        values.put("userusername", certificationModel.getUser().getUsername());
        values.put("userid",certificationModel.getUser().getServerid());
        values.put("userrole", certificationModel.getUser().getRolename());

        // Booleans are stored as 1 or 0. getcertifications reads them back with getInt and hands
        // the ints to the model constructor, so a filter such as "ismine=1" selects this user's
        // own certifications.
        values.put("islocal", certificationModel.islocal() ? 1 : 0);
        values.put("isuploaded", certificationModel.isuploaded() ? 1 : 0);
        values.put("ismine", certificationModel.ismine() ? 1 : 0);
        values.put("dateissued", certificationModel.getDateissued());
        values.put("expirydate", certificationModel.getExpirydate());
        values.put("serverid", certificationModel.getServerid());

        // The update's WHERE text is built by concatenation; an id of 7 gives "id=7". The results
        // of update and insert are discarded, so a write that matches no row, or an insert that
        // SQLite rejects, is not reported to the caller.
        if (isupdate)
            writableSDB.update("certification_table", values, "id=" + certificationModel.getId(), null);
        else
            writableSDB.insert("certification_table", null, values);
    }
    /**
     * Stores one plan row with all its benefits folded into a single JSON array text column. Each
     * benefit is first turned into text by toJSONString and then parsed into a JSONObject, so a
     * benefit whose text is not valid JSON makes this method throw JSONException before anything
     * is written.
     */
    public void saveSubscription(SubscriptionPlanModel subscriptionModel, boolean isupdate)throws JSONException{
        ContentValues values = new ContentValues();
        values.put("logo", subscriptionModel.getLogo());
        values.put("name", subscriptionModel.getName());
        values.put("server_id", subscriptionModel.getServerId());
        values.put("store_code", subscriptionModel.getStoreCode());
        values.put("store_type", subscriptionModel.getStoreType());
        // Like the other boolean flags in this method, the video call permission becomes 1 or 0;
        // getSubscriptions passes the int back to the model.
        values.put("allow_video_call", subscriptionModel.isAllowVideoCall()?1:0);
        values.put("coin_package", subscriptionModel.getCoinPackage());
        values.put("consult_discount", subscriptionModel.getConsultDiscount());
        values.put("consultation_duration", subscriptionModel.getConsultationDuration());
        values.put("cost", subscriptionModel.getCost());
        values.put("currency_code", subscriptionModel.getCurrencyCode());
        values.put("lab_test_discount", subscriptionModel.getLabTestDiscount());
        values.put("value", subscriptionModel.getValue());
        values.put("subscription_type", subscriptionModel.getSubscriptionType());
        values.put("date_added", subscriptionModel.getDateAdded());
        values.put("date_updated", subscriptionModel.getDateUpdated());
        values.put("date_subscribed", subscriptionModel.getDateSubscribed());
        values.put("date_cancelled", subscriptionModel.getDateCancelled());
        values.put("info_text", subscriptionModel.getInfoText());
        values.put("expiry_date", subscriptionModel.getExpiryDate());
        values.put("duration", subscriptionModel.getDuration());

        values.put("is_active", subscriptionModel.isActive()?1:0);
        values.put("is_renewable", subscriptionModel.isRenewable()?1:0);
        values.put("is_subscribed", subscriptionModel.isSubscribed()?1:0);
        values.put("is_cancelled", subscriptionModel.isCancelled()?1:0);
        values.put("has_info_text", subscriptionModel.isHasInfoText()?1:0);

        // The list must be non-null for the loop below. An empty list is stored as the text "[]",
        // which getSubscriptions reads back as an empty benefit list.
        List<SubscriptionBenefitModel> benefitModels = subscriptionModel.getSubscriptionBenefitModels();
        JSONArray jsonArray1 = new JSONArray();
        for (SubscriptionBenefitModel benefitModel : benefitModels) {
            jsonArray1.put(new JSONObject(benefitModel.toJSONString()));
        }
        // getSubscriptions parses this column with new JSONArray, so the column must always hold
        // JSON array text. Changing this format means changing that reader too.
        values.put("benefits",jsonArray1.toString());
        if (isupdate)
            writableSDB.update("subscription_plan", values, "id=" + subscriptionModel.getId(), null);
        else
            writableSDB.insert("subscription_plan",null,values);

    }

    /**
     * Unlike most writers here, this one puts the model's id into the values in both branches. An
     * insert therefore writes that id explicitly, and an update rewrites the id column with the
     * same value it selects on.
     */
    public void saveAutoResponse(AutoResponseModel autoResponseModel,boolean isupdate){
        ContentValues values = new ContentValues();
        values.put("id",autoResponseModel.getId());
        values.put("date_added",autoResponseModel.getDateadded());
        values.put("date_updated",autoResponseModel.getDateupdated());
        values.put("guid",autoResponseModel.getGuid());
        values.put("isenabled",autoResponseModel.isEnabled()? 1:0);
        values.put("issynced",autoResponseModel.isSync()?1:0);
        values.put("serverid",autoResponseModel.getServerId());
        values.put("message",autoResponseModel.getMessage());

        if(isupdate){
            writableSDB.update("auto_response",values,"id="+autoResponseModel.getId(),null);
        }else{
            writableSDB.insert("auto_response",null,values);
        }
    }

    /**
     * Keeps the value of getAndroidnotificationid in a notificationid column, separate from the
     * row's own id, so getnotifications can return both. The deleted and read flags become 1 or 0.
     */
    public void savenotification(NotificationModel notificationModel, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("caption", notificationModel.getCaption());
        values.put("content", notificationModel.getContent());
        values.put("data", notificationModel.getData());
        values.put("dateadded", notificationModel.getDateadded());
        values.put("dateread", notificationModel.getDateread());
        values.put("type", notificationModel.getType());
        values.put("notificationid",notificationModel.getAndroidnotificationid());

        values.put("isdeleted", notificationModel.isdeleted() ? 1 : 0);
        values.put("read", notificationModel.isread() ? 1 : 0);

        if (isupdate)
            writableSDB.update("notificationtable", values, "id=" + notificationModel.getId(), null);
        else
            writableSDB.insert("notificationtable", null, values);

    }

    /**
     * The expiry date goes into a column spelled expiredate and the logged-in flag into login as 1
     * or 0; getqrs reads back the same column names.
     */
    public void saveqrbrowser(QRModel qrModel, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("dateadded", qrModel.getDateadded());
        values.put("code", qrModel.getCode());
        values.put("devicedetails", qrModel.getDevicedetails());
        values.put("expiredate", qrModel.getExpirydate());
        values.put("login", qrModel.isLoggedin() ? 1 : 0);
        values.put("lastseen",qrModel.getLastseen());

        if (isupdate)
            writableSDB.update("qrbrowser", values, "id=" + qrModel.getId(), null);
        else
            writableSDB.insert("qrbrowser", null, values);

    }
    /**
     * Keeps a single settings row. The values always carry id 1 and the update targets "id= 1", so
     * the model's own id plays no part. Because the insert branch also writes id 1, callers must
     * pass isupdate true once that row exists, which getNarate with a null filter can show.
     */
    public void saveNarateModel(NarrateModel narrateModel,boolean isupdate){
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("show_create_invoice_tutorial", narrateModel.isShowCreateInvoiceTutorial() ? 1 : 0);
        values.put("show_invoice_pay_tutorial", narrateModel.isShowInvoicePayTutorial() ? 1 : 0);
        values.put("show_request_payout_tutorial", narrateModel.isShowRequestPayoutTutorial() ? 1 : 0);
        if (isupdate)
            writableSDB.update("narrate", values, "id= "+1, null);
        else
            writableSDB.insert("narrate", null, values);
    }
    /**
     * Writes only the sync flag, date and BMI value. The WHERE text contains a space, e.g. "id=
     * 3", which SQLite treats the same as "id=3".
     */
    public void saveBMIModel(BMIModel bmiModel,boolean isupdate){
        ContentValues values = new ContentValues();
        values.put("is_synced",bmiModel.isSynced()? 1:0);
        values.put("date_added",bmiModel.getDateAdded());
        values.put("bmi_value",bmiModel.getBmiValue());

        if(isupdate){
            writableSDB.update("bmi",values,"id= "+bmiModel.getId(),null);
        }else {
            writableSDB.insert("bmi",null,values);
        }
    }
    /**
     * Keeps both the display text and the numeric form of the latest and of the minimum supported
     * version, each in its own column. Updates match the local id.
     */
    public void saveVersion(VersionModel versionModel, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("latest_version", versionModel.getLatestversion());
        values.put("latest_version_number", versionModel.getLatestversionnumber());
        values.put("serverid", versionModel.getServerid());
        values.put("minimum_supported_version", versionModel.getMinimumsupportedversion());
        values.put("minimum_supported_version_number", versionModel.getMinimumsupportedversionnumber());

        if (isupdate)
            writableSDB.update("version_table", values, "id=" + versionModel.getId(), null);
        else
            writableSDB.insert("version_table", null, values);
    }

    /**
     * Content cache rows are identified by uid rather than by the integer id. The update passes
     * the uid as a bound argument, so the key text needs no quoting and may contain any
     * characters.
     */
    public void saveContentCache(ContentCacheModel contentCacheModel, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("uid", contentCacheModel.getUid());
        values.put("key", contentCacheModel.getKey());
        values.put("value", contentCacheModel.getValue());
        values.put("date_added", contentCacheModel.getDateAdded());
        values.put("date_updated", contentCacheModel.getDateUpdated());

        if (isupdate)
            writableSDB.update("content_cache", values, "uid=?", new String[]{String.valueOf(contentCacheModel.getUid())});
        else
            writableSDB.insert("content_cache", null, values);
    }
    /**
     * On insert, the model's id is added to the values, so the new row keeps the id the model
     * already carries. On update, the id only selects the row. The date added is stored in a
     * column named datetime, which getbankaccounts reads back.
     */
    public void savebankaccount(BankAccountModel bankAccountModel, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("datetime", bankAccountModel.getDateadded());
        values.put("dateupdated", bankAccountModel.getDateupdated());

        values.put("bank_code", bankAccountModel.getBank_code());
        values.put("bank_name", bankAccountModel.getBank_name());
        values.put("name", bankAccountModel.getName());
        values.put("number", bankAccountModel.getNumber());

        if (isupdate)
            writableSDB.update("accounttable", values, "id=" + bankAccountModel.getId(), null);
        else {
            values.put("id", bankAccountModel.getId());
            writableSDB.insert("accounttable", null, values);
        }
    }

    /**
     * Copies the author's details into author-prefixed columns so getfeeds can rebuild the author
     * without a join. As in savecertification, getUser() must be non-null. Flags are stored as 1
     * or 0; updates match the local id.
     */
    public void savefeed(FeedModel feedModel, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("dateadded", feedModel.getDateadded());
        values.put("dateupdated", feedModel.getDateupdated());
        values.put("caption",feedModel.getCaption());
        values.put("media",feedModel.getMedia());
        values.put("uid",feedModel.getUid());
        values.put("mediatype",feedModel.getMediatype());
        values.put("content",feedModel.getContent());

        values.put("authorfirstname", feedModel.getUser().getFirstname());
        values.put("authorlastname", feedModel.getUser().getLastname());
        values.put("authorprofile", feedModel.getUser().getProfilepix());
        values.put("authoremail", feedModel.getUser().getEmail());
        values.put("authorthumbnail", feedModel.getUser().getThumbnail());
        values.put("authorusername", feedModel.getUser().getUsername());
        values.put("authorid",feedModel.getUser().getServerid());
        values.put("authorrole", feedModel.getUser().getRolename());

        values.put("islocal", feedModel.islocal() ? 1 : 0);
        values.put("isuploaded", feedModel.isuploaded() ? 1 : 0);
        values.put("ismine", feedModel.ismine() ? 1 : 0);
        values.put("isliked", feedModel.isliked() ? 1 : 0);

        if (isupdate)
            writableSDB.update("feed_table", values, "id=" + feedModel.getId(), null);
        else
            writableSDB.insert("feed_table", null, values);
    }

    /**
     * The date the transfer was attended to is stored in the dateupdated column. The agreed,
     * attended-to and confirmed flags become 1 or 0, with agreed under the column spelling
     * isagreeed, which gettransers uses too.
     */
    public void savetransfer(TransferModel transferModel, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("dateadded",transferModel.getDateadded());
        values.put("dateupdated",transferModel.getDateattendedto());
        values.put("amount", transferModel.getAmount());
        values.put("currency", transferModel.getCurrency());
        values.put("type", transferModel.getType());

        values.put("isagreeed", transferModel.isagreed() ? 1 : 0);
        values.put("isattendedto", transferModel.isattendedto() ? 1 : 0);
        values.put("isconfirmed", transferModel.isconfirmed() ? 1 : 0);

        values.put("notes",transferModel.getNotes());
        values.put("transid",transferModel.getTid());
        values.put("invoiceid",transferModel.getInvoiceid());
        values.put("serverid",transferModel.getServerid());

        if (isupdate)
            writableSDB.update("transfertable", values, "id=" + transferModel.getId(), null);
        else
            writableSDB.insert("transfertable", null, values);
    }

    /**
     * Stores a medical note with its conversation id and with the author's id and names flattened
     * into columns, so getmednotes needs no other table. Updates match the local id.
     */
    public void savemedinotes(MedicalNote medicalNote, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("dateadded",medicalNote.getDateadded());
        values.put("dateupdated",medicalNote.getDateupdated());
        values.put("guid", medicalNote.getGuid());
        values.put("notes", medicalNote.getNotes());
        values.put("serverid", medicalNote.getServerid());
        values.put("username",medicalNote.getUsername());

        values.put("convid",medicalNote.getConversation_id());
        values.put("caption",medicalNote.getCaption());
        values.put("authorid", medicalNote.getAuthorid());
        values.put("authorfirstname", medicalNote.getAuthor_firstname());
        values.put("authorlastname", medicalNote.getAuthor_lastname());
        values.put("authorusername", medicalNote.getAuthor_username());


        if (isupdate)
            writableSDB.update("med_note_Table", values, "id=" + medicalNote.getId(), null);
        else
            writableSDB.insert("med_note_Table", null, values);
    }

    /**
     * Records the details of a store purchase: bundle, product and order ids, package name, token,
     * developer payload, purchase time and coin count. Updates match the local id.
     */
    public void saveVerify(VerifyPurchaseModel verifyPurchaseModel, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("bundleid", verifyPurchaseModel.getBundleid());
        values.put("coincount", verifyPurchaseModel.getCoincount());
        values.put("purchasetime",verifyPurchaseModel.getPurchasetime());
        values.put("devpayload", verifyPurchaseModel.getDevpayload());
        values.put("orderid", verifyPurchaseModel.getOrderid());
        values.put("packagename", verifyPurchaseModel.getPackagename());
        values.put("productid", verifyPurchaseModel.getProductid());
        values.put("token", verifyPurchaseModel.getToken());

        if (isupdate)
            writableSDB.update("verify", values, "id=" + verifyPurchaseModel.getId(), null);
        else
            writableSDB.insert("verify", null, values);
    }

    /**
     * Stores a bank's code, name and dates; getbanks reads them back ordered by id.
     */
    public void savebank(BankModel bankModel, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("code", bankModel.getCode());
        values.put("dateadded", bankModel.getDateadded());
        values.put("dateupdated", bankModel.getDateupdated());
        values.put("name", bankModel.getName());

        if (isupdate)
            writableSDB.update("banktable", values, "id=" + bankModel.getId(), null);
        else
            writableSDB.insert("banktable", null, values);
    }
    /**
     * Queue rows are matched by guid on update, passed as a bound argument, so this writer never
     * uses the model's integer id. The sent flag becomes 1 or 0, and the message id goes into
     * messageid.
     */
    public void saveServerReciept(ServerReceiptsModel serverReciept, boolean isUpdate) {
        ContentValues cv= new ContentValues();
        cv.put("data",serverReciept.getData());
        cv.put("guid",serverReciept.getGuid());
        cv.put("date_added",serverReciept.getDate_added());
        cv.put("date_sent",serverReciept.getDate_sent());
        cv.put("type",serverReciept.getType());
        cv.put("messageid",serverReciept.getMessage_id());
        cv.put("sent",serverReciept.isSent()?1:0);

        if (isUpdate){
            writableSDB.update("server_receipt_queue", cv,"guid=?", new String[]{String.valueOf(serverReciept.getGuid())});
        }else {
            writableSDB.insert("server_receipt_queue", null, cv);
        }
    }

    /**
     * Each row records a credit and a debit amount together with the consultation id it belongs
     * to. The pending flag becomes 1 or 0; updates match the local id.
     */
    public void saveCoinRecord(CoinRecordModel coinRecord, boolean isUpddate) {
        ContentValues cv=new ContentValues();
        cv.put("consultid",coinRecord.getConsultId());
        cv.put("credit",coinRecord.getCredit());
        cv.put("debit",coinRecord.getDebit());
        cv.put("notes",coinRecord.getNotes());
        cv.put("serverid",coinRecord.getServerid());
        cv.put("dateadded",coinRecord.getDateadded());
        cv.put("pending",coinRecord.isPending()?1:0);
        if (isUpddate){
            writableSDB.update("coin_records",cv,"id="+coinRecord.getId(),null);
        }else{
            writableSDB.insert("coin_records",null,cv);
        }
    }

    /**
     * Stores a payout request with its currency fields, dates, three 1/0 state flags and the tid
     * and server id; updates match the local id.
     */
    public void savePayoutRequest(PayoutRequestModel payoutRequest, boolean isUpdate) {
        ContentValues cv=new ContentValues();
        cv.put("amount",payoutRequest.getAmount());
        cv.put("currency",payoutRequest.getCurrency());
        cv.put("currency_code",payoutRequest.getCurrencyCode());
        cv.put("currency_id",payoutRequest.getCurrencyId());
        cv.put("dateadded",payoutRequest.getDateadded());
        cv.put("dateagreed",payoutRequest.getDateagreed());
        cv.put("dateattendedto",payoutRequest.getDateattendedto());
        cv.put("isagreed",payoutRequest.isIsagreed()?1:0);
        cv.put("isattendedto",payoutRequest.isIsattendedto()?1:0);
        cv.put("isconfirmed",payoutRequest.isIsconfirmed()?1:0);
        cv.put("notes",payoutRequest.getNotes());
        cv.put("serverid",payoutRequest.getServerid());
        cv.put("tid",payoutRequest.getTid());
        if(isUpdate){
            writableSDB.update("payout_request",cv,"id="+payoutRequest.getId(), null);
        }else {
            writableSDB.insert("payout_request",null,cv);
        }
    }

    /**
     * Stores an office with its coin cost and license-visibility flag. The location is split into
     * lat and lng columns.
     */
    public void saveoffice(UserOfficeModel officeModel, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("address", officeModel.getAddress());
        values.put("name",officeModel.getCompanyname());
        values.put("username",officeModel.getUsername());
        values.put("coin_cost",officeModel.getCoinCost());
        values.put("is_show_licenses",officeModel.isShowLicenses()?1:0);

        values.put("logo",officeModel.getCompanyprofilepix());
        // Without a location, 0 is stored for both coordinates, so a missing location and one at
        // exactly 0,0 leave the same values in the table.
        values.put("lat", officeModel.getLocation() != null ? officeModel.getLocation().getLatitude() : 0d);
        values.put("lng",officeModel.getLocation() != null ? officeModel.getLocation().getLongitude() : 0d);
        if (isupdate)
            writableSDB.update("office_table", values, "id="+officeModel.getId(),null);
        else
            writableSDB.insert("office_table",null,values);

    }
    /**
     * Writes the invoice header only. Line items are saved separately by saveinvoiceitem, which
     * stores an invoiceid on each item. The server id comes from getInvid(), and the update
     * selects on the public id field rather than a getter.
     */
    public void saveinvoice(InvoiceModel invoice, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("serverid",invoice.getInvid());
        values.put("currency",invoice.getCurrency());
        values.put("paydate",invoice.getPaydate());
        values.put("invoicedate",invoice.getInvoicedate());
        values.put("typename",invoice.getInvoicetype());
        values.put("typeid",invoice.getInvoicetype_id());
        values.put("typevalue",invoice.getInvoicetype_Value());
        // The paid, hidden, local, template and successful flags become 1 or 0; getinvoices passes
        // them back as ints.
        values.put("ispaid",invoice.getispaid()?1:0);
        values.put("ownerusername",invoice.getOwnerusername());
        values.put("recieverusername",invoice.getRecieveusername());
        values.put("total",invoice.getTotal());
        values.put("fromaddress",invoice.getFromaddress());
        values.put("destinationaddress",invoice.getDestinationaddress());
        values.put("logo",invoice.getLogo());
        values.put("terms",invoice.getTerms());
        values.put("state",invoice.getState());
        values.put("is_hidden",invoice.isHidden()?1:0);
        values.put("islocal",invoice.getislocal()?1:0);
        values.put("is_template",invoice.isTemplate()?1:0);
        values.put("successful",invoice.getissuccessful()?1:0);
        values.put("state",invoice.getState());
        values.put("progress",invoice.getProgress());
        values.put("convid",invoice.getConversationid());
        values.put("guid",invoice.getGuid());
        values.put("servicefee",invoice.getServicefee());

        if (isupdate)
            writableSDB.update("invoice", values, "id="+invoice.id,null);
        else
            writableSDB.insert("invoice",null,values);
    }

    /**
     * Stores one invoice line: cost, currency, description, owning invoiceid, name, price,
     * quantity, server id and guid. The update's WHERE text is "id =" followed by the item's id.
     */
    public void saveinvoiceitem(InvoiceItemModel invoiceitem, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("cost",invoiceitem.getCost());
        values.put("currency",invoiceitem.getCurrency());
        values.put("description",invoiceitem.getItemdescription());
        values.put("invoiceid",invoiceitem.getInvoiceid());
        values.put("name",invoiceitem.getItemname());
        values.put("price",invoiceitem.getPrice());
        values.put("qty",invoiceitem.getQty());
        values.put("serverid",invoiceitem.getServerid());
        values.put("guid",invoiceitem.getGuid());

        if (isupdate) {
            writableSDB.update("itemtable", values, "id =" +invoiceitem.getId(), null);
        }else {
            writableSDB.insert("itemtable", null, values);
        }
    }

    /**
     * The cost goes into coincost and the response date into daterespondedto. The payment type's
     * name and value are stored as pay_type_n and pay_type_val, and the four state flags become 1
     * or 0.
     */
    public void saveConsultation(ConsultationModel consultationModel, boolean isUpdate) {
        ContentValues cv = new ContentValues();
        cv.put("coincost",consultationModel.getCost());
        cv.put("dateadded",consultationModel.getDateadded());
        cv.put("datecancelled",consultationModel.getDatecancelled());
        cv.put("daterespondedto",consultationModel.getDateresponded());
        cv.put("end_time",consultationModel.getEnd_time());
        cv.put("start_time",consultationModel.getStart_time());
        cv.put("fromid",consultationModel.getFromid());
        cv.put("toid",consultationModel.getToid());
        cv.put("guid",consultationModel.getGuid());
        cv.put("serverid",consultationModel.getServerId());
        cv.put("isaccepted",consultationModel.isIsaccepted()? 1:0);
        cv.put("iscancelled",consultationModel.isIscancelled()?1:0);
        cv.put("isdone",consultationModel.isIsdone()?1:0);
        cv.put("isrespondedto",consultationModel.isIsrespondedto()?1:0);
        cv.put("seconds",consultationModel.getSeconds());
        cv.put("pay_type_n",consultationModel.getPayTypeName());
        cv.put("pay_type_val",consultationModel.getPayTypeValue());
        cv.put("invid",consultationModel.getInvid());

        if(isUpdate){
            writableSDB.update("consult_table",cv,"id ="+consultationModel.getId(),null);
        }else {
            writableSDB.insert("consult_table",null,cv);
        }
    }
    /**
     * filter is a raw SQL WHERE text without bound arguments, e.g. "ismine=1"; null selects every
     * row. Rows come back oldest first by dateadded. Each user is rebuilt from the stored user
     * columns. Positions this table does not store are filled with empty strings, zeros and
     * System.currentTimeMillis(), so those user fields reflect the time of the read.
     */
    public List<CertificationModel> getcertifications(String filter) {
        List<CertificationModel> results = new ArrayList<CertificationModel>();
        Cursor c = readableSDB.query("certification_table",
                new String[]{"id", "guid","description","name", "localfile", "mediatype",
                        "userfirstname","userlastname","userrole","userid","userprofile",
                        "userusername", "useremail","userthumbnail","dateadded","localthumbnail",
                        "dateadded", "dateissued","islocal" ,"isuploaded",
                        "ismine", "serverid","serverfile", "serverthumbnail", "expirydate","state","issuer","progress"},
                filter, null, null, null, "dateadded ASC");
        // moveToNext returns false at once on an empty result, so no matching rows gives an empty
        // list, never null; the same holds for every reader below.
        while (c.moveToNext()) {

            CertificationModel certificationModel = new CertificationModel(

                    c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("guid")),
                    c.getLong(c.getColumnIndex("serverid")),
                    c.getInt(c.getColumnIndex("islocal")),
                    c.getInt(c.getColumnIndex("ismine")),
                    c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("description")),
                    c.getString(c.getColumnIndex("issuer")),
                    c.getInt(c.getColumnIndex("userid")),
                    c.getString(c.getColumnIndex("dateissued")),
                    c.getString(c.getColumnIndex("expirydate")),
                    c.getLong(c.getColumnIndex("dateadded")),
                    c.getString(c.getColumnIndex("serverfile")),
                    c.getString(c.getColumnIndex("serverthumbnail")),
                    c.getString(c.getColumnIndex("mediatype")),
                    new UserModel(
                            c.getString(c.getColumnIndex("userfirstname")),
                            c.getString(c.getColumnIndex("userlastname")),
                            c.getString(c.getColumnIndex("userrole")),
                            "",
                            c.getInt(c.getColumnIndex("userid")),
                            c.getString(c.getColumnIndex("userprofile")),
                            c.getString(c.getColumnIndex("userusername")),
                            c.getString(c.getColumnIndex("useremail")),
                            0,
                            System.currentTimeMillis(),
                            c.getInt(c.getColumnIndex("userid")),
                            "",
                            0,
                            c.getString(c.getColumnIndex("userthumbnail"))),
                    null,
                    c.getInt(c.getColumnIndex("isuploaded")),
                    c.getString(c.getColumnIndex("localfile")),
                    c.getString(c.getColumnIndex("localthumbnail")),
                    c.getInt(c.getColumnIndex("state")),
                    c.getInt(c.getColumnIndex("progress")));
            results.add(certificationModel);
        }
        c.close();
        return results;
    }
    /**
     * Rows are ordered by local id ascending. Besides the columns savefeed writes, this reads
     * thumbnail, likes and replies, and it rebuilds the author the same way getcertifications
     * rebuilds its user.
     */
    public List<FeedModel> getfeeds(String filter) {
        List<FeedModel> results = new ArrayList<FeedModel>();
        Cursor c = readableSDB.query("feed_table",
                new String[]{"id", "uid","content","caption", "media", "mediatype",
                        "authorfirstname","authorlastname","authorrole","authorid","authorprofile",
                        "authorusername", "authoremail","authorthumbnail","dateadded","dateupdated",
                        "thumbnail", "likes","replies","islocal" ,"isuploaded",
                        "ismine", "isliked"},
                filter, null, null, null, "id ASC");
        while (c.moveToNext()) {

            FeedModel feedModel = new FeedModel(
                    c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("uid")),
                    c.getString(c.getColumnIndex("content")),
                    c.getString(c.getColumnIndex("caption")),
                    c.getString(c.getColumnIndex("media")),
                    c.getString(c.getColumnIndex("mediatype")),
                    new UserModel(
                            c.getString(c.getColumnIndex("authorfirstname")),
                            c.getString(c.getColumnIndex("authorlastname")),
                            c.getString(c.getColumnIndex("authorrole")),
                            "",
                            c.getInt(c.getColumnIndex("authorid")),
                            c.getString(c.getColumnIndex("authorprofile")),
                            c.getString(c.getColumnIndex("authorusername")),
                            c.getString(c.getColumnIndex("authoremail")),
                            0,
                            System.currentTimeMillis(),
                            c.getInt(c.getColumnIndex("authorid")),
                            "",
                            0,
                            c.getString(c.getColumnIndex("authorthumbnail"))),
                    c.getLong(c.getColumnIndex("dateadded")),
                    c.getLong(c.getColumnIndex("dateupdated")),
                    c.getString(c.getColumnIndex("thumbnail")),
                    c.getInt(c.getColumnIndex("likes")),
                    c.getInt(c.getColumnIndex("replies")),
                    c.getInt(c.getColumnIndex("islocal")),
                    c.getInt(c.getColumnIndex("isuploaded")),
                    c.getInt(c.getColumnIndex("ismine")),
                    c.getInt(c.getColumnIndex("isliked")));
            results.add(feedModel);
        }
        c.close();
        return results;
    }




    /**
     * Banks come back in id order; the constructor takes the name before the code.
     */
    public List<BankModel> getbanks(String filter) {
        List<BankModel> results = new ArrayList<BankModel>();
        Cursor c = readableSDB.query("banktable",
                new String[]{"code", "name", "dateadded", "id","dateupdated"},
                filter, null, null, null, "id ASC");
        while (c.moveToNext()) {

            BankModel bankModel = new BankModel(c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("code")),
                    c.getInt(c.getColumnIndex("id")),
                    c.getLong(c.getColumnIndex("dateadded")),
                    c.getLong(c.getColumnIndex("dateupdated"))
            );
            results.add(bankModel);
        }
        c.close();
        return results;
    }

    /**
     * No ORDER BY is given, so rows come back in whatever order SQLite returns them.
     */
    public List<VerifyPurchaseModel> getVerify(String filter) {
        List<VerifyPurchaseModel> results = new ArrayList<VerifyPurchaseModel>();
        Cursor c = readableSDB.query("verify",
                new String[]{"bundleid", "coincount", "devpayload", "id", "orderid","packagename","productid","purchasetime","token"},
                filter, null, null, null, null);
        while (c.moveToNext()) {

            VerifyPurchaseModel verifyPurch = new VerifyPurchaseModel(
                    c.getInt(c.getColumnIndex("id")),
                    c.getInt(c.getColumnIndex("bundleid")),
                    c.getString(c.getColumnIndex("productid")),
                    c.getString(c.getColumnIndex("token")),
                    c.getString(c.getColumnIndex("devpayload")),
                    c.getString(c.getColumnIndex("orderid")),
                    c.getString(c.getColumnIndex("packagename")),
                    c.getLong(c.getColumnIndex("purchasetime")),
                    c.getInt(c.getColumnIndex("coincount"))
            );
            results.add(verifyPurch);
        }
        c.close();
        return results;
    }

    /**
     * Version rows come back by id ascending; the numeric columns are read with getInt.
     */
    public List<VersionModel> getversions(String filter) {
        List<VersionModel> results = new ArrayList<VersionModel>();
        Cursor c = readableSDB.query("version_table",
                new String[]{"minimum_supported_version_number","minimum_supported_version","latest_version","latest_version_number","serverid","id"}
                ,filter,null,null,null,"id ASC");
        while (c.moveToNext()) {

            VersionModel versionModel = new VersionModel(
                    c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("latest_version")),
                    c.getInt(c.getColumnIndex("latest_version_number")),
                    c.getString(c.getColumnIndex("minimum_supported_version")),
                    c.getInt(c.getColumnIndex("minimum_supported_version_number")),
                    c.getInt(c.getColumnIndex("serverid"))

            );
            results.add(versionModel);
        }
        c.close();
        return results;
    }

    /**
     * Newest first by date_added. Because sent is stored as 1 or 0, a filter such as "sent=0"
     * picks the receipts still waiting to be sent.
     */
    public List<ServerReceiptsModel> getServerReciepts(String filter) {
        List<ServerReceiptsModel> results = new ArrayList<ServerReceiptsModel>();
        Cursor c = readableSDB.query("server_receipt_queue",
                new String[]{"data", "date_added", "date_sent", "messageid", "guid", "id","sent","type"},
                filter, null, null, null, "date_added DESC");
        while (c.moveToNext()) {

            ServerReceiptsModel serverReceipt = new ServerReceiptsModel(
                    c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("type")),
                    c.getString(c.getColumnIndex("data")),
                    c.getInt(c.getColumnIndex("sent")),
                    c.getLong(c.getColumnIndex("date_added")),
                    c.getLong(c.getColumnIndex("date_sent")),
                    c.getString(c.getColumnIndex("guid")),
                    c.getLong(c.getColumnIndex("messageid"))
            );
            results.add(serverReceipt);
        }
        c.close();
        return results;
    }
    /**
     * QR sessions come back newest first by dateadded, with login read back as the stored 1 or 0.
     */
    public List<QRModel> getqrs(String filter) {
        List<QRModel> results = new ArrayList<QRModel>();
        Cursor c = readableSDB.query("qrbrowser",
                new String[]{"code", "dateadded", "expiredate", "login", "lastseen","id","devicedetails"},
                filter, null, null, null, "dateadded DESC");
        while (c.moveToNext()) {

            QRModel qrModel = new QRModel(
                    c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("code")),
                    c.getString(c.getColumnIndex("devicedetails")),
                    c.getLong(c.getColumnIndex("expiredate")),
                    c.getLong(c.getColumnIndex("dateadded")),
                    c.getInt(c.getColumnIndex("login")),
                    c.getLong(c.getColumnIndex("lastseen"))
            );
            results.add(qrModel);
        }
        c.close();
        return results;
    }
    /**
     * Notes come back newest first. dateupdated and convid are read as longs and the author fields
     * as stored by savemedinotes.
     */
    public List<MedicalNote> getmednotes(String filter) {
        List<MedicalNote> results = new ArrayList<MedicalNote>();
        Cursor c = readableSDB.query("med_note_Table",
                new String[]{"notes","serverid","username","id","guid","dateadded","dateupdated","convid",
                        "caption","authorlastname","authorfirstname","authorid","authorusername"},
                filter, null, null, null, "dateadded DESC");
        while (c.moveToNext()) {

            MedicalNote note = new MedicalNote(
                    c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("guid")),
                    c.getString(c.getColumnIndex("notes")),
                    c.getLong(c.getColumnIndex("dateadded")),
                    c.getLong(c.getColumnIndex("serverid")),
                    c.getString(c.getColumnIndex("username")),
                    c.getLong(c.getColumnIndex("dateupdated")),
                    c.getLong(c.getColumnIndex("convid")),
                    c.getString(c.getColumnIndex("caption")),
                    c.getInt(c.getColumnIndex("authorid")),
                    c.getString(c.getColumnIndex("authorfirstname")),
                    c.getString(c.getColumnIndex("authorlastname")),
                    c.getString(c.getColumnIndex("authorusername"))
            );
            results.add(note);
        }
        c.close();
        return results;
    }

    /**
     * Transfers come back newest first. The amount is read as a double and the invoice and server
     * ids as ints.
     */
    public List<TransferModel> gettransers(String filter) {
        List<TransferModel> results = new ArrayList<TransferModel>();
        Cursor c = readableSDB.query("transfertable",
                new String[]{"currency","dateadded","dateupdated",
                        "transid","isattendedto","isconfirmed",
                        "isagreeed","id","notes",
                        "amount","invoiceid","serverid","type"},
                filter, null, null, null, "dateadded DESC");
        while (c.moveToNext()) {

            TransferModel transferModel = new TransferModel(
                    c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("currency")),
                    c.getString(c.getColumnIndex("transid")),
                    c.getLong(c.getColumnIndex("dateadded")),
                    c.getLong(c.getColumnIndex("dateupdated")),
                    c.getInt(c.getColumnIndex("isattendedto")),
                    c.getInt(c.getColumnIndex("isconfirmed")),
                    c.getInt(c.getColumnIndex("isagreeed")),
                    c.getString(c.getColumnIndex("notes")),
                    c.getDouble(c.getColumnIndex("amount")),
                    c.getInt(c.getColumnIndex("invoiceid")),
                    c.getInt(c.getColumnIndex("serverid")),
                    c.getString(c.getColumnIndex("type"))
            );
            results.add(transferModel);
        }
        c.close();
        return results;
    }

    /**
     * Newest first. read and isdeleted come back as the 1/0 ints savenotification stored, so
     * "read=0 AND isdeleted=0" selects unread, undeleted rows.
     */
    public List<NotificationModel> getnotifications(String filter) {
        List<NotificationModel> results = new ArrayList<NotificationModel>();
        Cursor c = readableSDB.query("notificationtable",
                new String[]{
                        "read","isdeleted","dateread","dateadded",
                        "id","caption","content","data","type","notificationid"
                },
                filter, null, null, null, "dateadded DESC");
        while (c.moveToNext()) {

            NotificationModel notificationModel = new NotificationModel(
                    c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("data")),
                    c.getString(c.getColumnIndex("content")),
                    c.getInt(c.getColumnIndex("isdeleted")),
                    c.getInt(c.getColumnIndex("read")),
                    c.getString(c.getColumnIndex("caption")),
                    c.getLong(c.getColumnIndex("dateread")),
                    c.getLong(c.getColumnIndex("dateadded")),
                    c.getString(c.getColumnIndex("type")),
                    c.getInt(c.getColumnIndex("notificationid"))
            );
            results.add(notificationModel);
        }
        c.close();
        return results;
    }


    /**
     * Accounts come back in id order. The datetime column supplies the date added.
     */
    public List<BankAccountModel> getbankaccounts(String filter) {
        List<BankAccountModel> results = new ArrayList<BankAccountModel>();
        Cursor c = readableSDB.query("accounttable",
                new String[]{
                        "dateupdated","datetime","number","name",
                        "bank_code","bank_name","id"
                },
                filter, null, null, null, "id ASC");
        while (c.moveToNext()) {

            BankAccountModel bankAccountModel = new BankAccountModel(
                    c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("number")),
                    c.getString(c.getColumnIndex("bank_name")),
                    c.getString(c.getColumnIndex("bank_code")),
                    c.getLong(c.getColumnIndex("datetime")),
                    c.getLong(c.getColumnIndex("dateupdated")),
                    c.getInt(c.getColumnIndex("id"))
            );
            results.add(bankAccountModel);
        }
        c.close();
        return results;
    }

    /**
     * Offices come back in id order. Each model is built from address, name, logo, id, username,
     * license flag and coin cost, with null passed in the third position.
     */
    public List<UserOfficeModel> getoffices(String filter) {
        List<UserOfficeModel> results = new ArrayList<UserOfficeModel>();
        Cursor c = readableSDB.query("office_table",
                new String[]{"address", "username","coin_cost","logo","name","lat","lng","id","is_show_licenses"},
                filter, null, null, null, "id ASC");
        while (c.moveToNext()) {

            UserOfficeModel userOfficeModel = new UserOfficeModel(
                    c.getString(c.getColumnIndex("address")),
                    c.getString(c.getColumnIndex("name")),
                    null,
                    c.getString(c.getColumnIndex("logo")),
                    c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("username")),
                    c.getInt(c.getColumnIndex("is_show_licenses")),
                    c.getInt(c.getColumnIndex("coin_cost"))
            );
            results.add(userOfficeModel);
        }
        c.close();

        return results;
    }

    /**
     * Coin records come back newest first by dateadded. The pending column is read as the 1/0 int
     * stored by saveCoinRecord.
     */
    public List<CoinRecordModel> getCoinRecords(String filter) {
        List<CoinRecordModel> results = new ArrayList<CoinRecordModel>();
        Cursor c = readableSDB.query("coin_records",
                new String[]{"consultid","dateadded","credit","debit","id","notes","serverid","pending"},
                filter, null, null, null, "dateadded DESC");
        while (c.moveToNext()) {

            CoinRecordModel coinRecordModel = new CoinRecordModel(
                    c.getInt(c.getColumnIndex("id")),
                    c.getLong(c.getColumnIndex("serverid")),
                    c.getInt(c.getColumnIndex("debit")),
                    c.getInt(c.getColumnIndex("credit")),
                    c.getString(c.getColumnIndex("notes")),
                    c.getLong(c.getColumnIndex("consultid")),
                    c.getLong(c.getColumnIndex("dateadded")),
                    c.getInt(c.getColumnIndex("pending"))
            );
            results.add(coinRecordModel);
        }
        c.close();

        return results;
    }

    /**
     * Newest first. amount is read with getFloat, so large values are rounded to float precision;
     * for example, 1234567.89 comes back as 1234567.875.
     */
    public List<PayoutRequestModel> getPayoutRequests(String filter) {
        List<PayoutRequestModel> results = new ArrayList<PayoutRequestModel>();
        Cursor c = readableSDB.query("payout_request",
                new String[]{"amount","currency","currency_code","currency_id",
                        "dateadded","dateagreed","dateattendedto","isagreed","isattendedto","isconfirmed","notes","tid","serverid","id"},
                filter, null, null, null, "dateadded DESC");
        while (c.moveToNext()) {

            PayoutRequestModel payoutRequestModel = new PayoutRequestModel(
                    c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("currency")),
                    c.getString(c.getColumnIndex("currency_code")),
                    c.getInt(c.getColumnIndex("currency_id")),
                    c.getString(c.getColumnIndex("tid")),
                    c.getLong(c.getColumnIndex("dateadded")),
                    c.getLong(c.getColumnIndex("dateattendedto")),
                    c.getLong(c.getColumnIndex("dateagreed")),
                    c.getInt(c.getColumnIndex("isattendedto")),
                    c.getInt(c.getColumnIndex("isconfirmed")),
                    c.getInt(c.getColumnIndex("isagreed")),
                    c.getString(c.getColumnIndex("notes")),
                    c.getFloat(c.getColumnIndex("amount")),
                    c.getLong(c.getColumnIndex("serverid"))
            );
            results.add(payoutRequestModel);
        }
        c.close();

        return results;

    }

    /**
     * Consultations come back newest first. Ids, times and seconds are read as longs, and the four
     * state flags as ints.
     */
    public List<ConsultationModel> getConsultingRecords(String filter) {
        List<ConsultationModel> results = new ArrayList<>();
        Cursor c = readableSDB.query("consult_table",
                new String[]{"coincost","dateadded","end_time","start_time","fromid",
                        "toid","isaccepted","isrespondedto","isdone","seconds","guid",
                        "serverid","datecancelled","daterespondedto",
                        "pay_type_n","pay_type_val","invid","iscancelled","id"},
                filter, null, null, null, "dateadded DESC");
        while (c.moveToNext()) {

            ConsultationModel consultation= new ConsultationModel(
                    c.getInt(c.getColumnIndex("id")),
                    c.getLong(c.getColumnIndex("fromid")),
                    c.getLong(c.getColumnIndex("toid")),
                    c.getInt(c.getColumnIndex("isaccepted")),
                    c.getInt(c.getColumnIndex("isrespondedto")),
                    c.getLong(c.getColumnIndex("start_time")),
                    c.getLong(c.getColumnIndex("end_time")),
                    c.getLong(c.getColumnIndex("dateadded")),
                    c.getInt(c.getColumnIndex("isdone")),
                    c.getLong(c.getColumnIndex("seconds")),
                    c.getInt(c.getColumnIndex("coincost")),
                    c.getString(c.getColumnIndex("guid")),
                    c.getLong(c.getColumnIndex("serverid")),
                    c.getInt(c.getColumnIndex("iscancelled")),
                    c.getLong(c.getColumnIndex("datecancelled")),
                    c.getLong(c.getColumnIndex("daterespondedto")),
                    c.getString(c.getColumnIndex("pay_type_n")),
                    c.getString(c.getColumnIndex("pay_type_val")),
                    c.getLong(c.getColumnIndex("invid")));

            results.add(consultation);
        }
        c.close();

        return results;
    }

    /**
     * Newest invoice date first. Two constructor positions receive null, and nothing is read from
     * itemtable here; getinvoiceitems reads line items separately with its own filter.
     */
    public List<InvoiceModel> getinvoices(String filter) {
        List<InvoiceModel> results = new ArrayList<InvoiceModel>();
        Cursor c = readableSDB.query("invoice",
                new String[]{"destinationaddress", "invoicedate",
                        "paydate", "typeid", "typename", "typevalue", "fromaddress",
                        "destinationaddress", "currency","id","ispaid","logo",
                        "serverid","ownerusername","recieverusername",
                        "terms","total","convid","servicefee","guid","islocal","successful",
                        "state","is_template","progress","is_hidden"},
                filter, null, null, null, "invoicedate DESC ");
        while (c.moveToNext()) {

            InvoiceModel i = new InvoiceModel(c.getInt(c.getColumnIndex("id")),
                    c.getLong(c.getColumnIndex("serverid")),
                    null,
                    null,
                    c.getDouble(c.getColumnIndex("total")),
                    c.getString(c.getColumnIndex("recieverusername")),
                    c.getString(c.getColumnIndex("ownerusername")),
                    c.getString(c.getColumnIndex("terms")),
                    c.getString(c.getColumnIndex("typename")),
                    c.getString(c.getColumnIndex("typevalue")),
                    c.getInt(c.getColumnIndex("typeid")),
                    c.getInt(c.getColumnIndex("ispaid")),
                    c.getLong(c.getColumnIndex("paydate")),
                    c.getLong(c.getColumnIndex("invoicedate")),
                    c.getString(c.getColumnIndex("currency")),
                    c.getString(c.getColumnIndex("fromaddress")),
                    c.getString(c.getColumnIndex("logo")),
                    c.getString(c.getColumnIndex("destinationaddress")),
                    c.getInt(c.getColumnIndex("convid")),
                    c.getDouble(c.getColumnIndex("servicefee")),
                    c.getString(c.getColumnIndex("guid")),
                    c.getInt(c.getColumnIndex("islocal")),
                    c.getInt(c.getColumnIndex("successful")),
                    c.getInt(c.getColumnIndex("state")),
                    c.getInt(c.getColumnIndex("progress")),
                    c.getInt(c.getColumnIndex("is_template")),
                    c.getInt(c.getColumnIndex("is_hidden"))
            );
            results.add(i);
        }
        c.close();
        return results;
    }

    /**
     * Cheapest plan first, by cost ascending. Each row's benefits column is parsed back into
     * SubscriptionBenefitModel objects before the plan is built.
     */
    public List<SubscriptionPlanModel> getSubscriptions(String filter)throws JSONException{
        List<SubscriptionPlanModel> results = new ArrayList<>();
        Cursor c = readableSDB.query("subscription_plan",
                new String[]{"id","logo","name","server_id","allow_video_call","store_code","store_type","coin_package","consult_discount","consultation_duration",
                        "cost","currency_code","date_added","date_updated","duration","expiry_date","benefits","is_active","is_subscribed","is_cancelled",
                        "date_subscribed","date_cancelled","is_renewable","value","has_info_text","info_text","subscription_type","lab_test_discount"},
                filter, null, null, null, "cost ASC ");
        while (c.moveToNext()) {

            List<SubscriptionBenefitModel> benefitModels = new ArrayList<>();
            // Text that is not a JSON array throws JSONException out of this method, so one bad
            // row stops the whole read and no plans are returned.
            JSONArray jsonArray = new JSONArray(c.getString(c.getColumnIndex("benefits")));
            for (int i = 0; i < jsonArray.length(); i++) {
                // getJSONObject throws if an element is not an object, with the same effect as a
                // parse failure above.
                benefitModels.add(SubscriptionBenefitModel.createFromJsonObject(jsonArray.getJSONObject(i)));
            }
            SubscriptionPlanModel planModel = new SubscriptionPlanModel(
                    c.getInt(c.getColumnIndex("id")),
                    c.getInt(c.getColumnIndex("server_id")),
                    c.getString(c.getColumnIndex("store_code")),
                    c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("value")),
                    c.getString(c.getColumnIndex("store_type")),
                    c.getString(c.getColumnIndex("logo")),
                    c.getString(c.getColumnIndex("subscription_type")),
                    c.getInt(c.getColumnIndex("is_active")),
                    c.getString(c.getColumnIndex("currency_code")),
                    c.getDouble(c.getColumnIndex("cost")),
                    c.getLong(c.getColumnIndex("consultation_duration")),
                    c.getInt(c.getColumnIndex("allow_video_call")),
                    c.getLong(c.getColumnIndex("coin_package")),
                    c.getDouble(c.getColumnIndex("consult_discount")),
                    c.getDouble(c.getColumnIndex("lab_test_discount")),
                    c.getLong(c.getColumnIndex("duration")),
                    c.getInt(c.getColumnIndex("is_renewable")),
                    c.getInt(c.getColumnIndex("is_subscribed")),
                    c.getInt(c.getColumnIndex("is_cancelled")),
                    c.getLong(c.getColumnIndex("date_added")),
                    c.getLong(c.getColumnIndex("date_updated")),
                    c.getLong(c.getColumnIndex("date_subscribed")),
                    c.getLong(c.getColumnIndex("date_cancelled")),
                    c.getLong(c.getColumnIndex("expiry_date")),
                    c.getInt(c.getColumnIndex("has_info_text")),
                    c.getString(c.getColumnIndex("info_text")),
                    benefitModels);

            results.add(planModel);
        }
        c.close();
        return results;
    }

    /**
     * Items are ordered by serverid; with no direction given, SQLite sorts ascending.
     */
    public List<InvoiceItemModel> getinvoiceitems(String filter) {
        List<InvoiceItemModel> results = new ArrayList<InvoiceItemModel>();
        Cursor c = readableSDB.query("itemtable",
                new String[]{"currency", "qty",  "cost",  "description",
                        "id", "invoiceid", "name", "price","serverid","guid"},
                filter, null, null, null, "serverid");

        while (c.moveToNext()) {
            InvoiceItemModel ii = new InvoiceItemModel(c.getString(
                    c.getColumnIndex("description")),
                    c.getDouble(c.getColumnIndex("price")),
                    c.getDouble(c.getColumnIndex("cost")),
                    c.getInt(c.getColumnIndex("qty")),
                    c.getInt(c.getColumnIndex("serverid")),
                    c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("currency")),
                    c.getString(c.getColumnIndex("name")),
                    c.getLong(c.getColumnIndex("invoiceid")),
                    c.getString(c.getColumnIndex("guid")));

            results.add(ii);
        }
        c.close();
        return results;
    }

    /**
     * Keeps a single signed-in user row fixed at id 1. An update always targets "id=1" and an
     * insert writes id 1 explicitly, so the model's own id is never used. datemodified must be
     * non-null, since getTime() is called on it, and it is stored as epoch milliseconds.
     */
    public void user(UserModel user, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("datemodified", user.datemodified.getTime());
        values.put("servid", user.serverid);
        values.put("username", user.username);
        values.put("email", user.email);
        values.put("rolename", user.rolename);
        values.put("auth", user.authentication);
        values.put("profilepix", user.profilepix);
        values.put("dermpin", user.dermpin);
        values.put("issynced", user.getissynced());
        values.put("firstname", user.firstname);
        values.put("lastname", user.lastname);
        values.put("rolename", user.rolename);
        values.put("phonenumber", user.phonenumber);
        values.put("ismine", user.getismine());
        values.put("thumbnail", user.getThumbnail());
        values.put("isallowautostart", user.isAllowAutoStart() ? 1 : 0);
        values.put("gender",user.getGender());
        values.put("isactivated", user.isActivated()?1:0);
        values.put("rating",user.getRating());
        // Metadata is stored as the JSON text from getMetaDataJSONString; getuser parses it back
        // and ignores text it cannot parse.
        values.put("meta_data",user.getMetaDataJSONString());
        values.put("is_phonenumber_verified", user.isPhoneNumberVerfied() ? 1 : 0);
        values.put("is_email_verified",user.isEmailVerified()?1:0);
        if (isupdate)
            writableSDB.update("user", values, "id=1", null);
        else {
            values.put("id", 1);
            writableSDB.insert("user", null, values);
        }
    }

    /**
     * Returns null when no row with id 1 exists, for example after resetalldata. The loop builds a
     * new model for each matching row, so if more than one matched, the last would be returned.
     */
    public UserModel getuser() {
        UserModel user = null;
        Cursor c = readableSDB.query("user", new String[]{
                "servid", "username", "email", "rolename", "datemodified", "id", "dermpin", "issynced",
                "firstname", "lastname", "auth", "ismine","profilepix", "isallowautostart", "phonenumber","isactivated","is_phonenumber_verified", "is_email_verified","gender","meta_data","thumbnail","rating"
        }, "id=1", null, null, null, null);

        while (c.moveToNext()) {
            user = new UserModel(
                    c.getString(c.getColumnIndex("firstname")),
                    c.getString(c.getColumnIndex("lastname")),
                    c.getString(c.getColumnIndex("rolename")),
                    c.getString(c.getColumnIndex("dermpin")),
                    c.getInt(c.getColumnIndex("servid")),
                    c.getString(c.getColumnIndex("profilepix")),
                    c.getString(c.getColumnIndex("username")),
                    c.getString(c.getColumnIndex("email")),
                    c.getInt(c.getColumnIndex("issynced")),
                    c.getLong(c.getColumnIndex("datemodified")),
                    c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("auth")),
                    c.getInt(c.getColumnIndex("ismine")),
                    c.getString(c.getColumnIndex("thumbnail")),
                    c.getInt(c.getColumnIndex("isallowautostart")),
                    c.getString(c.getColumnIndex("gender")),
                    c.getString(c.getColumnIndex("phonenumber")),
                    c.getInt(c.getColumnIndex("isactivated")),
                    c.getInt(c.getColumnIndex("is_phonenumber_verified")),
                    c.getInt(c.getColumnIndex("is_email_verified"))
                    );

            // The phone number is set through its setter as well, after construction. Rating is
            // set separately because the constructor call does not pass it, and it is read with
            // getFloat.
            user.setPhonenumber(c.getString(c.getColumnIndex("phonenumber")));
            user.setRating(c.getFloat(c.getColumnIndex("rating")));
            // Missing or malformed metadata is tolerated: any exception is swallowed, and the user
            // is returned without a metadata model.
            try {
                JSONObject jsonObject = new JSONObject(c.getString(c.getColumnIndex("meta_data")));
                user.setMetaDataModel(UserMetaDataModel.createFromJSON(jsonObject));
            } catch (Exception e) {
            }

        }
        c.close();
        return user;
    }

    /**
     * Most recently updated thread first. Each thread carries the other user's details in
     * flattened columns. Their metadata JSON is parsed in the same tolerant way as in getuser, so
     * bad text leaves it unset without dropping the thread.
     */
    public List<SessionThreadModel> getsessionthreads(String filter) {
        List<SessionThreadModel> results = new ArrayList<SessionThreadModel>();
        Cursor c = readableSDB.query("thread",
                new String[]{"id", "firstname", "dateadded",  "dateupdated", "ismine",
                        "user_id","lastname","profile","field","field_id","user_meta_data", "lastmsgid", "username",
                        "server_id","coin_cost","role","thumbnail"},
                filter, null, null, null, "dateupdated DESC ");
        while (c.moveToNext()) {

            SessionThreadModel sthreod = new SessionThreadModel(
                    c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("firstname")),
                    c.getLong(c.getColumnIndex("dateadded")),
                    c.getInt(c.getColumnIndex("ismine")),
                    c.getInt(c.getColumnIndex("user_id")),
                    c.getString(c.getColumnIndex("lastname")),
                    c.getString(c.getColumnIndex("profile")),
                    c.getString(c.getColumnIndex("username")),
                    c.getLong(c.getColumnIndex("server_id")),
                    c.getString(c.getColumnIndex("lastmsgid")),
                    c.getLong(c.getColumnIndex("dateupdated")),
                    c.getString(c.getColumnIndex("thumbnail")),
                    c.getString(c.getColumnIndex("role")),
                    c.getInt(c.getColumnIndex("coin_cost")),
                    c.getString(c.getColumnIndex("field")),
                    c.getString(c.getColumnIndex("field_id"))
            );
            try {
                JSONObject jsonObject =new JSONObject(c.getString(c.getColumnIndex("user_meta_data")));
                sthreod.setOtherUserMetadata(UserMetaDataModel.createFromJSON(jsonObject));
            }catch(Exception e){
            }
            results.add(sthreod);
        }
        c.close();
        return results;
    }


    /**
     * Oldest message first, for display in conversation order. A VideoCallModel is always built
     * from videoid and the vidcall columns, even for messages that never had a call, so it then
     * holds whatever those columns contain.
     */
    public List<SessionMessageModel> getsessionmessages(String filter) {
        List<SessionMessageModel> results = new ArrayList<SessionMessageModel>();
        Cursor c = readableSDB.query("sessionmsg",
                new String[]{"id", "msg", "servid", "dateadded", "datedelivered", "datesent",
                        "dateread","filelink","msgguid","infectionid","msgid","ismine","invoiceid","threadid","videoid",
                        "prescriptionid", "isdelivered", "isread", "msgtypeid","msgtypevalue","convid",
                        "username","vidcall_endtime","vidcall_resp","vidcall_resp_val","vidcall_starttime","islocal"},
                filter, null, null, null, "dateadded ASC");
        while (c.moveToNext()) {

            SessionMessageModel message = new SessionMessageModel(
                    c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("msg")),
                    c.getLong(c.getColumnIndex("servid")),
                    c.getLong(c.getColumnIndex("dateadded")),
                    c.getLong(c.getColumnIndex("datedelivered")),
                    c.getLong(c.getColumnIndex("datesent")),
                    c.getLong(c.getColumnIndex("dateread")),
                    c.getString(c.getColumnIndex("filelink")),
                    c.getString(c.getColumnIndex("msgguid")),
                    c.getLong(c.getColumnIndex("infectionid")),
                    c.getString(c.getColumnIndex("msgid")),
                    c.getLong(c.getColumnIndex("invoiceid")),
                    c.getLong(c.getColumnIndex("threadid")),
                    c.getLong(c.getColumnIndex("videoid")),
                    c.getLong(c.getColumnIndex("prescriptionid")),
                    c.getInt(c.getColumnIndex("isdelivered")),
                    c.getInt(c.getColumnIndex("isread")),
                    c.getInt(c.getColumnIndex("msgtypeid")),
                    c.getString(c.getColumnIndex("msgtypevalue")),
                    c.getLong(c.getColumnIndex("convid")),
                    c.getString(c.getColumnIndex("username")),
                    c.getInt(c.getColumnIndex("ismine")),
                    new VideoCallModel(
                            c.getLong(c.getColumnIndex("videoid")),
                            c.getLong(c.getColumnIndex("vidcall_starttime")),
                            c.getLong(c.getColumnIndex("vidcall_endtime")),
                            c.getString(c.getColumnIndex("vidcall_resp")),
                            c.getString(c.getColumnIndex("vidcall_resp_val"))
                    ),
                    c.getInt(c.getColumnIndex("islocal"))
            );

            results.add(message);
        }
        c.close();
        return results;
    }

    /**
     * The other user's metadata is stored as JSON text so getsessionthreads can rebuild it.
     * Updates match the thread's local id, e.g. "id = 12".
     */
    public void storesessionthread(SessionThreadModel s, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("dateadded", s.getDateAdded());
        values.put("dateupdated", s.getDateUpdated());
        values.put("ismine", s.ismine() ? 1 : 0);
        values.put("lastmsgid", s.getLastMessage());
        values.put("firstname", s.getOtherUserFirstName());
        values.put("lastname", s.getOtherUserLastname());
        values.put("user_id", s.getOtherUserId());
        values.put("profile", s.getOtherUserProfilePix());
        values.put("username", s.getOtherUserUserName());
        values.put("role", s.getOtherUserRole());
        values.put("coin_cost",s.getCoinCost());
        values.put("thumbnail", s.getThumbnail());
        values.put("field", s.getField());
        values.put("field_id", s.getFieldId());
        values.put("user_meta_data",s.getOtherUserMetadataJSONString());

        if (isupdate) {
            writableSDB.update("thread", values, "id = " + s.getId(), null);
        } else {
            writableSDB.insert("thread", null, values);
        }
    }

    /**
     * Reads the message's public fields directly rather than through getters. Delivered, read and
     * mine flags become 1 or 0.
     */
    public void storesessionmessage(SessionMessageModel s, boolean isupdate) {
        ContentValues values = new ContentValues();

        values.put("msg", s.msg);
        values.put("servid", s.serverid);
        values.put("dateadded", s.dateadded);
        values.put("datedelivered", s.datedelivered);
        values.put("datesent", s.datesent);
        values.put("dateread", s.dateread);

        values.put("filelink", s.filelink);
        values.put("msgguid", s.guid);
        values.put("infectionid", s.infectionid);
        // The msgid column holds the message's mediatype field, not an id; getsessionmessages
        // reads that column back as a string.
        values.put("msgid", s.mediatype);
        values.put("invoiceid", s.invoiceid);
        values.put("threadid", s.threadid);
        values.put("convid", s.conv_uid);
        values.put("videoid", s.videoid);
        values.put("prescriptionid",s.prescriptionId);

        values.put("isdelivered", s.isdelivered ? 1 : 0);
        values.put("isread", s.isread ? 1 : 0);

        values.put("msgtypeid", s.type_id);
        values.put("msgtypevalue", s.type_value);

        values.put("username", s.conv_username);
        values.put("ismine", s.ismine ? 1 : 0);

        // Video call columns are written only when a call is attached. An update without one
        // leaves the row's earlier call values in place, and an insert leaves them unset.
        if (s.getVidcall() != null) {
            values.put("vidcall_endtime",s.vidcall.endtime);
            values.put("vidcall_starttime",s.vidcall.starttime);
            values.put("vidcall_resp",s.vidcall.resp);
            values.put("vidcall_resp_val", s.vidcall.respval);
        }
        values.put("islocal", s.getIslocal()?1:0);

        if (isupdate) {
            writableSDB.update("sessionmsg", values, "id = " + s.id, null);
        } else {
            writableSDB.insert("sessionmsg", null, values);
        }
    }

    /**
     * The negated flag picks insert first, but the behavior matches the other writers. The model's
     * state is stored as progressstate, and the success flag under the column spelling
     * issucessful.
     */
    public void storeinfection(InfectionModel i, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("doc", i.doctor);
        values.put("dateadded", i.dateadded);
        values.put("infectionguid", i.infectionguid);
        values.put("infectionid", i.infectionid);
        values.put("message", i.message);
        values.put("isauto", i.isauto?1:0);
        values.put("progressstate", i.state);
        values.put("progress", i.progress);
        values.put("issucessful", i.successfull?1:0);

        if (!isupdate) {
            writableSDB.insert("issue", null, values
            );
        } else {
            writableSDB.update("issue", values, "id =" + i.id, null);
        }
    }

    /**
     * isuploaded is put as the model holds it, without the ternary the other writers use;
     * getinfectionfiles reads it back with getInt.
     */
    public void storeinfectionfile(InfectionFileModel i, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("infectionguid", i.infectionguid);
        values.put("serverfile", i.serverfile);
        values.put("dateadded", i.dateadded);
        values.put("infectionid", i.infectionid);
        values.put("isuploaded", i.isuploaded);
        values.put("localfile", i.localfile);

        if (!isupdate) {
            writableSDB.insert("issue_files", null, values
            );
        } else {
            writableSDB.update("issue_files", values, "id =" + i.id, null);
        }
    }

    /**
     * Each file is linked to its certification by both certificationid and certificationguid.
     * Local and server paths for the file and its thumbnail are kept side by side.
     */
    public void storecertificationfile(CertificationFileModel i, boolean isupdate) {
        ContentValues values = new ContentValues();

        values.put("certificationguid", i.getCertificationguid());
        values.put("serverfile", i.getServerfile());
        values.put("serverthumbnail",i.getServerthumbnail());
        values.put("dateadded", i.getDateadded());
        values.put("certificationid", i.getCertificationid());
        values.put("isuploaded", i.isUploaded()? 1 : 0);
        values.put("localfile", i.getLocalfile());
        values.put("localthumbnail",i.getLocalthumbnail());
        values.put("mediatype",i.getMediaType());

        if (!isupdate) {
            writableSDB.insert("certification_file", null, values
            );
        } else {
            writableSDB.update("certification_file", values, "id =" + i.getId(), null);
        }
    }

    /**
     * Issues come back newest first. The success, auto, state and progress columns return as the
     * ints storeinfection wrote, and two object positions in the constructor receive null.
     */
    public List<InfectionModel> getinfections(String filter) {
        List<InfectionModel> results = new ArrayList<InfectionModel>();
        Cursor c = readableSDB.query("issue",
                new String[]{"id", "doc", "dateadded", "message", "infectionguid", "infectionid","issucessful","isauto","progressstate","progress"},
                filter, null, null, null, "dateadded DESC");
        while (c.moveToNext()) {

            InfectionModel i = new InfectionModel(
                    null,
                    c.getString(c.getColumnIndex("message")),
                    c.getLong(c.getColumnIndex("dateadded")),
                    c.getInt(c.getColumnIndex("issucessful")),
                    c.getInt(c.getColumnIndex("id")),
                    c.getLong(c.getColumnIndex("infectionid")),
                    c.getString(c.getColumnIndex("infectionguid")),
                    null,
                    c.getInt(c.getColumnIndex("isauto")),
                    c.getInt(c.getColumnIndex("progressstate")),
                    c.getInt(c.getColumnIndex("progress"))
            );

            results.add(i);
        }
        c.close();
        return results;
    }

    /**
     * Records a doctor (id, username, full name) allocated to an issue, keyed by both infectionid
     * and infectionguid, with sent date and sent flag. Updates match the local id.
     */
    public void storeallocateddocs(AllocatedDocsModel s, boolean isupdate) {
        ContentValues values = new ContentValues();

        values.put("dateadded", s.dateadded);
        values.put("datesent", s.datesent);
        values.put("docfullname", s.docfullname);
        values.put("docid", s.docid);
        values.put("docusername", s.docusername);
        values.put("issent", s.sent);
        values.put("infectionid", s.infectionid);
        values.put("infectionguid", s.infectionguid);

        if (!isupdate) {
            writableSDB.insert("issue_allocateddocs", null, values);
        } else {
            writableSDB.update("issue_allocateddocs", values, "id =" + s.id, null);
        }
    }

    /**
     * Runs one arbitrary SQL statement on the writable handle and returns nothing. execSQL throws
     * SQLException on invalid SQL, and it gives no way to read rows back, so it suits statements
     * such as UPDATE or DELETE with custom conditions.
     */
    public void executerawquery(String query) {
        writableSDB.execSQL(query);
    }

    /**
     * Allocations come back newest first; issent is read as an int.
     */
    public List<AllocatedDocsModel> getallocateddocs(String filter) {
        List<AllocatedDocsModel> results = new ArrayList<AllocatedDocsModel>();
        Cursor c = readableSDB.query("issue_allocateddocs",
                new String[]{"id", "datesent", "docid", "infectionguid", "infectionid", "dateadded", "docfullname", "docusername", "issent"},
                filter, null, null, null, "dateadded DESC");
        while (c.moveToNext()) {
            AllocatedDocsModel a = new AllocatedDocsModel(c.getInt(c.getColumnIndex("id")),
                    c.getInt(c.getColumnIndex("docid")), c.getString(c.getColumnIndex("docusername")),
                    c.getString(c.getColumnIndex("docfullname")),
                    c.getLong(c.getColumnIndex("infectionid")),
                    c.getInt(c.getColumnIndex("issent")),
                    c.getString(c.getColumnIndex("infectionguid")),
                    c.getLong(c.getColumnIndex("dateadded")),
                    c.getLong(c.getColumnIndex("datesent")));

            results.add(a);
        }
        c.close();
        return results;
    }

    /**
     * Certification files come back newest first by dateadded. Every column storecertificationfile
     * writes is read back.
     */
    public List<CertificationFileModel> getcertificationfiles(String filter) {
        List<CertificationFileModel> results = new ArrayList<CertificationFileModel>();
        Cursor c = readableSDB.query("certification_file",
                new String[]{"id", "dateadded", "isuploaded","certificationid","certificationguid","localfile","localthumbnail","serverthumbnail","serverfile","mediatype"},
                filter, null, null, null, "dateadded DESC");
        while (c.moveToNext()) {
            CertificationFileModel a = new CertificationFileModel(
                    c.getString(c.getColumnIndex("localfile")),
                    c.getString(c.getColumnIndex("localthumbnail")),
                    c.getString(c.getColumnIndex("serverfile")),
                    c.getString(c.getColumnIndex("serverthumbnail")),
                    c.getLong(c.getColumnIndex("dateadded")),
                    c.getLong(c.getColumnIndex("certificationid")),
                    c.getString(c.getColumnIndex("certificationguid")),
                    c.getInt(c.getColumnIndex("id")),
                    c.getInt(c.getColumnIndex("isuploaded")),
                    c.getString(c.getColumnIndex("mediatype")));
            results.add(a);
        }
        c.close();
        return results;
    }

    /**
     * Issue files come back newest first by dateadded. Local and server paths are returned as
     * stored.
     */
    public List<InfectionFileModel> getinfectionfiles(String filter) {
        List<InfectionFileModel> results = new ArrayList<InfectionFileModel>();
        Cursor c = readableSDB.query("issue_files",
                new String[]{"id", "dateadded", "isuploaded", "infectionid", "infectionguid", "localfile", "serverfile"},
                filter, null, null, null, "dateadded DESC");
        while (c.moveToNext()) {
            InfectionFileModel a = new InfectionFileModel(c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("localfile")),
                    c.getString(c.getColumnIndex("serverfile")),
                    c.getString(c.getColumnIndex("infectionguid")),
                    c.getLong(c.getColumnIndex("infectionid")),
                    c.getInt(c.getColumnIndex("isuploaded")),
                    c.getLong(c.getColumnIndex("dateadded")));

            results.add(a);
        }
        c.close();
        return results;
    }

    /**
     * Stores amount, currency, last four digits, notes, status and transaction id. The negated
     * flag picks insert first, and updates match the local id.
     */
    public void storetransaction(TransactionModel t, boolean isupdate) {
        ContentValues values = new ContentValues();
        values.put("amount", t.getAmount());
        values.put("currency", t.getCurrency());
        values.put("dateadded", t.getDateadded());
        values.put("last4digits", t.getLast4digits());
        values.put("notes", t.getNotes());
        values.put("status", t.getStatus());
        values.put("transactionid", t.getTransactionid());

        if (!isupdate)
            writableSDB.insert("transactiontable", null, values);
        else
            writableSDB.update("transactiontable", values, "id =" + t.getId(), null);
    }


    /**
     * Transactions come back newest first. The status column is passed to two constructor
     * positions.
     */
    public List<TransactionModel> gettransactions(String filter) {

        List<TransactionModel> results = new ArrayList<TransactionModel>();
        Cursor c = readableSDB.query("transactiontable",
                new String[]{"id",  "last4digits", "currency", "dateadded", "status",
                        "invoiceid", "amount", "transactionid", "notes"},
                filter, null, null, null, "dateadded DESC");
        while (c.moveToNext()) {
            TransactionModel t = new TransactionModel(c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("notes")),
                    c.getString(c.getColumnIndex("transactionid")),
                    c.getDouble(c.getColumnIndex("amount")),
                    c.getLong(c.getColumnIndex("invoiceid")),
                    c.getString(c.getColumnIndex("status")),
                    c.getString(c.getColumnIndex("status")),
                    c.getLong(c.getColumnIndex("dateadded")),
                    c.getString(c.getColumnIndex("currency")),
                    c.getString(c.getColumnIndex("last4digits")));

            results.add(t);
        }
        c.close();
        return results;
    }

    /**
     * Auto-responses come back most recently updated first, with enabled and synced flags as
     * stored ints.
     */
    public List<AutoResponseModel> getAutoReponseMessages(String filter) {
        List<AutoResponseModel> res= new ArrayList<>();
        Cursor cursor = readableSDB.query("auto_response",new String[]{"id","issynced","serverid","isenabled","date_added","date_updated","message","guid"},
                filter,null,null,null,"date_updated DESC");

        while (cursor.moveToNext()){
            AutoResponseModel autoResponseModel= new AutoResponseModel(
                 cursor.getString(cursor.getColumnIndex("message")),
                 cursor.getLong(cursor.getColumnIndex("date_added")),
                 cursor.getLong(cursor.getColumnIndex("date_updated")),
                 cursor.getInt(cursor.getColumnIndex("isenabled")),
                 cursor.getInt(cursor.getColumnIndex("issynced")),
                 cursor.getString(cursor.getColumnIndex("guid")),
                 cursor.getInt(cursor.getColumnIndex("id")),
                 cursor.getLong(cursor.getColumnIndex("serverid"))
            );
            res.add(autoResponseModel);
        }

        cursor.close();
        return  res;
    }

    /**
     * No ORDER BY is given, so the row order is whatever SQLite returns. The BMI value is read
     * with getFloat.
     */
    public List<BMIModel> getBMI(String filter) {
        List<BMIModel> list= new ArrayList<>();
        Cursor cursor = readableSDB.query("bmi",new String[]{"id", "is_synced","date_added","bmi_value"},
                filter,null,null,null,null);
        while (cursor.moveToNext()){
            BMIModel bmiModel= new BMIModel(
                  cursor.getFloat(cursor.getColumnIndex("bmi_value")),
                  cursor.getInt(cursor.getColumnIndex("id")),
                  cursor.getInt(cursor.getColumnIndex("is_synced")),
                  cursor.getLong(cursor.getColumnIndex("date_added"))
            );
            list.add(bmiModel);
        }
        cursor.close();
        return list;
    }

    /**
     * Returns every matching row. The constructor takes the invoice-pay, create-invoice and
     * request-payout flags in that order, which differs from the order of the columns in the
     * projection.
     */
    public List<NarrateModel> getNarate(String filter) {
        List<NarrateModel> list= new ArrayList<>();
        Cursor cursor = readableSDB.query("narrate",new String[]{"id", "show_create_invoice_tutorial","show_invoice_pay_tutorial","show_request_payout_tutorial"},
                filter,null,null,null,null);
        while (cursor.moveToNext()){
            NarrateModel narrate= new NarrateModel(
                    cursor.getInt(cursor.getColumnIndex("show_invoice_pay_tutorial")),
                    cursor.getInt(cursor.getColumnIndex("show_create_invoice_tutorial")),
                    cursor.getInt(cursor.getColumnIndex("show_request_payout_tutorial"))
            );
            list.add(narrate);
        }
        cursor.close();
        return list;
    }
    public List<SymptomModel> getSymptomConfig(String filter) {
        throw new NotImplementedError();
    }

    /**
     * s is the raw WHERE text, and null returns every cached entry. No order is requested.
     */
    public List<ContentCacheModel> getContentCache(String s) {
        List<ContentCacheModel> res=new ArrayList<>();
        Cursor cursor = readableSDB.query("content_cache",new String[]{"uid", "key", "value", "date_added", "date_updated"},
                s,null,null,null,null);
        while (cursor.moveToNext()){
            ContentCacheModel cacheModel= new ContentCacheModel(
                    cursor.getString(cursor.getColumnIndex("uid")),
                    cursor.getString(cursor.getColumnIndex("key")),
                    cursor.getString(cursor.getColumnIndex("value")),
                    cursor.getLong(cursor.getColumnIndex("date_added")),
                    cursor.getLong(cursor.getColumnIndex("date_updated"))
            );
            res.add(cacheModel);
        }
        cursor.close();
        return res;
    }

    /**
     * Patient, doctor, clinic info and the medicine list are stored as the bytes of their JSON
     * text in blob columns. getBytes uses the platform default charset, and getPrescriptions
     * decodes with new String, which uses the same default. description is always written as the
     * empty string.
     */
    public void storePrescription(PrescriptionModel model, boolean isUpdate) {
        ContentValues cv= new ContentValues();
        cv.put("server_id",model.id);
        cv.put("consultId",model.consultId);
        cv.put("local_file_path",model.localFile);
        cv.put("user_id",model.userId);
        cv.put("server_id",model.serverId);
        cv.put("doctor_id",model.doctorId);
        cv.put("description","");
        // A new guid and the creation time are written only on insert. An update keeps them and
        // refreshes only dateupdated.
        if (!isUpdate) {
            cv.put("guid", UUID.randomUUID().toString());
            cv.put("dateadded", System.currentTimeMillis());
        }
        cv.put("dateupdated", System.currentTimeMillis());
        // A failure while building any of the JSON values is printed and swallowed. Columns
        // already put stay in cv, and the row is still written without the remaining ones.
        try {
            if(model.clinicInfo!= null)cv.put("clinic_info",model.clinicInfo.toJson().toString().getBytes());
            if(model.doctor!= null)cv.put("doctor",model.doctor.toJson().toString().getBytes());
            if(model.patient!= null)cv.put("user",model.patient.toJson().toString().getBytes());
            if(model.medicines!= null)cv.put("medicines",model.medicinesToJsonArray().toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();

        }

        // The update selects the row by the local id, e.g. "id = 4".
        if (!isUpdate) {
            writableSDB.insert("prescription", null, cv);
        }else{
            writableSDB.update("prescription", cv, "id = "+model.id, null);
        }
    }

    /**
     * Newest first by dateadded. Nullable ids are read through isNull, so a SQL NULL becomes a
     * null Integer rather than the 0 that getInt would return, which keeps "not set" distinct from
     * id 0.
     */
    public List<PrescriptionModel> getPrescriptions(String selection) {
        List<PrescriptionModel> res= new ArrayList<>();
        Cursor cursor = readableSDB.query("prescription",
                new String[]{"id","user_id","server_id","local_file_path","doctor_id","consultId",
                        "dateadded","clinic_info","doctor","user","medicines"},
                selection,null,null,null,"dateadded DESC");
        while (cursor.moveToNext()){

            PrescriptionModel model = new PrescriptionModel();
            model.id = cursor.getInt(cursor.getColumnIndex("id"));
            model.serverId = cursor.getLong(cursor.getColumnIndex("server_id"));
            model.userId = cursor.isNull(cursor.getColumnIndex("user_id")) ? null : cursor.getInt(cursor.getColumnIndex("user_id"));
            model.doctorId = cursor.isNull(cursor.getColumnIndex("doctor_id")) ? null : cursor.getInt(cursor.getColumnIndex("doctor_id"));
            model.consultId = cursor.isNull(cursor.getColumnIndex("consultId")) ? null : cursor.getInt(cursor.getColumnIndex("consultId"));
            model.localFile = cursor.isNull(cursor.getColumnIndex("local_file_path")) ? null : cursor.getString(cursor.getColumnIndex("local_file_path"));
            model.dateAdded = cursor.getLong(cursor.getColumnIndex("dateadded"));
            // One try block covers all four blobs. A parse error in an earlier blob skips the
            // later ones for that row, but the model is still added with whatever was already
            // filled in.
            try {
                byte[]clinicInfoJsonblosb = cursor.getBlob(cursor.getColumnIndex("clinic_info"));
                if (clinicInfoJsonblosb != null)
                    model.clinicInfo = ClinicInfoModel.createFromJson(new JSONObject(new String(clinicInfoJsonblosb)));

                byte[]doctorJsonBlob = cursor.getBlob(cursor.getColumnIndex("doctor"));
                if (doctorJsonBlob != null)
                    model.doctor = UserModel.createUserModelFromJSONObject(new JSONObject(new String(doctorJsonBlob)));

                byte[]userJsonBlob = cursor.getBlob(cursor.getColumnIndex("user"));
                if (userJsonBlob != null)
                    model.patient = UserModel.createUserModelFromJSONObject(new JSONObject(new String(userJsonBlob)));

                byte[]medicinesJsonBlob = cursor.getBlob(cursor.getColumnIndex("medicines"));
                if(medicinesJsonBlob != null) {
                    // The medicine list is replaced with a fresh list only when the blob is
                    // present. A stored null leaves model.medicines as the constructor left it.
                    JSONArray jsonArray = new JSONArray(new String(medicinesJsonBlob));
                    model.medicines = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // optJSONObject returns null for elements that are not objects, so such
                        // elements are skipped instead of stopping the loop.
                        JSONObject obj = jsonArray.optJSONObject(i);
                        if (obj != null)
                            model.medicines.add(PrescriptionModel.Medicine.fromJson(obj));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            res.add(model);
        }

        cursor.close();
        return  res;
    }

    /**
     * Deletes every row from each listed table; an empty where text adds no WHERE clause, so all
     * rows go. Each delete is a separate statement with no surrounding transaction, so an error
     * part-way leaves earlier tables emptied and later ones untouched. verify and banktable are
     * not in the list and keep their rows.
     */
    public void resetalldata() {
        //delete messages
        writableSDB.delete("sessionmsg", "", null);

        //delete users
        writableSDB.delete("user", "", null);
        writableSDB.delete("thread", "", null);

        //infections
        writableSDB.delete("issue", "", null);
        writableSDB.delete("issue_files", "", null);
        writableSDB.delete("issue_allocateddocs", "", null);

        //invoices
        writableSDB.delete("invoice", "", null);
        writableSDB.delete("itemtable", "", null);

        //transactions
        writableSDB.delete("transactiontable", "", null);

        //offices
        writableSDB.delete("office_table", "", null);

        //accounts
        writableSDB.delete("accounttable", "", null);

        //med notes
        writableSDB.delete("med_note_Table", "", null);

        //notifications
        writableSDB.delete("notificationtable", "", null);

        //transfer
        writableSDB.delete("transfertable", "", null);

        //qr sessions
        writableSDB.delete("qrbrowser", "", null);

        //feed table
        writableSDB.delete("feed_table", "", null);

        //certification file
        writableSDB.delete("certification_file", "", null);

        //certification table
        writableSDB.delete("certification_table", "", null);

        //version control
        writableSDB.delete("version_table", "", null);

        //server receipts
        writableSDB.delete("server_receipt_queue", "", null);

        //auto responses
        writableSDB.delete("auto_response", "", null);

        //narrative
        writableSDB.delete("narrate", "", null);

        //consultation
        writableSDB.delete("consult_table", "", null);

        //coin records
        writableSDB.delete("coin_records", "", null);

        //payout request
        writableSDB.delete("payout_request", "", null);

        //bmi
        writableSDB.delete("bmi", "", null);

        //symptom checker table
        writableSDB.delete("symptom_config_table", "", null);
        // The symptom checker tables are emptied along with the rest, even though no method in
        // this class writes them.
        writableSDB.delete("symptom_checker_record_table", "", null);
        writableSDB.delete("symptom_checker_symptoms_table", "", null);

        //content cache
        writableSDB.delete("content_cache", "", null);

        //subscription plans
        writableSDB.delete("subscription_plan", "", null);

        //delete prescription
        writableSDB.delete("prescription", "", null);
        // prescription_medicine is cleared alongside prescription; storePrescription itself keeps
        // medicines as a JSON blob in the prescription row.
        writableSDB.delete("prescription_medicine", "", null);
    }


}
