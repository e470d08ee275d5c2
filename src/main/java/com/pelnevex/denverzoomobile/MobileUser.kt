/*
 * Record of one app user.
 */
package com.pelnevex.denverzoomobile

/**
 * Contact, name, device, in-park state and Firebase token are var, so they can be updated in
 * place; id is non-null and fixed.
 */
class MobileUser(
    var contactKey: Int?,
    val createDate: String?,
    var email: String?,
    var firstName: String?,
    val id: String,
    val lastMessageRequestTime: String?,
    var lastName: String?,
    val messagesList: String?,
    val speciesChanged: Boolean,
    val mobileUserId: String?,
    var deviceType: String?,
    var inPark: Boolean,
    var osType: String?,
    var firebaseToken: String?,
    val lastAccess: String?
)
