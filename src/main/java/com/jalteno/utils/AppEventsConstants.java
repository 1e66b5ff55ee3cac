/*
 * Holds the fixed string names of logged app events and the parameter keys attached to them. Every
 * member is a public static final String literal, so the class keeps no state and needs no call
 * order. Most names mark a screen being shown, while the later groups mark purchase, subscription
 * and checkout steps. Because each value is a compile-time constant, Java copies it into every
 * class that reads it, so a changed value reaches those callers only after they are recompiled.
 */
package com.jalteno.utils;

/**
 * Event names and parameters for app event logging.
 */
public class AppEventsConstants {
    // Log entry Names

    public static final String EVENT_NAME_LOGIN_ACTIVITY = "Login";
    /**
     * Each value is the exact name that gets recorded, so editing one gives every later event a
     * new name and leaves earlier events under the old one.
     */
    public static final String EVENT_NAME_REGISTER_ACTIVITY = "Register";
    public static final String EVENT_NAME_VERIFY_ACCOUNT_ACTIVITY = "Verify_Account";
    public static final String EVENT_NAME_PASSWORD_RESET_ACTIVITY = "Password_Reset";
    public static final String EVENT_NAME_VIEW_PROFILE_ACTIVITY = "View_Profile";
    public static final String EVENT_NAME_ADD_CERTIFICATION_PAGE = "Add_Certification";
    public static final String EVENT_NAME_ADD_CERTIFICATION_UPLOADED = "Add_Crt_Uploaded";
    public static final String EVENT_NAME_BANK_ACCOUNT_ACTIVITY = "Bank_Account";
    /**
     * The value reads Consultation_Credit_Records although the constant says COIN, so search
     * callers by the value string as well as by the constant name.
     */
    public static final String EVENT_NAME_COIN_RECORDS_ACTIVITY = "Consultation_Credit_Records";
    public static final String EVENT_NAME_CONNECT_WEARABLE_ACTIVITY = "Connect_Wrb";
    public static final String EVENT_NAME_CONSULT_RECORDS_ACTIVITY = "Consultation_Records";
    public static final String EVENT_NAME_PAYOUT_REQUEST_RECORDS_ACTIVITY = "Request_Payout_Records";
    public static final String EVENT_NAME_REDEEM_VOUCHER_ACTIVITY = "Redeem_Voucher";
    public static final String EVENT_NAME_TRANSFER_RECORDS_ACTIVITY = "Transfer_Records";
    public static final String EVENT_NAME_ADD_MED_NOTES_ACTIVITY = "Add_Md_Nts";
    public static final String EVENT_NAME_ADD_REQUESTS_ACTIVITY = "Add_Request";
    public static final String EVENT_NAME_ANALYTICS_ACTIVITY = "Analytics";
    public static final String EVENT_NAME_AUTO_RESPONDER_ACTIVITY = "Auto_Responder";
    public static final String EVENT_NAME_BMI_ACTIVITY = "BodMI";
    public static final String EVENT_NAME_DOCTOR_EXPLORE_ACTIVITY = "Explore_Dc";
    public static final String EVENT_NAME_DOCTOR_LIST_ACTIVITY = "My_Dc_List";
    public static final String EVENT_NAME_INCOMING_CALL_ACTIVITY = "Incoming_Call";
    public static final String EVENT_NAME_IN_CALL_ACTIVITY = "In_VideoCall";
    public static final String EVENT_NAME_MED_NOTES_GALLERY_ACTIVITY = "Md_Nts_Gallery";
    public static final String EVENT_NAME_PHOTO_VIEWER_ACTIVITY = "Photo_Viewer";
    public static final String EVENT_NAME_PANIC_MODE_ACTIVITY = "Panic_Mode";
    public static final String EVENT_NAME_PATIENT_LIST_ACTIVITY = "My_Pt_List";
    public static final String EVENT_NAME_MAKE_CALL_ACTIVITY = "Make_Call";
    public static final String EVENT_NAME_SESSION_ACTIVITY = "Sess_List";
    public static final String EVENT_NAME_SESSION_CHAT_ACTIVITY = "Sess_Chat";
    public static final String EVENT_NAME_VOFFICE_ACTIVITY = "VOffice";
    /**
     * All four pregnancy checker names start with Open_Preg_Checkr, and the QUIZ, RESULT and
     * DISCLAIMER constants only add a suffix, so a prefix match on this value also counts the
     * other three.
     */
    public static final String EVENT_NAME_PREGNANCY_OPEN = "Open_Preg_Checkr";
    public static final String EVENT_NAME_PREGNANCY_OPEN_QUIZ_OPEN = "Open_Preg_Checkr_Qz";
    public static final String EVENT_NAME_PREGNANCY_RESULT_OPEN = "Open_Preg_Checkr_Rslt";
    public static final String EVENT_NAME_SYMPTOM_OPEN = "Open_Symp_Check";
    public static final String EVENT_NAME_PREGNANCY_DISCLAIMER_SCREEN = "Open_Preg_Checkr_Disclmr";
    public static final String EVENT_NAME_PROFILE_SETTINGS_ACTIVITY = "Profile_Settings";
    /**
     * ISSUE_PREVIEW logs Image_Gallery_Preview, while EVENT_NAME_IMAGE_VIEWER_ACTIVITY logs
     * Image_View, so the two screens produce separate names.
     */
    public static final String EVENT_NAME_ISSUE_PREVIEW_ACTIVITY = "Image_Gallery_Preview";
    public static final String EVENT_NAME_JALTENO_WEB_ACTIVITY = "Jalteno_Web";
    public static final String EVENT_NAME_CERTIFICATIONS_ACTIVITY = "View_Certifications";
    public static final String EVENT_NAME_QR_SCANNER_ACTIVITY = "QR_Scanner";
    public static final String EVENT_NAME_UPDATE_APP_PROMPT_ACTIVITY = "Update_App";
    public static final String EVENT_NAME_UPLOAD_IMAGE_ACTIVITY = "Upload_Image";
    public static final String EVENT_NAME_REQUEST_PAYOUT_ACTIVITY = "Request_Payout";
    public static final String EVENT_NAME_WELCOME_NARRATOR_ACTIVITY = "Welcome_Narrator";
    public static final String EVENT_NAME_REPORT_PROBLEM_ACTIVITY = "Report_Problem";
    public static final String EVENT_NAME_PAY_CONSULTATION_ACTIVITY = "Pay_Cslt_Fee";
    public static final String EVENT_NAME_RESTRICT_NOTIFICATION_ACTIVITY = "Restrict_Notification";
    public static final String EVENT_NAME_TUTORIAL_ACTIVITY = "Tutorial";
    public static final String EVENT_NAME_TUTORIAL_MAIN_MENU_ACTIVITY = "Tutorial_Menu";
    public static final String EVENT_NAME_WEB_VIEW_ACTIVITY = "InApp_WebView";

    public static final String EVENT_NAME_IMAGE_VIEWER_ACTIVITY = "Image_View";
    public static final String EVENT_NAME_CREATE_INVOICE_ACTIVITY = "Create_Invoice";
    public static final String EVENT_NAME_INVOICE_ACTIVITY = "View_Invoice";
    public static final String EVENT_NAME_INVOICE_RECORDS_ACTIVITY = "Invoice_Records";
    /**
     * Both values end in _Login, which is also the whole value of EVENT_NAME_LOGIN_ACTIVITY, so an
     * exact match on Login does not catch these two.
     */
    public static final String EVENT_NAME_NEW_USER_OPEN = "New_User_Login";
    public static final String EVENT_NAME_RETURN_USER_OPEN = "Return_User_Login";
    public static final String EVENT_NAME_NOTIFICATIONS_ACTIVITY = "Notifications";
    public static final String EVENT_NAME_VIEW_CERTIFICATION_ACTIVITY = "View_Crt";
    public static final String EVENT_NAME_TRANSACTION_RECORDS_ACTIVITY = "Transaction_Records";

    public static final String EVENT_NAME_INAPP_MAIL_ACTIVITY = "InApp_Mail";
    public static final String EVENT_NAME_ABOUT_ACTIVITY = "About";

    public static final String EVENT_NAME_INITIATED_CHECKOUT = "Initiated_Checkout";

    public static final String EVENT_NAME_PURCHASE_EVENT = "Purchase_Content";
    /**
     * All three bundle names start with Coin_Purchase_Bundle_Clicked, and the successful and
     * failed names only add a suffix, so a prefix match on the plain click also counts both
     * outcomes.
     */
    public static final String EVENT_NAME_COIN_PURCHASE_BUNDLE_CLICKED = "Coin_Purchase_Bundle_Clicked";
    public static final String EVENT_NAME_COIN_PURCHASE_BUNDLE_CLICKED_SUCCESSFUL = "Coin_Purchase_Bundle_Clicked_Successful";
    public static final String EVENT_NAME_COIN_PURCHASE_BUNDLE_CLICKED_FAILED = "Coin_Purchase_Bundle_Clicked_Failed";

    /**
     * None of these values contains the ABOUT in the constant names, and only the successful and
     * failed values end in _Purchase, which the open event lacks.
     */
    public static final String EVENT_NAME_ABOUT_MANAGE_SUBSCRIPTIONS_CLICKED = "Manage_Subscriptions_Clicked";
    public static final String EVENT_NAME_ABOUT_MANAGE_SUBSCRIPTIONS_CLICKED_SUCCESSFUL = "Manage_Subscriptions_Clicked_Successful_Purchase";
    public static final String EVENT_NAME_ABOUT_MANAGE_SUBSCRIPTIONS_CLICKED_FAILED = "Manage_Subscriptions_Clicked_Failed_Purchase";
    public static final String EVENT_NAME_ABOUT_OPENED_MANAGE_SUBSCRIPTIONS = "Manage_Subscriptions_Open";
    public static final String EVENT_NAME_VIEWED_CONTENT = "View_Content";

    public static final String EVENT_NAME_BUY_COINS = "Buy_Coins";

    /**
     * Both values end in an underscore, unlike every other event name here, so any text a caller
     * joins to them follows that underscore directly.
     */
    public static final String EVENT_CLICKED_OPEN_SUBSCRIPTION_FROM_MANUAL_LIVHOUSE_STICKER = "Clicked_Open_Subscription_From_Profile_View_Manual_Button_Click_DrUser_";
    public static final String EVENT_CLICKED_OPEN_SUBSCRIPTION_FROM_PROFILE_VIEW_PROMPT = "Clicked_Open_Subscription_From_Profile_View_Auto_Prompt_DrUser_";

    //Event parameters
    public static final String EVENT_PARAM_OTHER_USER = "other_username";
    /**
     * Parameter keys differ in case: the user and role keys are lower case and the subscription
     * and coin keys are capitalised, so a lookup has to match the exact case.
     */
    public static final String EVENT_PARAM_OTHER_USER_ROLE = "other_userrole";
    public static final String EVENT_PARAM_USER = "username";
    public static final String EVENT_PARAM_ROLE = "role";
    public static final String EVENT_PARAM_SUBSCRIPTION_COST = "Subscription_Cost";
    public static final String EVENT_PARAM_COIN_PURCHASE_BUNDLE_COST = "Coin_Purchase_Bundle_Cost";
    public static final String EVENT_PARAM_SUBSCRIPTION_NAME = "Subscription_Name";
    public static final String EVENT_PARAM_SUBSCRIPTION_ID = "Subscription_ID";
    public static final String EVENT_PARAM_COIN_PURCHASE_BUNDLE_ID = "Coin_Purchase_Bundle_ID";
    /**
     * The constant name leaves out BUNDLE, but its value still reads Coin_Purchase_Bundle_Details,
     * which matches the other coin bundle keys.
     */
    public static final String EVENT_PARAM_COIN_PURCHASE_DETAILS = "Coin_Purchase_Bundle_Details";

    /**
     * This key is lower case like the user keys, not capitalised like the cost keys above it.
     */
    public static final String EVENT_PARAM_FORMATTED_PRICE = "formatted_price";

}
