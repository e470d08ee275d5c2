/*
 * Holds one voucher with barcode, serial number, validity dates and validation result; all fields
 * nullable.
 */
package com.pelnevex.denverzoomobile

class ATMSVoucher(val Barcode: String?, val EffectiveDate: String?, val ExpiryDate: String?, val ItemDescription: String?, val ItemKey: Int?, val SerialNumber: String?, val Valid: Boolean?, val ValidationText: String?, val VoucherIssueKey: Int?)
