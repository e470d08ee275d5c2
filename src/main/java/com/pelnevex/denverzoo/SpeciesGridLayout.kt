/*
 * Declares a class whose two Int constructor parameters are not stored.
 */
package com.pelnevex.denverzoo

class SpeciesGridLayout(image: Int, text: Int)
