/*
 * Fixed set of ten location categories.
 */
package com.pelnevex.denverzoomobile

enum class LocationType
{
    // Ordinals follow declaration order, so reordering entries changes them.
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
