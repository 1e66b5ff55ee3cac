/*
 * Supplies Comparator objects for sorting InvoiceModel lists by total, issue date, owner,
 * receiver, type or number. Each public getter returns a fresh instance of a private comparator
 * that holds no state, so instances can be shared or discarded freely. Every comparator orders
 * ascending; reverse one with Comparator.reversed for descending order.
 */
package com.jalteno.utils;

import com.jalteno.models.InvoiceModel;

import java.util.Comparator;
import java.util.Date;

public class InvoiceComparators
{
    private static class InvoiceTotalComparator implements Comparator<InvoiceModel> {
        @Override
        public int compare(InvoiceModel a, InvoiceModel b)
        {
            // Uses an explicit three-way test rather than subtraction, so large or fractional
            // totals cannot overflow or truncate to the wrong sign.
            return a.total < b.total ? -1 : a.total > b.total ? 1 : 0;
        }
    }

    private static class InvoiceIssueDateComparator implements Comparator<InvoiceModel> {
        @Override
        public int compare(InvoiceModel a, InvoiceModel b)
        {
            // Both issue dates are wrapped in Date and compared chronologically.
            return new Date(a.invoicedate).compareTo(new Date(b.invoicedate));
        }
    }

    private static class InvoiceOwnerComparator implements Comparator<InvoiceModel> {
        @Override
        public int compare(InvoiceModel a, InvoiceModel b)
        {
            // String.compareTo is case-sensitive and lexicographic, so "Zed" sorts before "adam";
            // the receiver and type comparators behave the same way. A null field throws
            // NullPointerException.
            return a.ownerusername.compareTo(b.ownerusername);
        }
    }

    private static class InvoiceReceiverComparator implements Comparator<InvoiceModel> {
        @Override
        public int compare(InvoiceModel a, InvoiceModel b)
        {
            return a.recieveusername.compareTo(b.recieveusername);
        }
    }

    private static class InvoiceTypeComparator implements Comparator<InvoiceModel> {
        @Override
        public int compare(InvoiceModel a, InvoiceModel b)
        {
            return a.invoicetype.compareTo(b.invoicetype);
        }
    }

    private static class InvoiceNumberComparator implements Comparator<InvoiceModel> {
        @Override
        public int compare(InvoiceModel a, InvoiceModel b)
        {
            // Uses the same three-way test as the totals, so invoice numbers sort numerically.
            return a.invid < b.invid ? -1 : a.invid > b.invid ? 1 : 0;
        }
    }

    public static Comparator<InvoiceModel> getInvoicetTotalComparator(){
        return new InvoiceComparators.InvoiceTotalComparator();
    }

    public static Comparator<InvoiceModel> getInvoiceDateComparator(){
        return new InvoiceComparators.InvoiceIssueDateComparator();
    }


    public static Comparator<InvoiceModel> getInvoicetOwnerComparator(){
        return new InvoiceComparators.InvoiceOwnerComparator();
    }

    public static Comparator<InvoiceModel> getInvoicetReceiverComparator(){
        return new InvoiceComparators.InvoiceReceiverComparator();
    }

    public static Comparator<InvoiceModel> getInvoicetTypeComparator(){
        return new InvoiceComparators.InvoiceTypeComparator();
    }

    public static Comparator<InvoiceModel> getInvoicetNumberComparator(){
        return new InvoiceComparators.InvoiceNumberComparator();
    }


}
