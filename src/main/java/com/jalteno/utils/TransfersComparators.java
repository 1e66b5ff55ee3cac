/*
 * Supplies comparators that put transfers in ascending order by amount, id, status, notes or date
 * added. Every getter returns a fresh instance of a private comparator with no fields, so the sort
 * key is chosen by which getter is called.
 */
package com.jalteno.utils;

import com.jalteno.models.TransferModel;

import java.util.Comparator;
import java.util.Date;

public class TransfersComparators {

    private static class TransferAmountComparator implements Comparator<TransferModel> {
        @Override
        public int compare(TransferModel s1, TransferModel s2) {
            // Amounts are compared with < and > and never subtracted. 3 against 3 yields 0, and 9
            // against 4 yields 1.
            if (s1.getAmount() < s2.getAmount())
                return -1;
            else if (s1.getAmount() > s2.getAmount())
                return 1;
            else
                return 0;
        }
    }

    private static class TransferIdComparator implements Comparator<TransferModel> {
        @Override
        public int compare(TransferModel s1, TransferModel s2) {
            // The numeric id uses the same three-way test, so ids sort ascending with no overflow
            // from subtraction.
            if (s1.getId() < s2.getId())
                return -1;
            else if (s1.getId() > s2.getId())
                return 1;
            else
                return 0;
        }
    }

    private static class TransferStatusComparator implements Comparator<TransferModel> {
        @Override
        public int compare(TransferModel s1, TransferModel s2) {
            // Status and notes rely on their own compareTo. A null value on the left transfer
            // throws NullPointerException.
            return s1.getStatus().compareTo(s2.getStatus());
        }
    }

    private static class TransferNotesComparator implements Comparator<TransferModel> {
        @Override
        public int compare(TransferModel s1, TransferModel s2) {
            return s1.getNotes().compareTo(s2.getNotes());
        }
    }

    private static class TransferDateComparator implements Comparator<TransferModel> {
        @Override
        public int compare(TransferModel s1, TransferModel s2) {
            // Each dateadded value becomes a Date before comparing, giving earliest-first order.
            return new Date(s1.getDateadded()).compareTo(new Date(s2.getDateadded()));
        }
    }

    public static Comparator<TransferModel> getTransferAmountComparator() {
        return new TransferAmountComparator();
    }

    public static Comparator<TransferModel> getTransferIdComparator() {
        return new TransferIdComparator();
    }

    public static Comparator<TransferModel> getTransferStatusComparator() {
        return new TransferStatusComparator();
    }

    public static Comparator<TransferModel> getTransferNotesComparator() {
        return new TransferNotesComparator();
    }

    public static Comparator<TransferModel> getTransferDateComparator() {
        return new TransferDateComparator();
    }
}
