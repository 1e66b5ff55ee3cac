package co.paystack.android.model;

import java.util.Calendar;

/**
 * Stand-in for the Paystack Android SDK's Card: a card's number, CVC and expiry, with the checks
 * the app runs on them before a charge.
 */
public class Card {
    private final String number;
    private String cvc;
    private int expiryMonth;
    private int expiryYear;

    private Card(String number, int expiryMonth, int expiryYear, String cvc) {
        this.number = number == null ? "" : number.replaceAll("[\\s-]", "");
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvc = cvc;
    }

    public void setCvc(String cvc) {
        this.cvc = cvc;
    }

    public void setExpiryMonth(int expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public void setExpiryYear(int expiryYear) {
        this.expiryYear = expiryYear;
    }

    /** 12 to 19 digits that pass the Luhn check. */
    public boolean validNumber() {
        if (!number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public boolean validCVC() {
        return cvc != null && cvc.trim().matches("\\d{3,4}");
    }

    /** A month from 1 to 12 of this month or later; a two-digit year is taken as 20yy. */
    public boolean validExpiryDate() {
        if (expiryMonth < 1 || expiryMonth > 12 || expiryYear < 1) return false;
        int year = expiryYear < 100 ? 2000 + expiryYear : expiryYear;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        return year > thisYear || (year == thisYear && expiryMonth >= now.get(Calendar.MONTH) + 1);
    }

    public boolean isValid() {
        return validNumber() && validCVC() && validExpiryDate();
    }

    public static class Builder {
        private final String number;
        private final int expiryMonth;
        private final int expiryYear;
        private final String cvc;

        public Builder(String number, int expiryMonth, int expiryYear, String cvc) {
            this.number = number;
            this.expiryMonth = expiryMonth;
            this.expiryYear = expiryYear;
            this.cvc = cvc;
        }

        public Card build() {
            return new Card(number, expiryMonth, expiryYear, cvc);
        }
    }
}
