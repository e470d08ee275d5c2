/*
 * Holds one map point: its coordinates, title, English and Spanish content, icon settings and
 * display flags, all in read-only fields.
 */
package com.pelnevex.denverzoo

class Location(

    val content_es: String,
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
    val link: String
){
}
