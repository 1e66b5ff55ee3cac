-- Schema of the local database "db" at version 137, as DBAdapter reads and writes it. dbhelper runs
-- this file on first open; SqlParser drops these comment lines and splits statements on ";".
-- Dates are epoch milliseconds and flags are 1 or 0.

CREATE TABLE user (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    servid INTEGER,
    username TEXT,
    email TEXT,
    rolename TEXT,
    auth TEXT,
    profilepix TEXT,
    dermpin TEXT,
    issynced INTEGER,
    firstname TEXT,
    lastname TEXT,
    phonenumber TEXT,
    ismine INTEGER,
    thumbnail TEXT,
    isallowautostart INTEGER,
    gender TEXT,
    isactivated INTEGER,
    rating REAL,
    meta_data TEXT,
    is_phonenumber_verified INTEGER,
    is_email_verified INTEGER,
    datemodified INTEGER
);

CREATE TABLE thread (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id INTEGER,
    firstname TEXT,
    lastname TEXT,
    username TEXT,
    role TEXT,
    user_id INTEGER,
    profile TEXT,
    thumbnail TEXT,
    field TEXT,
    field_id TEXT,
    user_meta_data TEXT,
    coin_cost INTEGER,
    lastmsgid TEXT,
    ismine INTEGER,
    dateadded INTEGER,
    dateupdated INTEGER
);

-- msgid holds the message's media type.
CREATE TABLE sessionmsg (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    msg TEXT,
    servid INTEGER,
    dateadded INTEGER,
    datedelivered INTEGER,
    datesent INTEGER,
    dateread INTEGER,
    filelink TEXT,
    msgguid TEXT,
    infectionid INTEGER,
    msgid TEXT,
    invoiceid INTEGER,
    threadid INTEGER,
    convid INTEGER,
    videoid INTEGER,
    prescriptionid INTEGER,
    isdelivered INTEGER,
    isread INTEGER,
    msgtypeid INTEGER,
    msgtypevalue TEXT,
    username TEXT,
    ismine INTEGER,
    islocal INTEGER,
    vidcall_starttime INTEGER,
    vidcall_endtime INTEGER,
    vidcall_resp TEXT,
    vidcall_resp_val TEXT
);

CREATE TABLE invoice (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    serverid INTEGER,
    guid TEXT,
    convid INTEGER,
    currency TEXT,
    paydate INTEGER,
    invoicedate INTEGER,
    typename TEXT,
    typeid INTEGER,
    typevalue TEXT,
    ispaid INTEGER,
    ownerusername TEXT,
    recieverusername TEXT,
    total REAL,
    fromaddress TEXT,
    destinationaddress TEXT,
    logo TEXT,
    terms TEXT,
    state INTEGER,
    progress INTEGER,
    is_hidden INTEGER,
    islocal INTEGER,
    is_template INTEGER,
    successful INTEGER,
    servicefee REAL
);

-- invoiceid is the server invoice id.
CREATE TABLE itemtable (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    serverid INTEGER,
    invoiceid INTEGER,
    guid TEXT,
    name TEXT,
    description TEXT,
    price REAL,
    qty INTEGER,
    cost REAL,
    currency TEXT
);

CREATE TABLE issue (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    infectionid INTEGER,
    infectionguid TEXT,
    message TEXT,
    doc TEXT,
    isauto INTEGER,
    progressstate INTEGER,
    progress INTEGER,
    issucessful INTEGER,
    dateadded INTEGER
);

CREATE TABLE issue_files (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    infectionid INTEGER,
    infectionguid TEXT,
    localfile TEXT,
    serverfile TEXT,
    isuploaded INTEGER,
    dateadded INTEGER
);

CREATE TABLE issue_allocateddocs (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    infectionid INTEGER,
    infectionguid TEXT,
    docid INTEGER,
    docusername TEXT,
    docfullname TEXT,
    issent INTEGER,
    dateadded INTEGER,
    datesent INTEGER
);

CREATE TABLE certification_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    guid TEXT,
    serverid INTEGER,
    name TEXT,
    description TEXT,
    issuer TEXT,
    dateissued TEXT,
    expirydate TEXT,
    mediatype TEXT,
    localfile TEXT,
    serverfile TEXT,
    localthumbnail TEXT,
    serverthumbnail TEXT,
    state INTEGER,
    progress INTEGER,
    islocal INTEGER,
    isuploaded INTEGER,
    ismine INTEGER,
    dateadded INTEGER,
    userid INTEGER,
    userfirstname TEXT,
    userlastname TEXT,
    userusername TEXT,
    useremail TEXT,
    userrole TEXT,
    userthumbnail TEXT,
    userprofile TEXT
);

CREATE TABLE certification_file (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    certificationid INTEGER,
    certificationguid TEXT,
    localfile TEXT,
    serverfile TEXT,
    localthumbnail TEXT,
    serverthumbnail TEXT,
    mediatype TEXT,
    isuploaded INTEGER,
    dateadded INTEGER
);

CREATE TABLE consult_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    serverid INTEGER,
    guid TEXT,
    fromid INTEGER,
    toid INTEGER,
    coincost INTEGER,
    start_time INTEGER,
    end_time INTEGER,
    seconds INTEGER,
    isaccepted INTEGER,
    isrespondedto INTEGER,
    isdone INTEGER,
    iscancelled INTEGER,
    dateadded INTEGER,
    datecancelled INTEGER,
    daterespondedto INTEGER,
    pay_type_n TEXT,
    pay_type_val TEXT,
    invid INTEGER
);

CREATE TABLE coin_records (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    serverid INTEGER,
    credit INTEGER,
    debit INTEGER,
    notes TEXT,
    consultid INTEGER,
    pending INTEGER,
    dateadded INTEGER
);

CREATE TABLE payout_request (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    serverid INTEGER,
    tid TEXT,
    amount REAL,
    currency TEXT,
    currency_code TEXT,
    currency_id INTEGER,
    notes TEXT,
    dateadded INTEGER,
    dateagreed INTEGER,
    dateattendedto INTEGER,
    isagreed INTEGER,
    isattendedto INTEGER,
    isconfirmed INTEGER
);

-- Store purchases waiting to be verified by the server.
CREATE TABLE verify (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    bundleid INTEGER,
    productid TEXT,
    coincount INTEGER,
    orderid TEXT,
    packagename TEXT,
    purchasetime INTEGER,
    devpayload TEXT,
    token TEXT
);

CREATE TABLE transactiontable (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    transactionid TEXT,
    amount REAL,
    currency TEXT,
    status TEXT,
    notes TEXT,
    last4digits TEXT,
    invoiceid INTEGER,
    dateadded INTEGER
);

CREATE TABLE transfertable (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    serverid INTEGER,
    transid TEXT,
    invoiceid INTEGER,
    amount REAL,
    currency TEXT,
    type TEXT,
    notes TEXT,
    isagreeed INTEGER,
    isattendedto INTEGER,
    isconfirmed INTEGER,
    dateadded INTEGER,
    dateupdated INTEGER
);

-- datetime holds the date the account was added.
CREATE TABLE accounttable (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT,
    number TEXT,
    bank_code TEXT,
    bank_name TEXT,
    datetime INTEGER,
    dateupdated INTEGER
);

CREATE TABLE banktable (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT,
    code TEXT,
    dateadded INTEGER,
    dateupdated INTEGER
);

CREATE TABLE office_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT,
    address TEXT,
    username TEXT,
    coin_cost INTEGER,
    is_show_licenses INTEGER,
    logo TEXT,
    lat REAL,
    lng REAL
);

CREATE TABLE med_note_Table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    serverid INTEGER,
    guid TEXT,
    convid INTEGER,
    username TEXT,
    notes TEXT,
    caption TEXT,
    authorid INTEGER,
    authorfirstname TEXT,
    authorlastname TEXT,
    authorusername TEXT,
    dateadded INTEGER,
    dateupdated INTEGER
);

CREATE TABLE notificationtable (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    notificationid INTEGER,
    type TEXT,
    caption TEXT,
    content TEXT,
    data TEXT,
    read INTEGER,
    isdeleted INTEGER,
    dateadded INTEGER,
    dateread INTEGER
);

CREATE TABLE qrbrowser (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    code TEXT,
    devicedetails TEXT,
    expiredate INTEGER,
    login INTEGER,
    lastseen INTEGER,
    dateadded INTEGER
);

CREATE TABLE feed_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid TEXT,
    content TEXT,
    caption TEXT,
    media TEXT,
    mediatype TEXT,
    thumbnail TEXT,
    likes INTEGER,
    replies INTEGER,
    authorid INTEGER,
    authorfirstname TEXT,
    authorlastname TEXT,
    authorusername TEXT,
    authorrole TEXT,
    authoremail TEXT,
    authorthumbnail TEXT,
    authorprofile TEXT,
    islocal INTEGER,
    isuploaded INTEGER,
    ismine INTEGER,
    isliked INTEGER,
    dateadded INTEGER,
    dateupdated INTEGER
);

CREATE TABLE version_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    serverid INTEGER,
    latest_version TEXT,
    latest_version_number INTEGER,
    minimum_supported_version TEXT,
    minimum_supported_version_number INTEGER
);

CREATE TABLE server_receipt_queue (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    guid TEXT,
    type TEXT,
    data TEXT,
    messageid INTEGER,
    sent INTEGER,
    date_added INTEGER,
    date_sent INTEGER
);

CREATE TABLE auto_response (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    serverid INTEGER,
    guid TEXT,
    message TEXT,
    isenabled INTEGER,
    issynced INTEGER,
    date_added INTEGER,
    date_updated INTEGER
);

CREATE TABLE narrate (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    show_create_invoice_tutorial INTEGER,
    show_invoice_pay_tutorial INTEGER,
    show_request_payout_tutorial INTEGER
);

CREATE TABLE bmi (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    bmi_value REAL,
    is_synced INTEGER,
    date_added INTEGER
);

CREATE TABLE content_cache (
    uid TEXT PRIMARY KEY,
    key TEXT,
    value TEXT,
    date_added INTEGER,
    date_updated INTEGER
);

-- benefits holds a JSON array of {id,name}.
CREATE TABLE subscription_plan (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id INTEGER,
    name TEXT,
    value TEXT,
    logo TEXT,
    store_type TEXT,
    store_code TEXT,
    subscription_type TEXT,
    coin_package INTEGER,
    duration INTEGER,
    consultation_duration INTEGER,
    consult_discount REAL,
    lab_test_discount REAL,
    cost REAL,
    currency_code TEXT,
    benefits TEXT,
    is_active INTEGER,
    is_subscribed INTEGER,
    is_cancelled INTEGER,
    is_renewable INTEGER,
    allow_video_call INTEGER,
    has_info_text INTEGER,
    info_text TEXT,
    expiry_date INTEGER,
    date_added INTEGER,
    date_updated INTEGER,
    date_subscribed INTEGER,
    date_cancelled INTEGER
);

-- clinic_info, doctor, user and medicines hold JSON text as bytes.
CREATE TABLE prescription (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id INTEGER,
    guid TEXT,
    consultId INTEGER,
    user_id INTEGER,
    doctor_id INTEGER,
    description TEXT,
    local_file_path TEXT,
    dateadded INTEGER,
    dateupdated INTEGER,
    clinic_info BLOB,
    doctor BLOB,
    user BLOB,
    medicines BLOB
);

-- The tables below are only emptied by resetalldata; their columns are those DatabaseConstants names.
CREATE TABLE prescription_medicine (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id INTEGER,
    prescription_id INTEGER,
    name TEXT,
    dosage TEXT,
    period TEXT,
    dateadded INTEGER,
    dateupdated INTEGER,
    dosage_desc TEXT,
    schedule_freq TEXT,
    schedule_meal TEXT,
    remarks TEXT
);

CREATE TABLE symptom_config_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id INTEGER,
    name TEXT,
    options TEXT,
    type TEXT
);

CREATE TABLE symptom_checker_record_table (
    uid TEXT PRIMARY KEY,
    server_id INTEGER,
    date_added INTEGER,
    date_updated INTEGER,
    diagnosis TEXT
);

CREATE TABLE symptom_checker_symptoms_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    symptom TEXT,
    symptom_value TEXT,
    checker_record_uid TEXT
);
