// Stand-in for the Newton SDK's payment answer: whether the user pays, and the next billing date.
package com.mileren.newton;

import java.util.Date;

public class NewtonPaymentObj {
    private final boolean paying;
    private final Payment payment;

    public NewtonPaymentObj(boolean paying, Payment payment) {
        this.paying = paying;
        this.payment = payment;
    }

    public boolean isPaying() {
        return paying;
    }

    public Payment getPayment() {
        return payment;
    }

    public static class Payment {
        private final Date nextBilling;

        public Payment(Date nextBilling) {
            this.nextBilling = nextBilling;
        }

        public Date getNextBilling() {
            return nextBilling;
        }
    }
}
