package com.TelneTia;

/**
 * Stand-in for the billing helper. No billing service is part of this build: nothing is bought,
 * so every purchase stays unpaid.
 */
public class PurchasesHelper {

    static class Holder {
        static final PurchasesHelper INSTANCE = new PurchasesHelper();
    }
}
