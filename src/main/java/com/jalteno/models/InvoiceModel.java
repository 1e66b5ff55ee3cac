/*
 * Holds one invoice as a mutable, serializable record, built either from stored column values or
 * from a server JSON payload. The two long constructors take flags as 0/1 integers and turn them
 * into booleans, so rows with integer columns can be passed straight through. createFromJSON turns
 * the payload's item array into InvoiceItemModel objects and reads addresses and the logo from an
 * optional office object. It then calls the 26-argument constructor with fixed sync values. The
 * upload state is kept as an int and exposed both raw and as an InvoiceUploadProgressStateModel
 * constant.
 */
package com.jalteno.models;

import com.jalteno.utils.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceModel implements Serializable {

    public Integer conversationid;
    public Long invid;
    /**
     * islocal, issuccessful and isTemplate are set from integers in the constructors, where only
     * the value 1 gives true, so 0, 2 or -1 all give false.
     */
    private boolean islocal;
    private boolean issuccessful;
    private boolean isTemplate;
    /**
     * servicefee is a boxed Double so it can stay null when the JSON payload has no service fee or
     * an explicit null.
     */
    private Double servicefee;
    public String currency;
    public int id;
    public UserOfficeModel officedetails;
    public int invoicetype_id;
    /**
     * items keeps the caller's list by reference in both setItems and the constructors, so later
     * changes to that list show through this invoice.
     */
    public List<InvoiceItemModel> items;
    public double total;
    public String recieveusername;
    public String ownerusername;
    public String terms;
    public String invoicetype;
    public String invoicetype_Value;
    public boolean ispaid;
    public Long paydate;
    public String logo;
    public Long invoicedate;
    public String fromaddress;
    public String destinationaddress;
    public String guid;
    /**
     * state holds an int matching an InvoiceUploadProgressStateModel value; because each
     * constant's value equals its ordinal, the same number indexes values() in getstate.
     */
    private int state;
    /**
     * progress is stored without range checks; createFromJSON sets it to 100 for invoices read
     * from the server.
     */
    private int progress;
    /**
     * isHidden is set only by the 27-argument constructor, setHidden, or the optional is_hidden
     * key in createFromJSON; the 26-argument constructor leaves it at the default false.
     */
    private boolean isHidden;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Long getInvid() {
        return invid;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setInvid(Long invid) {
        this.invid = invid;
    }

    public UserOfficeModel getOfficedetails() {
        return officedetails;
    }

    public void setOfficedetails(UserOfficeModel officedetails) {
        this.officedetails = officedetails;
    }

    public List<InvoiceItemModel> getItems() {
        return items;
    }

    public void setItems(List<InvoiceItemModel> items) {
        this.items = items;

    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public String getRecieveusername() {
        return recieveusername;
    }

    public void setRecieveusername(String recieveusername) {
        this.recieveusername = recieveusername;
    }

    public String getOwnerusername() {
        return ownerusername;
    }

    public void setOwnerusername(String ownerusername) {
        this.ownerusername = ownerusername;
    }

    public String getTerms() {
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getInvoicetype_Value() {
        return invoicetype_Value;
    }

    public void setInvoicetype_Value(String invoicetype_Value) {
        this.invoicetype_Value = invoicetype_Value;
    }

    public int getInvoicetype_id() {
        return invoicetype_id;
    }

    public void setInvoicetype_id(int invoicetype_id) {
        this.invoicetype_id = invoicetype_id;
    }

    public boolean getispaid() {
        return ispaid;
    }

    public void setIspaid(boolean ispaid) {
        this.ispaid = ispaid;
    }

    public Long getPaydate() {
        return paydate;
    }

    public void setPaydate(Long paydate) {
        this.paydate = paydate;
    }

    public Long getInvoicedate() {
        return invoicedate;
    }

    public void setInvoicedate(Long invoicedate) {
        this.invoicedate = invoicedate;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getFromaddress() {
        return fromaddress;
    }

    public void setFromaddress(String fromaddress) {
        this.fromaddress = fromaddress;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getDestinationaddress() {
        return destinationaddress;
    }

    public void setDestinationaddress(String destinationaddress) {
        this.destinationaddress = destinationaddress;
    }

    public Integer getConversationid() {
        return conversationid;
    }

    public void setConversationid(Integer conversationid) {
        this.conversationid = conversationid;
    }

    public Double getServicefee() {
        return servicefee;
    }

    public void setServicefee(Double servicefee) {
        this.servicefee = servicefee;
    }

    public boolean isTemplate() {
        return isTemplate;
    }

    public void setTemplate(boolean template) {
        this.isTemplate = template;
    }

    public boolean getislocal() {
        return islocal;
    }

    public void setIslocal(boolean islocal) {
        this.islocal = islocal;
    }

    public boolean getissuccessful() {
        return issuccessful;
    }

    public void setIssuccessful(boolean issuccessful) {
        this.issuccessful = issuccessful;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Converts the stored int back to a constant by indexing values(), so a state outside 0 to 5
     * throws ArrayIndexOutOfBoundsException. Example: state 5 returns SENDING_PROGRESS_STATE, and
     * passing that constant to setState stores 5 again, so the two calls round-trip.
     */
    public InvoiceUploadProgressStateModel getstate() {
        return InvoiceUploadProgressStateModel.values()[this.state];
    }


    /**
     * Overload of the int setState that stores the constant's value; a null argument throws
     * NullPointerException when getValue is called on it.
     */
    public void setState(InvoiceUploadProgressStateModel state) {
        this.state = state.getValue();
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    /**
     * Builds an invoice from raw values such as a stored row, with ispaid, islocal, issuccessful
     * and isTemplate given as integers where only 1 means true. isHidden is not a parameter here
     * and stays false. The servicefees argument is stored in servicefee, and state and progress
     * are kept without range checks.
     */
    public InvoiceModel(int id, Long invid, UserOfficeModel officedetails, List<InvoiceItemModel> items, double total, String recieveusername, String ownerusername, String terms, String invoicetype, String invoicetype_Value, int invoicetype_id, int ispaid, Long paydate, Long invoicedate, String currency, String fromaddress, String logo, String destinationaddress, Integer conversationid, Double servicefees, String guid, int islocal, int issuccessful, int state, int progress, int isTemplate) {
        this.id = id;
        this.guid = guid;
        this.invid = invid;
        this.officedetails = officedetails;
        this.items = items;
        this.total = total;
        this.invoicetype_id = invoicetype_id;
        this.recieveusername = recieveusername;
        this.ownerusername = ownerusername;
        this.terms = terms;
        this.invoicetype = invoicetype;
        this.invoicetype_Value = invoicetype_Value;
        this.ispaid = ispaid == 1 ? true : false;
        this.currency = currency;
        this.paydate = paydate;
        this.invoicedate = invoicedate;
        this.logo = logo;
        this.fromaddress = fromaddress;
        this.destinationaddress = destinationaddress;
        this.servicefee = servicefees;
        this.islocal = islocal == 1 ? true : false;
        this.issuccessful = issuccessful == 1 ? true : false;
        this.state = state;
        this.progress = progress;
        this.isTemplate = isTemplate == 1 ? true : false;
        this.conversationid = conversationid;
    }

    /**
     * Same mapping as the 26-argument constructor plus a trailing hidden integer, where 1 marks
     * the invoice hidden and any other value leaves it visible.
     */
    public InvoiceModel(int id, Long invid, UserOfficeModel officedetails, List<InvoiceItemModel> items, double total, String recieveusername, String ownerusername, String terms, String invoicetype, String invoicetype_Value, int invoicetype_id, int ispaid, Long paydate, Long invoicedate, String currency, String fromaddress, String logo, String destinationaddress, Integer conversationid, Double servicefees, String guid, int islocal, int issuccessful, int state, int progress, int isTemplate, int hidden) {
        this.id = id;
        this.guid = guid;
        this.invid = invid;
        this.officedetails = officedetails;
        this.items = items;
        this.total = total;
        this.invoicetype_id = invoicetype_id;
        this.recieveusername = recieveusername;
        this.ownerusername = ownerusername;
        this.terms = terms;
        this.invoicetype = invoicetype;
        this.invoicetype_Value = invoicetype_Value;
        this.ispaid = ispaid == 1 ? true : false;
        this.currency = currency;
        this.paydate = paydate;
        this.invoicedate = invoicedate;
        this.logo = logo;
        this.fromaddress = fromaddress;
        this.destinationaddress = destinationaddress;
        this.servicefee = servicefees;
        this.islocal = islocal == 1 ? true : false;
        this.issuccessful = issuccessful == 1 ? true : false;
        this.state = state;
        this.progress = progress;
        this.isTemplate = isTemplate == 1;
        this.isHidden = hidden == 1;
        this.conversationid = conversationid;
    }

    /**
     * Builds a server-side invoice from a JSON object. Any required key that is missing or of the
     * wrong type makes org.json throw JSONException. The two date strings go through
     * DateUtils.processdate, which is declared to throw ParseException.
     */
    public static InvoiceModel createFromJSON(JSONObject jsonObj) throws JSONException, ParseException {


        // A fresh random guid is made on each call and shared by every item and the invoice, so
        // items built here carry the same guid as their parent.
        String guid = UUID.randomUUID().toString();

        JSONArray arrayItems = jsonObj.getJSONArray("items");
        // invid is read before the loop because each item records it next to the guid.
        Long inv_id = jsonObj.getLong("invid");

        List<InvoiceItemModel> items = new ArrayList<InvoiceItemModel>();

        int i;
        // An empty items array yields an empty list rather than null.
        for (i = 0; i < arrayItems.length(); i++) {

            JSONObject invitem = arrayItems.getJSONObject(i);

            // Each item takes its currency from the invoice-level currency key, not from the item
            // object, and receives -1 in the argument after its server id.
            InvoiceItemModel currentitem = new InvoiceItemModel(
                    invitem.getString("itemdescription"),
                    invitem.getDouble("price"),
                    invitem.getDouble("cost"),
                    invitem.getInt("qty"),
                    invitem.getInt("id"),
                    -1,
                    jsonObj.getString("currency"),
                    invitem.getString("itemname"),
                    inv_id,
                    guid
            );

            items.add(currentitem);

        }


        // Both addresses are always replaced in one of the two branches below; logo starts empty
        // so the no-office case passes an empty string rather than null.
        String destinationaddress = null;
        String fromaddress = null;
        String logo = "";

        // isNull is true both when officedetails is absent and when it is JSON null, so either
        // case takes the else branch with N/A addresses and an empty logo.
        if (!jsonObj.isNull("officedetails")) {
            JSONObject offic = jsonObj.getJSONObject("officedetails");
            // The office address feeds destinationaddress and the company name feeds fromaddress.
            destinationaddress = offic.getString("address");
            fromaddress = offic.getString("companyname");
            logo = offic.getString("companyprofilepix");

        } else {
            destinationaddress = "N/A";
            fromaddress = "N/A";
        }


        // The local id is -1, and the trailing values fix islocal 0, issuccessful 1, state
        // COMPLETED_STATE (ordinal 2), progress 100 and isTemplate 0. The fromaddress argument is
        // the company name, two newlines, then the address, and the destinationaddress argument
        // receives the recieveusername string. servicefee becomes null when its key is absent or
        // JSON null. The invtype object supplies the display value, value and id.
        InvoiceModel invoice = new InvoiceModel(
                -1,
                inv_id,
                new UserOfficeModel(
                        destinationaddress,
                        fromaddress,
                        null,
                        logo,
                        -1,
                        ""
                ),
                items,
                jsonObj.getDouble("total"),
                jsonObj.getString("recieveusername"),
                jsonObj.getString("ownerusername"),
                jsonObj.getString("terms"),
                jsonObj.getJSONObject("invtype").getString("displayvalue"),
                jsonObj.getJSONObject("invtype").getString("value"),
                jsonObj.getJSONObject("invtype").getInt("id"),
                jsonObj.getBoolean("ispaid") ? 1 : 0,
                DateUtils.processdate(jsonObj.getString("paydate")),
                DateUtils.processdate(jsonObj.getString("invoicedate")),
                jsonObj.getString("currency"),
                fromaddress + "\n\n" + destinationaddress,
                logo,
                jsonObj.getString("recieveusername"),
                -1,
                jsonObj.isNull("servicefee") ? null : jsonObj.getDouble("servicefee"),
                guid,
                0,
                1,
                InvoiceUploadProgressStateModel.COMPLETED_STATE.ordinal(),
                100,
                0
        );

        // is_hidden is optional: when it is absent the invoice stays visible, and when it is
        // present but not readable as a boolean, getBoolean throws JSONException.
        if (jsonObj.has("is_hidden")) {
            invoice.setHidden(jsonObj.getBoolean("is_hidden"));
        }

        return invoice;
    }
}
