package com.jalteno.models;

import java.io.Serializable;

/**
 * One line of an invoice. invoiceid is the server invoice id, and guid links the items of an
 * invoice that has not reached the server yet. The field names reach the server as they are,
 * because the hub serialises the whole invoice with Gson, so they follow the server's item keys:
 * the field id holds the server's item id (getServerid), and localid the itemtable row (getId, -1
 * before the item is stored).
 */
public class InvoiceItemModel implements Serializable {

    private int localid;
    private int id;
    private String itemname;
    private String itemdescription;
    private double price;
    private double cost;
    private int qty;
    private String currency;
    private Long invoiceid;
    private String guid;

    public InvoiceItemModel(String itemdescription, double price, double cost, int qty, int serverid, int localid,
                            String currency, String itemname, Long invoiceid, String guid) {
        this.itemdescription = itemdescription;
        this.price = price;
        this.cost = cost;
        this.qty = qty;
        this.id = serverid;
        this.localid = localid;
        this.currency = currency;
        this.itemname = itemname;
        this.invoiceid = invoiceid;
        this.guid = guid;
    }

    public int getId() {
        return localid;
    }

    public int getServerid() {
        return id;
    }

    public String getItemname() {
        return itemname;
    }

    public String getItemdescription() {
        return itemdescription;
    }

    public double getPrice() {
        return price;
    }

    public double getCost() {
        return cost;
    }

    public int getQty() {
        return qty;
    }

    public String getCurrency() {
        return currency;
    }

    public Long getInvoiceid() {
        return invoiceid;
    }

    public void setInvoiceid(Long invoiceid) {
        this.invoiceid = invoiceid;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
