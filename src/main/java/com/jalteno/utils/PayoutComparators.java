/*
 * Supplies comparators that put payout requests in ascending order by amount, server id, status,
 * notes or date added, for use in list sorting. Each public getter returns a new instance of a
 * private comparator that holds no state, so the caller picks the sort key by picking the getter.
 */
package com.jalteno.utils;

import com.jalteno.models.PayoutRequestModel;

import java.util.Comparator;
import java.util.Date;

public class PayoutComparators {

    private static class PayoutRequestAmountComparator implements Comparator<PayoutRequestModel> {
        @Override
        public int compare(PayoutRequestModel s1, PayoutRequestModel s2) {
            // Compares with < and > rather than subtraction. Amounts 5 and 12 give -1, so 5 sorts
            // first, and equal amounts give 0 so a stable sort keeps their relative order.
            if (s1.getAmount() < s2.getAmount())
                return -1;
            else if (s1.getAmount() > s2.getAmount())
                return 1;
            else
                return 0;
        }
    }

    private static class PayoutRequestIdComparator implements Comparator<PayoutRequestModel> {
        @Override
        public int compare(PayoutRequestModel s1, PayoutRequestModel s2) {
            // Applies the same three-way test to the server id, giving ascending id order.
            if (s1.getServerid() < s2.getServerid())
                return -1;
            else if (s1.getServerid() > s2.getServerid())
                return 1;
            else
                return 0;
        }
    }

    private static class PayoutRequestStatusComparator implements Comparator<PayoutRequestModel> {
        @Override
        public int compare(PayoutRequestModel s1, PayoutRequestModel s2) {
            // Uses the status values' own compareTo, so a null status on the left request throws
            // NullPointerException.
            return s1.getStatus().compareTo(s2.getStatus());
        }
    }

    private static class PayoutRequestNotesComparator implements Comparator<PayoutRequestModel> {
        @Override
        public int compare(PayoutRequestModel s1, PayoutRequestModel s2) {
            return s1.getNotes().compareTo(s2.getNotes());
        }
    }

    private static class PayoutRequestDateComparator implements Comparator<PayoutRequestModel> {
        @Override
        public int compare(PayoutRequestModel s1, PayoutRequestModel s2) {
            // Builds a Date from each dateadded value and compares those, so earlier dates sort
            // first.
            return new Date(s1.getDateadded()).compareTo(new Date(s2.getDateadded()));
        }
    }

    public static Comparator<PayoutRequestModel> getPayoutRequestAmountComparator() {
        return new PayoutRequestAmountComparator();
    }

    public static Comparator<PayoutRequestModel> getPayoutRequestIdComparator() {
        return new PayoutRequestIdComparator();
    }

    public static Comparator<PayoutRequestModel> getPayoutRequestStatusComparator() {
        return new PayoutRequestStatusComparator();
    }

    public static Comparator<PayoutRequestModel> getPayoutRequestNotesComparator() {
        return new PayoutRequestNotesComparator();
    }

    public static Comparator<PayoutRequestModel> getPayoutRequestDateComparator() {
        return new PayoutRequestDateComparator();
    }
}
