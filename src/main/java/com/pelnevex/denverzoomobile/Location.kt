/*
 * Immutable record of one map location, with coordinates, English and Spanish content, display
 * flags and ordering; every property is non-null.
 */
package com.pelnevex.denverzoomobile

/**
 * locationType is stored as an Int rather than as the LocationType enum.
 */
class Location(
    val content_Es: String,
    val latitude: Double,
    val longitude: Double,
    val title: String,
    val available: Boolean,
    val active: Boolean,
    val content: String,
    val iconScale: String,
    val icon: String,
    val id: String,
    val locationType: Int,
    val showLabel: Boolean,
    val link: String,
    val showEat: Boolean,
    val showSchedule: Boolean,
    val showOnMap: Boolean,
    val imageUrl: String,
    val locationOrder: Int,
    val locationGroupId: String
)
