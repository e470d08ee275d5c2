/*
 * Holds one sale record with amount, date, key and active flag, all nullable.
 */
package com.pelnevex.denverzoomobile

class ATMSSale(val SaleAmount: String?, val Active: Boolean?, val SaleDate: String?, val SaleKey: String?)
