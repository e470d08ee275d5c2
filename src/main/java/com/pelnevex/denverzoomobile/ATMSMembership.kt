/*
 * Holds one membership record: dates, card and membership numbers, category, and an optional
 * primary member name.
 */
package com.pelnevex.denverzoomobile

class ATMSMembership(val EffectiveDate: String, val ExpiryDate: String, val MemberSince: String, val MembershipCardNumber: String, val MembershipCategory: String, val MembershipID: Int, val MembershipNumber: Int, val PrimaryFirstName: String?, val PrimaryLastName: String?)
