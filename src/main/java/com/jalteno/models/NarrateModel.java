/*
 * Holds three tutorial display flags, built from integer columns where only 1 counts as true, and
 * changed afterwards through boolean setters.
 */
package com.jalteno.models;

public class NarrateModel {
    private int id;
    private boolean showInvoicePayTutorial;
    private boolean showCreateInvoiceTutorial;
    private boolean showRequestPayoutTutorial;

    /**
     * Each argument maps to its flag by an equality test with 1, so 0, 2 or -1 all produce false.
     * The argument order matches the field order: invoice pay, then create invoice, then request
     * payout.
     */
    public NarrateModel(int showInvoicePayTutorial, int showCreateInvoiceTutorial, int showRequestPayoutTutorial) {
        this.showInvoicePayTutorial = showInvoicePayTutorial == 1;
        this.showCreateInvoiceTutorial = showCreateInvoiceTutorial == 1;
        this.showRequestPayoutTutorial = showRequestPayoutTutorial == 1;
    }

    public boolean isShowInvoicePayTutorial() {
        return showInvoicePayTutorial;
    }

    public void setShowInvoicePayTutorial(boolean showInvoicePayTutorial) {
        this.showInvoicePayTutorial = showInvoicePayTutorial;
    }

    public boolean isShowCreateInvoiceTutorial() {
        return showCreateInvoiceTutorial;
    }

    public void setShowCreateInvoiceTutorial(boolean showCreateInvoiceTutorial) {
        this.showCreateInvoiceTutorial = showCreateInvoiceTutorial;
    }

    public boolean isShowRequestPayoutTutorial() {
        return showRequestPayoutTutorial;
    }

    public void setShowRequestPayoutTutorial(boolean showRequestPayoutTutorial) {
        this.showRequestPayoutTutorial = showRequestPayoutTutorial;
    }
}
