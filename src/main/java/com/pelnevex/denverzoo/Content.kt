/*
 * Holds one immutable short description string for a content item.
 */
package com.pelnevex.denverzoo

class Content(val shortDescription: String)
