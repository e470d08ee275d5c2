/*
 * Lists the kinds of map location, from Animal through Shopping.
 */
package com.pelnevex.denverzoo

public enum class LocationType {
    Animal,
    Dining,
    Washroom,
    Security,
    Custom,
    Label,
    Services,
    Attractions,
    Water,
    Shopping
}
