/*
 * Supplies comparators that order coin records by debit, credit, notes or date added. Each getter
 * returns a new instance of a private stateless nested class, and any of them can be passed to a
 * sort that takes a Comparator.
 */
package com.jalteno.utils;

import com.jalteno.models.CoinRecordModel;

import java.util.Comparator;
import java.util.Date;

public class CoinRecordsComparator {

    public static Comparator<CoinRecordModel> getCoinRecordDebitComparator(){
        return new CoinRecordDebitComparator();
    }

    public static Comparator<CoinRecordModel> getCoinRecordCreditComparator(){
        return new CoinRecordCreditComparator();
    }

    public static Comparator<CoinRecordModel> getCoinRecordNotesComparator(){
        return new CoinRecordNotesComparator();
    }

    public static Comparator<CoinRecordModel> getCoinRecordDateComparator(){
        return new CoinRecordDateComparator();
    }

    private static class CoinRecordDebitComparator implements Comparator<CoinRecordModel>{
        @Override
        public int compare(CoinRecordModel coinRecordModel1, CoinRecordModel coinRecordModel2) {
            // The comparator sorts in ascending order, so for example a debit of 5 comes before a
            // debit of 20. Equal debits return 0, and a stable sort such as List.sort keeps those
            // records in their earlier order.
            if (coinRecordModel1.getDebit() < coinRecordModel2.getDebit()){
                return -1;
            }
            if (coinRecordModel1.getDebit() > coinRecordModel2.getDebit()){
                return 1;
            }
            return 0;
        }
    }

    private static class CoinRecordCreditComparator implements Comparator<CoinRecordModel>{
        @Override
        public int compare(CoinRecordModel coinRecordModel1, CoinRecordModel coinRecordModel2) {
            // Uses the same ascending scheme as the debit comparator, applied to credit, so equal
            // credits return 0.
            if (coinRecordModel1.getCredit() < coinRecordModel2.getCredit()){
                return -1;
            }
            if (coinRecordModel1.getCredit() > coinRecordModel2.getCredit()){
                return 1;
            }
            return 0;
        }
    }

    private static class CoinRecordNotesComparator implements Comparator<CoinRecordModel>{
        @Override
        public int compare(CoinRecordModel coinRecordModel1, CoinRecordModel coinRecordModel2) {
            // Relies on the compareTo of the notes value, so a first record whose notes are null
            // throws NullPointerException.
            return coinRecordModel1.getNotes().compareTo(coinRecordModel2.getNotes());
        }
    }

    private static class CoinRecordDateComparator implements Comparator<CoinRecordModel>{
        @Override
        public int compare(CoinRecordModel coinRecordModel1, CoinRecordModel coinRecordModel2) {
            // The dateadded number is converted to a long and wrapped in Date, which reads it as
            // milliseconds since the epoch, so records sort earliest first. A null dateadded
            // throws NullPointerException at longValue.
            Date cd1 = new Date(coinRecordModel1.getDateadded().longValue());
            Date cd2 = new Date(coinRecordModel2.getDateadded().longValue());
            return cd1.compareTo(cd2);
        }
    }

}
