/*
 * Supplies comparators that sort transactions in ascending order by amount, transaction id, last
 * four card digits or date added. Each getter builds a new instance of a private comparator that
 * holds no state.
 */
package com.jalteno.utils;

import com.jalteno.models.TransactionModel;

import java.util.Comparator;
import java.util.Date;

public class TransactionComparators {

    private static class TransactionAmountComparator implements Comparator<TransactionModel> {
        @Override
        public int compare(TransactionModel s1, TransactionModel s2) {
            // Three-way comparison with < and >, so equal amounts return 0. For amounts 20 and 7
            // this returns 1, and 7 sorts first.
            if (s1.getAmount() < s2.getAmount())
                return -1;
            else if (s1.getAmount() > s2.getAmount())
                return 1;
            else
                return 0;
        }
    }

    private static class TransactionIDComparator implements Comparator<TransactionModel> {
        @Override
        public int compare(TransactionModel s1, TransactionModel s2) {
            // Relies on the ids' own compareTo. A null id on the left transaction throws
            // NullPointerException, and the card comparator below behaves the same way.
            return s1.getTransactionid().compareTo(s2.getTransactionid());
        }
    }

    private static class TransactionCardComparator implements Comparator<TransactionModel> {
        @Override
        public int compare(TransactionModel s1, TransactionModel s2) {
            return s1.getLast4digits().compareTo(s2.getLast4digits());
        }
    }

    private static class TransactionDateComparator implements Comparator<TransactionModel> {
        @Override
        public int compare(TransactionModel s1, TransactionModel s2) {
            // Orders by the Date built from each dateadded value, earliest first.
            return new Date(s1.getDateadded()).compareTo(new Date(s2.getDateadded()));
        }
    }

    public static Comparator<TransactionModel> getTransactionAmountComparator() {
        return new TransactionAmountComparator();
    }

    public static Comparator<TransactionModel> getTransactionIDComparator() {
        return new TransactionIDComparator();
    }

    public static Comparator<TransactionModel> getTransactionCardComparator() {
        return new TransactionCardComparator();
    }

    public static Comparator<TransactionModel> getTransactionDateComparator() {
        return new TransactionDateComparator();
    }
}
