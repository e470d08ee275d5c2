/*
 * Holds a mobile user record; MainActivity parses one from the MobileUser reply and saves only its
 * id.
 */
package com.pelnevex.denverzoo

import java.util.Date

class MobileUser (
    val contactKey: Int?,
    val createDate: Date?,
    val email: String?,
    val firstName: String?,
    val id: String,
    val lastMessageRequestTime: String?,
    val lastName: String?,
    val messagesList: String?,
    val speciesChanged: Boolean
)
