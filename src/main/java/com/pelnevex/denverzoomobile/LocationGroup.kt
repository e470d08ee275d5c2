/*
 * Immutable group of Location objects with two-language names and content plus site and status
 * fields.
 */
package com.pelnevex.denverzoomobile

/**
 * Every property is nullable, including locations, so callers must null-check before iterating.
 */
class LocationGroup(
    val name: String?,
    val name_Es: String?,
    val content: String?,
    val content_Es: String?,
    val imageUrl: String?,
    val displayOrder: Int?,
    val groupType: String?,
    val siteName: String?,
    val siteCode: String?,
    val openStatus: String?,
    val exposure: String?,
    val active: Boolean?,
    val dateTimeStamp: String?,
    val locations: ArrayList<Location>?,
    val id: String?
)
