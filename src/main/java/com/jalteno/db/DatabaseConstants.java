/*
 * Holds the string and int constants that the rest of the program reads by name, and runs no logic
 * of its own. Most constants sit in groups that share a prefix, such as user, prescription,
 * thread, session message, invoice, coin record and subscription plan. Each of these groups pairs
 * a *_table value with column-style names. Between the groups sit loose keys, action names and
 * filter names that belong to no table. The class has only static fields and a private
 * constructor, so every value is reached as DatabaseConstants.NAME. Fields declared final with a
 * literal are compile-time constants that Java copies into each class that reads them, so changing
 * one means recompiling those readers; the fields without final are read from this class at run
 * time.
 */
package com.jalteno.db;

/**
 * Static holder only. No method here reads, combines or checks these values, so what each field
 * means is set entirely by the code that reads it. Renaming a field breaks its readers at compile
 * time, while changing a value breaks nothing until run time.
 */
public class DatabaseConstants {

    /**
     * This private constructor is the only one, so no other class can create an instance of this
     * holder or extend it. The class is used purely through its static fields.
     */
    private DatabaseConstants() {
    }

    /**
     * A final String initialised from a literal, so it is a compile-time constant. Each class that
     * reads it holds the text "medapp_log" directly rather than a reference to this field.
     */
    public final static String TAG = "medapp_log";

    /**
     * The declaration is split across two lines. The name and value on the following line belong
     * to this same final field, which is a compile-time constant like the single-line ones.
     */
    public final static String
            databasename = "db";
    /**
     * A final int, so, like the final strings, its number is copied into every class compiled
     * against it. Nothing in this class reads, compares or changes it.
     */
    public final static int databaseversion = 137;

    /**
     * The us_ group starts with its table value "user", which is also the text of the
     * prescription_user_blob constant and of the standalone user field further down. Inside the
     * group every value is distinct. Several values repeat in other groups, though: "id",
     * "coin_cost", "field" and "status" also appear elsewhere. So two constants from different
     * groups can hold equal text, and only the group prefix tells them apart.
     */
    public final static String us_table = "user";
    public final static String us_id = "id";
    /**
     * The server identifier here is spelled "servid", as in ses_msg_serverid. The thread and
     * prescription groups use "server_id" and the certification and invoice groups use "serverid".
     * So each group must use its own constant; retyping the word from another group gives a
     * different string.
     */
    public final static String us_serverid = "servid";
    public final static String us_dermpin = "dermpin";
    public final static String us_phonenumber = "phonenumber";
    public final static String us_firstname = "firstname";
    public final static String us_lastname = "lastname";
    public final static String us_username = "username";
    public final static String us_email = "email";
    public final static String us_rolename = "rolename";
    public final static String us_thumbnail = "thumbnail";
    public final static String us_profilepix = "profilepix";
    /**
     * The value "auth" is shorter than the constant name. The text actually in use is the value,
     * so any lookup built by hand from the constant's name would not match.
     */
    public final static String us_authentication = "auth";
    public final static String us_lastseen = "lastseen";
    public final static String us_gender = "gender";
    public final static String us_datemodified = "datemodified";
    public final static String us_isactivated = "isactivated";
    public final static String us_ratings = "rating";
    public final static String us_coin_cost = "coin_cost";
    public final static String us_isallowautostart = "isallowautostart";
    public final static String us_issynced = "issynced";
    public final static String us_ismine = "ismine";
    public final static String us_livhouse_doctor = "livhouse_doctor";
    public final static String us_status = "status";
    public final static String us_field = "field";
    /**
     * From here on the group switches from "final static" to "static final". Java treats the two
     * orders the same, and both give compile-time constants.
     */
    public static final String us_meta_data = "meta_data";
    public static final String us_is_email_verified = "is_email_verified";
    public static final String us_is_phonenumber_verified = "is_phonenumber_verified";
    /**
     * This constant has no us_ prefix yet sits among the user names. Its value "name" is the same
     * text held by prescription_medicine_name, symptom_config_name, account_name,
     * certification_name, inv_item_name, bank_name, office_companyname and subscription_plan_name.
     */
    public static final String fullname = "name";


    /**
     * The prescription group's values are all distinct within the group. prescription_consult_id
     * holds "consultId", the only value in the group with an uppercase letter. Java string
     * equality is case-sensitive, so "consultid" typed by hand would not equal it.
     */
    public static final String prescription_table = "prescription";
    public static final String prescription_id = "id";
    public static final String prescription_server_id = "server_id";
    public static final String prescription_guid = "guid";
    public static final String prescription_description = "description";
    public static final String prescription_dateadded = "dateadded";
    public static final String prescription_dateupdated = "dateupdated";
    public static final String prescription_consult_id = "consultId";
    public static final String prescription_doctor_id = "doctor_id";
    public static final String prescription_user_id = "user_id";
    public static final String prescription_local_file_path = "local_file_path";
    /**
     * These four constants end in _blob only in their Java names. Their values are plain words
     * ("medicines", "clinic_info", "user", "doctor"). "user" and "doctor" are the same text as the
     * us_table, user, doctor and not_doctor fields, so equal strings come from unrelated
     * constants.
     */
    public static final String prescription_medicines_blob = "medicines";
    public static final String prescription_clinic_info_blob = "clinic_info";
    public static final String prescription_user_blob = "user";
    public static final String prescription_doctor_blob = "doctor";

    /**
     * In this group, prescription_medicine_prescription_id holds "prescription_id". That is a
     * different string from prescription_id in the group above, which holds "id". The two
     * constants are easy to confuse by name, and picking the wrong one silently yields the other
     * text.
     */
    public static final String prescription_medicine_table = "prescription_medicine";
    public static final String prescription_medicine_id = "id";
    public static final String prescription_medicine_server_id = "server_id";
    public static final String prescription_medicine_prescription_id = "prescription_id";
    public static final String prescription_medicine_name = "name";
    public static final String prescription_medicine_dosage = "dosage";
    public static final String prescription_medicine_period = "period";
    public static final String prescription_medicine_dateadded = "dateadded";
    public static final String prescription_medicine_dateupdated = "dateupdated";
    public static final String prescription_medicine_dosage_desc = "dosage_desc";
    public static final String prescription_medicine_schedule_freq = "schedule_freq";
    public static final String prescription_medicine_schedule_meal = "schedule_meal";
    public static final String prescription_medicine_remarks = "remarks";

    /**
     * Unlike most groups, the table value here is the same text as the constant's own name,
     * "symptom_config_table". The record and symptom tables that follow share that pattern.
     */
    public static final String symptom_config_table = "symptom_config_table";
    public static final String symptom_config_id = "id";
    public static final String symptom_config_server_id = "server_id";
    public static final String symptom_config_name = "name";
    public static final String symptom_config_options = "options";
    public static final String symptom_config_type = "type";

    /**
     * This group names its first key "uid" rather than "id". It also spells its dates with
     * underscores ("date_added", "date_updated"), while most groups use "dateadded" and
     * "dateupdated". Code shared between groups cannot assume one spelling.
     */
    public static final String symptom_checker_record_table = "symptom_checker_record_table";
    public static final String symptom_checker_record_uid = "uid";
    public static final String symptom_checker_record_server_id = "server_id";
    public static final String symptom_checker_record_dateadded = "date_added";
    public static final String symptom_checker_record_dateupdated = "date_updated";
    public static final String symptom_checker_record_diagnosis = "diagnosis";

    /**
     * symptom_checker_record_symptoms_checker_record_id holds "checker_record_uid". Its value ends
     * in "uid", the word the record group above uses for its own identifier, whereas this group's
     * own identifier is "id".
     */
    public static final String symptom_checker_record_symptoms_table = "symptom_checker_symptoms_table";
    public static final String symptom_checker_record_symptoms_id = "id";
    public static final String symptom_checker_record_symptoms_symptom = "symptom";
    public static final String symptom_checker_record_symptoms_value = "symptom_value";
    public static final String symptom_checker_record_symptoms_checker_record_id = "checker_record_uid";


    /**
     * The thread group's values are distinct within the group. The thr_otheruser_ constants drop
     * that prefix from their values: thr_otheruser_firstname is just "firstname", the same text as
     * us_firstname. thr_otheruser_meta_data is "user_meta_data", while the user group's meta_data
     * constant is plain "meta_data".
     */
    public static final String thr_table = "thread";
    public static final String thr_id = "id";
    public static final String thr_serverid = "server_id";
    public static final String thr_otheruser_firstname = "firstname";
    public static final String thr_otheruser_username = "username";
    public static final String thr_otheruser_lastname = "lastname";
    public static final String thr_otheruser_role = "role";
    public static final String thr_otheruser_id = "user_id";
    public static final String thr_otheruser_profile = "profile";
    public static final String thr_otheruser_profile_thumbnail = "thumbnail";
    public static final String thr_otheruser_field = "field";
    public static final String thr_otheruser_meta_data = "user_meta_data";
    public static final String thr_otheruser_field_id = "field_id";
    public static final String thr_coin_cost = "coin_cost";
    /**
     * thr_lastmsg holds "lastmsgid", so the stored word carries an "id" suffix that the constant
     * name does not.
     */
    public static final String thr_lastmsg = "lastmsgid";
    public static final String thr_ismine = "ismine";
    public static final String thr_draft = "draft";
    public static final String thr_dateadded = "dateadded";
    public static final String thr_dateupdated = "dateupdated";

    /**
     * The account group calls its creation time "datetime" under the name account_dateadded, where
     * most groups use "dateadded". account_bank_code is "bank_code", while the bank group's own
     * code constant is just "code".
     */
    public final static String account_table = "accounttable";
    public final static String account_id = "id";
    public final static String account_number = "number";
    public final static String account_name = "name";
    public final static String account_bank_code = "bank_code";
    public final static String account_dateadded = "datetime";
    public final static String account_bank_name = "bank_name";
    public final static String account_dateupdated = "dateupdated";

    /**
     * The narate table constant is declared after its first column names. Static final fields set
     * from literals are compile-time constants, so declaration order has no effect on the values
     * any reader sees.
     */
    public final static String narate_id = "id";
    public final static String narate_intent = "nasdsrate";
    public final static String narate_inchat = "narrate_inchat";
    public static final String narate_table = "narrate";
    public final static String narate_show_create_invoice_tutorial = "show_create_invoice_tutorial";
    public final static String narate_show_invoice_pay_tutorial = "show_invoice_pay_tutorial";
    public final static String narate_show_request_payout_tutorial = "show_request_payout_tutorial";
    public final static String narate_show_coins_pay_tutorial = "show_coins_pay_tutorial";

    /**
     * The session message group holds both a table value ("sessionmsg") and a column-style ses_msg
     * value ("msg"). Code needs ses_msg_table for the former; ses_msg alone is not the table text.
     */
    public final static String ses_msg_table = "sessionmsg";
    public final static String ses_msg = "msg";
    public final static String ses_msg_id = "id";
    public final static String ses_msg_serverid = "servid";
    public final static String ses_msg_type_id = "msgtypeid";
    public final static String ses_msg_type_value = "msgtypevalue";
    public final static String ses_msg_dateadded = "dateadded";
    public final static String ses_msg_infectionid = "infectionid";
    public final static String ses_msg_filelink = "filelink";
    public final static String ses_msg_mediatype = "msgid";
    public final static String ses_msg_islocal = "islocal";
    public final static String ses_msg_invoiceid = "invoiceid";
    public final static String ses_msg_prescription_id = "prescriptionid";
    public final static String ses_msg_ismine = "ismine";
    public final static String ses_msg_guid = "msgguid";
    public final static String ses_msg_isread = "isread";
    public final static String ses_msg_datesent = "datesent";
    public final static String ses_msg_datedelivered = "datedelivered";
    public final static String ses_msg_dateread = "dateread";
    public final static String ses_msg_isdelivered = "isdelivered";
    /**
     * ses_msg_conv_username holds plain "username", the same text as us_username and
     * thr_otheruser_username. Only the constant name marks it as belonging to the session message
     * group.
     */
    public final static String ses_msg_conv_username = "username";
    public final static String ses_msg_videoid = "videoid";
    /**
     * The four video-call constants share the value prefix "vidcall_". The constant names spell
     * "videocall" in full, so searching the values for "videocall" finds none of them.
     */
    public final static String ses_msg_videocall_starttime = "vidcall_starttime";
    public final static String ses_msg_videocall_endtime = "vidcall_endtime";
    public final static String ses_msg_videocall_resp = "vidcall_resp";
    public final static String ses_msg_videocall_respval = "vidcall_resp_val";
    public final static String ses_msg_threadid = "threadid";
    public final static String ses_msg_convid = "convid";


    /**
     * The certification group copies user details into columns whose values join "user" to the
     * field with no separator, for example "userfirstname" and "userthumbnail". The user group
     * keeps these fields separately as "firstname" and "thumbnail". certification_serverid is
     * "serverid", without the underscore the prescription group uses.
     */
    public static final String certification_table = "certification_table";
    public static final String certification_id = "id";
    public static final String certification_guid = "guid";
    public static final String certification_state = "state";
    public static final String certification_progress = "progress";
    public static final String certification_ismine = "ismine";
    public static final String certification_isuploaded = "isuploaded";
    public static final String certification_islocal = "islocal";
    public static final String certification_dateadded = "dateadded";
    public static final String certification_localfile = "localfile";
    public static final String certification_serverfile = "serverfile";
    public static final String certification_serverid = "serverid";
    public static final String certification_name = "name";
    public static final String certification_issuer = "issuer";
    public static final String certification_description = "description";
    public static final String certification_dateissued = "dateissued";
    public static final String certification_expirydate = "expirydate";
    public static final String certification_mediatype = "mediatype";
    public static final String certification_localthumbnail = "localthumbnail";
    public static final String certification_serverthumbnail = "serverthumbnail";
    public static final String certification_user_id = "userid";
    public static final String certification_user_firstname = "userfirstname";
    public static final String certification_user_lastname = "userlastname";
    public static final String certification_user_username = "userusername";
    public static final String certification_user_email = "useremail";
    public static final String certification_user_role = "userrole";
    public static final String certification_user_thumbnail = "userthumbnail";
    public static final String certification_user_profile = "userprofile";


    /**
     * The certification file group holds both certificationguid and certificationid, two distinct
     * values. Either can be the link to a certification row, depending on which one the reading
     * code chooses.
     */
    public final static String certification_file_table = "certification_file";
    public final static String certification_file_id = "id";
    public final static String certification_file_certificationguid = "certificationguid";
    public final static String certification_file_certificationid = "certificationid";
    public final static String certification_file_localfile = "localfile";
    public final static String certification_file_serverfile = "serverfile";
    public final static String certification_file_dateadded = "dateadded";
    public final static String certification_file_isuploaded = "isuploaded";
    public final static String certification_file_mediatype = "mediatype";
    public final static String certification_file_serverthumbnail = "serverthumbnail";
    public final static String certification_file_localthumbnail = "localthumbnail";

    /**
     * This group, issue_file and issue all define infectionid and infectionguid constants with
     * identical text ("infectionid", "infectionguid"). ses_msg_infectionid also holds
     * "infectionid".
     */
    public static final String issue_allocated_docs_table = "issue_allocateddocs";
    public static final String issue_allocated_docs_id = "id";
    public static final String issue_allocated_docs_infectionid = "infectionid";
    public static final String issue_allocated_docs_infectionguid = "infectionguid";
    public static final String issue_allocated_docs_docid = "docid";
    public static final String issue_allocated_docs_docusername = "docusername";
    public static final String issue_allocated_docs_docfullname = "docfullname";
    public static final String issue_allocated_docs_issent = "issent";
    public static final String issue_allocated_docs_dateadded = "dateadded";
    public static final String issue_allocated_docs_datesent = "datesent";

    public static final String issue_file_table = "issue_files";
    public static final String issue_file_id = "id";
    public static final String issue_file_infectionid = "infectionid";
    public static final String issue_file_infectionguid = "infectionguid";
    public static final String issue_file_serverfile = "serverfile";
    public static final String issue_file_localfile = "localfile";
    public static final String issue_file_dateadded = "dateadded";
    public static final String issue_file_isuploaded = "isuploaded";
    public static final String issue_file_dateuploaded = "dateuploaded";

    /**
     * The issue group keeps both a progress value ("progress") and a progress state
     * ("progressstate") as separate names. issue_doctor is the short "doc".
     */
    public static final String issue_table = "issue";
    public static final String issue_id = "id";
    public static final String issue_infectionid = "infectionid";
    public static final String issue_infectionguid = "infectionguid";
    public static final String issue_message = "message";
    public static final String issue_doctor = "doc";
    public static final String issue_datecompleted = "datecompleted";
    public static final String issue_progress_value = "progress";
    public static final String issue_progress_state = "progressstate";
    public static final String issue_isauto = "isauto";
    public static final String issue_dateadded = "dateadded";
    public static final String issue_issucessfull = "issucessful";

    /**
     * The invoice group's type is split over three values: "typename", "typeid" and "typevalue".
     * inv_conversationid holds "convid", the same text as ses_msg_convid and
     * med_note_conversation_id.
     */
    public final static String inv_table = "invoice";
    public final static String inv_id = "id";
    public final static String inv_guid = "guid";
    public final static String inv_conversationid = "convid";
    public final static String inv_state = "state";
    public final static String inv_progress = "progress";
    public final static String inv_invoicetype = "typename";
    public final static String inv_issuccesful = "successful";
    public final static String inv_fromaddress = "fromaddress";
    public final static String inv_destinationaddress = "destinationaddress";
    public final static String inv_currency = "currency";
    public final static String inv_ownerusername = "ownerusername";
    public final static String inv_recieverusername = "recieverusername";
    public final static String inv_invoicedate = "invoicedate";
    public final static String inv_paydate = "paydate";
    public final static String inv_total = "total";
    public final static String inv_invoicetype_id = "typeid";
    public final static String inv_invoicetype_value = "typevalue";
    public final static String inv_islocal = "islocal";
    public final static String inv_service_fee = "servicefee";
    public final static String inv_serverid = "serverid";
    public final static String inv_ispaid = "ispaid";
    public final static String inv_terms = "terms";
    public final static String inv_logo = "logo";
    /**
     * These last two invoice values use underscores ("is_hidden", "is_template"). The earlier
     * flags in the group do not ("ispaid", "islocal"), so flag names cannot be built from one
     * pattern.
     */
    public final static String inv_is_hidden = "is_hidden";
    public final static String inv_istemplate = "is_template";


    /**
     * The item group keeps two invoice links: inv_item_invoice_id ("invoiceid") and
     * inv_item_localinvoiceid ("localinvoiceid"). It also has separate price, qty and cost values;
     * nothing in this class derives one from the others.
     */
    public static final String inv_item_table = "itemtable";
    public static final String inv_item_id = "id";
    public static final String inv_item_guid = "guid";
    public static final String inv_item_serverid = "serverid";
    public static final String inv_item_invoice_id = "invoiceid";
    public static final String inv_item_localinvoiceid = "localinvoiceid";
    public static final String inv_item_price = "price";
    public static final String inv_item_qty = "qty";
    public static final String inv_item_description = "description";
    public static final String inv_item_name = "name";
    public static final String inv_item_currency = "currency";
    public static final String inv_item_cost = "cost";

    /**
     * The payout request group stores currency three ways: "currency", "currency_id" and
     * "currency_code". payout_req_currencyId is camel-case only in its Java name; its value uses
     * an underscore.
     */
    public final static String payout_req_table = "payout_request";
    public final static String payout_req_id = "id";
    public final static String payout_req_serverid = "serverid";
    public final static String payout_req_tid = "tid";
    public final static String payout_req_dateadded = "dateadded";
    public final static String payout_req_dateaggreed = "dateagreed";
    public final static String payout_req_isagreed = "isagreed";
    public final static String payout_req_isattendedto = "isattendedto";
    public final static String payout_req_dateattendedto = "dateattendedto";
    public final static String payout_req_isconfirmed = "isconfirmed";
    public final static String payout_req_notes = "notes";
    public final static String payout_req_amount = "amount";
    public final static String payout_req_currency = "currency";
    public final static String payout_req_currencyId = "currency_id";
    public final static String payout_req_currencyCode = "currency_code";


    /**
     * The verify group's values are all lowercase words without separators, such as "purchasetime"
     * and "devpayload". They are distinct within the group.
     */
    public final static String verify_table = "verify";
    public final static String verify_id = "id";
    public final static String verify_bundle_id = "bundleid";
    public final static String verify_product_id = "productid";
    public final static String verify_coincount = "coincount";
    public final static String verify_orderid = "orderid";
    public final static String verify_packagename = "packagename";
    public final static String verify_purchasetime = "purchasetime";
    public final static String verify_devpayload = "devpayload";
    public final static String verify_token = "token";

    /**
     * Another two-line declaration; trans_table's value sits on the following line. The group's
     * date constant is named trans_date but holds "dateadded".
     */
    public final static String
            trans_table = "transactiontable";
    public final static String trans_id = "id";
    public final static String trans_serverid = "serverid";
    public final static String trans_invid = "invoiceid";
    public final static String trans_date = "dateadded";
    public final static String trans_amount = "amount";
    public final static String trans_transactionid = "transactionid";
    public final static String trans_last4digits = "last4digits";
    public final static String trans_status = "status";
    public final static String trans_notes = "notes";
    public final static String trans_currency = "currency";

    /**
     * The transfer group shares "invoiceid", "amount", "notes" and "currency" with the transaction
     * group above. Equal text across these two groups does not identify which table a name belongs
     * to.
     */
    public static final String transfer_table = "transfertable";
    public static final String transfer_id = "id";
    public static final String transfer_serverid = "serverid";
    public static final String transfer_invoiceid = "invoiceid";
    public static final String transfer_transid = "transid";
    public static final String transfer_dateadded = "dateadded";
    public static final String transfer_dateattendedto = "dateupdated";
    public static final String transfer_isagreed = "isagreeed";
    public static final String transfer_isattendedto = "isattendedto";
    public static final String transfer_isconfirmed = "isconfirmed";
    public static final String transfer_amount = "amount";
    public static final String transfer_notes = "notes";
    public static final String transfer_type = "type";
    public static final String transfer_currency = "currency";

    /**
     * The infection group is written one declaration per two lines. inf_uploaddate holds
     * "dateadded", the same word most groups use for their creation time.
     */
    public final static String
            inf_table = "infection";
    public final static String
            inf_id = "id";
    public final static String
            inf_description = "description";
    public final static String
            inf_mediapath = "mediapath";
    public final static String
            inf_uploaddate = "dateadded";
    public final static String
            inf_issuccessful = "issuccessful";

    /**
     * The auto response group spells its dates with underscores ("date_added", "date_updated"), as
     * the symptom checker groups do. Its enabled and synced flags are written without them.
     */
    public final static String
            autoresponse_table = "auto_response";
    public final static String autoresponse_id = "id";
    public final static String autoresponse_guid = "guid";
    public final static String autoresponse_serverid = "serverid";
    public final static String autoresponse_message = "message";
    public final static String autoresponse_is_enabled = "isenabled";
    public final static String autoresponse_is_synced = "issynced";
    public final static String autoresponse_dateupdated = "date_updated";
    public final static String autoresponse_dateadded = "date_added";

    /**
     * Not final, so this is not a compile-time constant. Readers load the field's current value at
     * run time, and it cannot serve as a switch case label.
     */
    public static String certification_progress_value = "certification_progress";

    /**
     * url holds "intent_url", exactly the same text as the intent_url field declared further down.
     * Either constant produces the same key.
     */
    public static final String url = "intent_url";

    /**
     * The qr group's login flag is stored as "login" and its expiry as "expiredate". Neither
     * follows the constant names qr_isloggedin and qr_expiry_date.
     */
    public static final String qr_table = "qrbrowser";
    public static final String qr_id = "id";
    public static final String qr_code = "code";
    public static final String qr_isloggedin = "login";
    public static final String qr_expiry_date = "expiredate";
    public static final String qr_dateadded = "dateadded";
    public static final String qr_lastseen = "lastseen";
    public static final String qr_device_details = "devicedetails";


    /**
     * A plain static field rather than a constant. It holds the same text as us_table and
     * prescription_user_blob, and readers load it at run time.
     */
    public static String user = "user";

    public static final String read_reciept = "read_receipt";

    /**
     * fail_network and success are non-final as well. Their values are read from this class at run
     * time rather than copied into callers.
     */
    public static String fail_network = "fail_network";
    public static String success = "success";

    /**
     * The photo viewer keys reuse words found in table groups: "localfile" and "serverfile" are
     * also the certification and issue file column values. "title" and "details" appear only here.
     */
    public static String photoviewer_title = "title";
    public static String photoviewer_details = "details";
    public static String photoviewer_local_file = "localfile";
    public static String photoviewer_server_file = "serverfile";
    public static String crop_image_uri = "crop_image_uri";

    /**
     * The feed group copies author details into "author"-prefixed values, the same scheme the med
     * note group uses. It also keeps its own ismine, islocal and isuploaded flags as separate
     * values.
     */
    public static final String feed_table = "feed_table";
    public static final String feed_id = "id";
    public static final String feed_uid = "uid";
    public static final String feed_author_id = "authorid";
    public static final String feed_author_firstname = "authorfirstname";
    public static final String feed_author_lastname = "authorlastname";
    public static final String feed_author_username = "authorusername";
    public static final String feed_author_role = "authorrole";
    public static final String feed_author_email = "authoremail";
    public static final String feed_author_thumbnail = "authorthumbnail";
    public static final String feed_author_profile = "authorprofile";
    public static final String feed_thumbnail = "thumbnail";
    public static final String feed_caption = "caption";
    public static final String feed_mediatype = "mediatype";
    public static final String feed_content = "content";
    public static final String feed_media = "media";
    public static final String feed_likes = "likes";
    public static final String feed_replies = "replies";
    public static final String feed_dateadded = "dateadded";
    public static final String feed_dateupdated = "dateupdated";
    public static final String feed_ismine = "ismine";
    public static final String feed_isliked = "isliked";
    public static final String feed_isuploaded = "isuploaded";
    public static final String feed_islocal = "islocal";

    /**
     * intent_url and url above hold the same text, so the two constants are interchangeable
     * wherever they are compared.
     */
    public final static String
            intent_url = "intent_url";
    /**
     * The notification group keeps two identifiers: notification_id ("id") and
     * notification_notificationid ("notificationid"). notification_isread holds "read" rather than
     * "isread".
     */
    public static final String
            notification_table = "notificationtable";
    public final static String notification_id = "id";
    public final static String notification_content = "content";
    public final static String notification_type = "type";
    public static final String notification_notificationid = "notificationid";
    public final static String notification_dateadded = "dateadded";
    public final static String notification_isdeleted = "isdeleted";
    public final static String notification_isread = "read";
    public final static String notification_dateread = "dateread";
    public final static String notification_caption = "caption";
    public final static String notification_data = "data";
    /**
     * Declared without final, unlike the rest of its group. Its value carries a "not_" prefix that
     * no other notification value has.
     */
    public static String notification_voucher = "not_voucher";

    /**
     * office_companyname holds "name", and the group's values otherwise match their constant
     * names. office_lat and office_lng are separate string keys.
     */
    public final static String
            office_table = "office_table";
    public static final String office_id = "id";
    public final static String office_companyname = "name";
    public final static String office_address = "address";
    public final static String office_username = "username";
    public final static String office_coin_cost = "coin_cost";
    public final static String office_lat = "lat";
    public final static String office_lng = "lng";
    public final static String office_logo = "logo";
    public static final String office_is_show_licenses = "is_show_licenses";

    /**
     * These three intent keys are non-final. They are read from this class at run time and cannot
     * be switch case labels.
     */
    public static String intent_incoming_activity = "incoming_activity";
    public static String intent_restrict_message = "restrict_message";
    public static String intent_role = "intent_role";

    /**
     * The med note table value is "med_note_Table" with an uppercase T. Java string comparison is
     * case-sensitive, so only this exact spelling equals it.
     */
    public final static String
            med_note_table = "med_note_Table";
    public final static String med_note_id = "id";
    public final static String
            med_note_guid = "guid";
    public final static String
            med_note_conversation_id = "convid";
    public final static String
            med_note_notes = "notes";
    public final static String
            med_note_caption = "caption";
    public final static String
            med_note_author_id = "authorid";
    public final static String
            med_note_author_firstname = "authorfirstname";
    public final static String
            med_note_author_lastname = "authorlastname";
    public final static String
            med_note_author_username = "authorusername";
    public final static String
            med_note_serverid = "serverid";
    public final static String
            med_note_dateadded = "dateadded";
    public final static String
            med_note_dateupdated = "dateupdated";
    public final static String
            med_note_username = "username";
    /**
     * med_note_isedit sits in the med note group but, unlike the group's other names, is declared
     * without final.
     */
    public static String
            med_note_isedit = "isedit";

    /**
     * The not_ values are plain words. not_doctor holds "doctor", the same as the doctor field
     * below. not_settings holds "patient_settings", which differs from its constant name.
     */
    public static final String not_chat_session = "chatsession";
    public static final String not_explore = "explore";
    public static final String not_doctor = "doctor";
    public static final String not_infection = "infection";
    public static final String not_settings = "patient_settings";

    /**
     * These first three intent filter names are final and keep their values exactly as written.
     * The filter names declared later, from the new notification filter onward, are non-final
     * fields.
     */
    public static final String
            intent_filter_update_upload_item = "dadfasdf_update_uploaditem";
    public static final String
            intent_filter_video_call_accepted = "asfdadfasd_vidcall_accepted";
    public final static String
            intent_filter_message_sent = "safdasfasdf_messagesent";

    public final static String
            intent_filter_messages_new_message = "dsafrdad_newmessage";

    public static final String
            intent_filter_message_failed = "sdafsdafsad_messagefailed";

    /**
     * male, female and doctor are non-final fields holding lowercase words. A comparison against
     * user-supplied text only matches when that text is in the same case.
     */
    public static String male = "male";
    public static String female = "female";
    public static String doctor = "doctor";

    public static String coin_payout_request = "payout";

    /**
     * pay_coins is 1 and pay_invoice is 2. Because the two values differ, one int can tell the two
     * cases apart. Being non-final, they cannot be used as switch case labels.
     */
    public static int
            pay_coins = 1;
    public static int pay_invoice = 2;

    /**
     * The coin record group keeps credit, pending and debit as three separate values. Nothing in
     * this class relates them to one another.
     */
    public final static String
            coin_rec_table = "coin_records";
    public final static String coin_rec_id = "id";
    public final static String
            coin_rec_serverid = "serverid";
    public final static String coin_rec_credit = "credit";
    public final static String coin_rec_pending = "pending";
    public final static String coin_rec_debit = "debit";
    public final static String coin_rec_dateadded = "dateadded";
    public final static String coin_rec_notes = "notes";
    public final static String coin_rec_consultId = "consultid";


    /**
     * These three coin values use underscores ("buy_consult", "card_purchase",
     * "voucher_purchase"). They share no text with the coin record columns.
     */
    public static final String coin_buy_consult = "buy_consult";
    public static final String coin_card_purchase = "card_purchase";
    public static final String coin_voucher_purchase = "voucher_purchase";

    /**
     * The server receipt group stores its sent flag as "sent" and its dates as "date_added" and
     * "date_sent". server_receipt_data holds "data", the same text as notification_data.
     */
    public final static String
            server_receipt_table = "server_receipt_queue";
    public final static String server_receipt_id = "id";
    public final static String
            server_receipt_guid = "guid";
    public final static String server_receipt_type = "type";
    public final static String
            server_receipt_dateadded = "date_added";
    public final static String server_receipt_datesent = "date_sent";
    public final static String
            server_receipt_data = "data";
    public final static String server_receipt_messageid = "messageid";
    public final static String
            server_receipt_is_sent = "sent";

    public static String registration_option_field = "registration_field";
    public static String registration_option_type = "registration_type";

    /**
     * The open-action values follow no single pattern. Some are hyphenated words ("coin-records",
     * "consultation-records", "report-problem", "auto-responder", "buy-credits"), some are single
     * words, and some repeat their own constant name. Among the open-action names, only
     * intent_action_open_payout_request is final.
     */
    public static String
            intent_action_open_prescriptions = "prescriptions";
    public static String
            intent_action_open_invoices = "invoices";
    public static String
            intent_action_open_coin_records = "coin-records";
    public final static String
            intent_action_open_payout_request = "intent_action_open_payout_request";
    public static String
            intent_action_open_personal_profile = "intent_action_open_personal_profile";
    /**
     * intent_action_open_profile holds "profile", the same text as thr_otheruser_profile.
     */
    public static String
            intent_action_open_profile = "profile";
    public static String
            intent_action_open_transactions = "transactions";
    public static String
            intent_action_open_consultation_records = "consultation-records";
    /**
     * intent_action_open_bmi holds "bmi", the same text as bmi_table further down.
     */
    public static String
            intent_action_open_bmi = "bmi";
    public static String
            intent_action_open_bank_account = "intent_action_open_bank_account";
    public static String
            intent_action_open_transfers = "intent_action_open_transfers";
    public static String
            intent_action_open_requests = "requests";
    public static String
            intent_action_open_qr = "qr";
    public static String
            intent_action_open_report_problem = "report-problem";

    public static String
            intent_action_open_tutorials = "tutorials";

    public static String
            intent_action_open_blog = "blog";

    public static String
            intent_action_open_auto_responder = "auto-responder";

    public static String
            intent_action_open_buy_credits = "buy-credits";

    public static String
            intent_action_open_v_office = "intent_action_open_v_office";

    public static String
            intent_action_open_session = "intent_action_open_session";

    public static String
            intent_action_open_v_certification = "certification";

    public static String
            intent_action_open_promo = "open_promo";

    public static String
            intent_action_open_pregnancy_checker = "open_pregnancy_checker";

    public static String item_position = "item_position";

    /**
     * In the verify-account set only intent_verify_account_provider and intent_verify_account_type
     * are final. The two type values, "email" and "phonenumber", equal the user group's us_email
     * and us_phonenumber values.
     */
    public final static String
            intent_verify_account_provider = "intent_verify_account_provider";
    public static String
            status_online = "status_online";
    public static String
            status_lastseen = "status_lastseen";
    public static String
            status_conversationid = "status_conversationid";
    /**
     * The two return keys drop "verify_account" from their values: they hold
     * "intent_return_doctor_home" and "intent_return_patient_home", and
     * intent_verify_account_return holds "intent_return".
     */
    public static String
            intent_verify_account_return_doctor_home = "intent_return_doctor_home";
    public static String
            intent_verify_account_return_patient_home = "intent_return_patient_home";
    public static String
            intent_verify_account_return = "intent_return";
    public static final String
            intent_verify_account_type = "intent_verify_account_type";
    public static String
            intent_verify_account_type_email = "email";
    public static String
            intent_verify_account_type_phonenumber = "phonenumber";

    public static String
            intent_action_open_manage_subscriptions = "open_manage_subscriptions";
    /**
     * The three command values are lowercase words without separators ("viewcommand",
     * "openpatientdoctorlist", "opennormal"). They are non-final fields.
     */
    public static String
            intent_open_home_view_command = "viewcommand";
    public static String
            intent_open_patient_doctor_list_command = "openpatientdoctorlist";
    public static String
            intent_open_normal_command = "opennormal";

    /**
     * review, the promo keys and rating further down are non-final plain words. rating holds
     * "rating", the same text as us_ratings.
     */
    public static String
            review = "review";
    public static String promo_description = "promo_description";
    public static String
            promo_code = "promo_code";
    public static String
            promo_code_first_consultation = "first_consultation";
    public static String
            intent_filter_video_call_receive_participant_token = "video_call_receive_participant_token";
    public static String
            participant_token = "participant_token";

    public static String
            intent_change_password_c = "c";
    public static String
            intent_change_password_view = "view";
    public static String
            intent_change_password_provider = "provider";

    public static String
            rating = "rating";

    /**
     * These video-call filter names share the "vidcall_" value prefix with the session message
     * columns. They are non-final, so they are read at run time.
     */
    public static String intent_filter_receive_sent_rtc_sdp_req = "vidcall_recieve_rtc_sdp";
    public static String intent_filter_notify_call_accepted = "vidcall_call_accepted";
    public static String intent_filter_rtc_success = "vidcall_rtc_success";
    public static String intent_filter_rtc_error = "vidcall_rtc_error";
    public static String intent_filter_video_call_notifysdpans = "vidcall_notify_ans";
    public static String intent_filter_video_call_notify_endcall = "vidcall_notify_end_call";

    /**
     * From here the intent filter names are non-final. The earlier filter constants are final, so
     * the two sets differ in whether callers hold a copied value or read the field.
     */
    public static String
            intent_filter_new_notification = "newnotification";
    public static String
            intent_filter_update_session_list = "updatesessionlist";
    public static String
            intent_filter_online_status = "askldfjaksdjf_onlinestatus";
    public static String
            intent_filter_consultation_state = "intent_filter_consultation_state_changed";
    public static String
            intent_filter_infection_upload_filter = "adfafsa_infection_upload_filter";
    public static String
            intent_filter_upload_certification = "upload_certification";

    public static String
            video_call_sdp = "sdp";
    public static String
            video_call_initiator = "adadfs_vidcall_initiator";
    public static String
            intent_filter_video_call_canceld = "adfasfd_vidcall_canceld";
    public static String
            intent_filter_video_call_connected = "adfadfa_vidcall_connected";
    public static String
            intent_filter_video_call_rejected = "adfadsfa_vidcall_rejected";

    /**
     * The consult group's cost is stored as "coincost", while the user, thread and office groups
     * use "coin_cost". consult_start_time, consult_end_time and consult_seconds are three separate
     * values; nothing here computes one from the others.
     */
    public final static String consult_table = "consult_table";
    public final static String consult_id = "id";
    public final static String consult_serverid = "serverid";
    public final static String consult_fromid = "fromid";
    public final static String consult_guid = "guid";
    public final static String consult_toid = "toid";
    public final static String consult_dateadded = "dateadded";
    public final static String consult_iscancelled = "iscancelled";
    public final static String consult_daterespondedto = "daterespondedto";
    public final static String consult_isrespondedto = "isrespondedto";
    public final static String consult_datecancelled = "datecancelled";
    public final static String consult_isaccepted = "isaccepted";
    public final static String consult_isdone = "isdone";
    public final static String consult_cost = "coincost";
    public final static String consult_inv_id = "invid";
    public final static String consult_start_time = "start_time";
    public final static String consult_end_time = "end_time";
    public final static String consult_seconds = "seconds";

    /**
     * The bank group's name and code values are plain "name" and "code". The account group refers
     * to a bank with "bank_code" and "bank_name".
     */
    public static final String bank_table = "banktable";
    public static final String bank_id = "id";
    public static final String bank_name = "name";
    public static final String bank_code = "code";
    public static final String bank_dateadded = "dateadded";
    public static final String bank_dateupdated = "dateupdated";

    public static String intent_filter_upload_invoice = "adfasfd_upload_invoice";

    /**
     * bmi_table holds "bmi", the same text as intent_action_open_bmi. bmi_issynced is "is_synced",
     * with an underscore that us_issynced ("issynced") lacks.
     */
    public static final String bmi_table = "bmi";
    public static final String bmi_id = "id";
    public static final String bmi_value = "bmi_value";
    public static final String bmi_issynced = "is_synced";
    public static final String bmi_dateadded = "date_added";

    /**
     * The payment and activity keys are non-final fields. intent_explore_search and
     * intent_explore_immediate_search below are final, and the latter holds
     * "intent_immediate_search", without "explore".
     */
    public static String make_payment_expecting_result = "make_payment_expecting_result";
    public static String start_activity_request_tag = "start_activity_tag";
    public static String make_payment_title = "make_payment_title";
    public final static String
            intent_explore_search = "intent_explore_search";
    public final static String
            intent_explore_immediate_search = "intent_immediate_search";

    /**
     * subscription_plan_value is declared before the table constant but is unaffected by that
     * order. Its value "value" is the same text as content_cache_value. The group spells every
     * multi-word value with underscores.
     */
    public static final String subscription_plan_value = "value";
    public static final String subscription_plan_table = "subscription_plan";
    public static final String subscription_plan_id = "id";
    public static final String subscription_plan_name = "name";
    public static final String subscription_plan_server_id = "server_id";
    public static final String subscription_plan_store_type = "store_type";
    public static final String subscription_plan_store_code = "store_code";
    public static final String subscription_plan_logo = "logo";
    public static final String subscription_plan_subscription_type = "subscription_type";
    public static final String subscription_plan_subscription_coin_package = "coin_package";
    public static final String subscription_plan_subscription_duration = "duration";
    public static final String subscription_plan_subscription_date_added = "date_added";
    public static final String subscription_plan_subscription_date_updated = "date_updated";
    public static final String subscription_plan_subscription_consult_discount = "consult_discount";
    public static final String subscription_plan_subscription_lab_test_discount = "lab_test_discount";
    public static final String subscription_plan_subscription_date_subscribed = "date_subscribed";
    public static final String subscription_plan_subscription_date_cancelled = "date_cancelled";
    public static final String subscription_plan_subscription_is_active = "is_active";
    public static final String subscription_plan_subscription_is_subscribed = "is_subscribed";
    public static final String subscription_plan_subscription_is_cancelled = "is_cancelled";
    public static final String subscription_plan_subscription_consult_duration = "consultation_duration";
    public static final String subscription_plan_subscription_cost = "cost";
    public static final String subscription_plan_subscription_currency_code = "currency_code";
    public static final String subscription_plan_subscription_benefits = "benefits";
    public static final String subscription_plan_subscription_expiry_date = "expiry_date";
    public static final String subscription_plan_subscription_is_renewable = "is_renewable";
    public static final String subscription_plan_subscription_has_info_text = "has_info_text";
    public static final String subscription_plan_subscription_info_text = "info_text";
    public static final String subscription_plan_subscription_allow_video_call = "allow_video_call";

    /**
     * The two symptom checker type values begin with the full text of the key symptom_checker_type
     * and then add "_general" or "_pregnancy". A prefix test on the key's text therefore matches
     * all three values.
     */
    public static String symptom_checker_type = "symptom_checker_type";
    public static String symptom_checker_type_general = "symptom_checker_type_general";
    public static String symptom_checker_type_pregnancy = "symptom_checker_type_pregnancy";
    public static String state_changed_reason = "state_changed_reason";

    /**
     * The version group keeps each version twice, once as "latest_version" or
     * "minimum_supported_version" and once with a "_number" suffix. Nothing here says how the
     * paired values relate.
     */
    public static final String
            version_table = "version_table";
    public static final String
            version_id = "id";
    public static final String
            version_serverid = "serverid";
    public static final String
            version_latest_version = "latest_version";
    public static final String
            version_latest_version_number = "latest_version_number";
    public static final String
            version_minimum_supported_version = "minimum_supported_version";
    public static final String
            version_minimum_supported_version_number = "minimum_supported_version_number";

    /**
     * Two final keys named under consult but held outside the consult table group. Their values
     * ("pay_type_n", "pay_type_val") appear nowhere else in the class.
     */
    public static final String consult_pay_type_n = "pay_type_n";
    public static final String consult_pay_type_val = "pay_type_val";

    /**
     * The content cache group keys entries by "key" and also has a "uid" value. "value" here is
     * the same text as subscription_plan_value.
     */
    public static final String content_cache_table = "content_cache";
    public static final String content_cache_key = "key";
    public static final String content_cache_value = "value";
    public static final String content_cache_uid = "uid";
    public static final String content_cache_date_added = "date_added";
    public static final String content_cache_date_updated = "date_updated";

    /**
     * Non-final like the other activity keys. Its value repeats the constant's own name.
     */
    public static String activity_should_return_result = "activity_should_return_result";

}
