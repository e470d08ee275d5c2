/*
 * Holds two Int constructor values that are never stored as properties.
 */
package com.pelnevex.denverzoomobile

class SpeciesGridLayout(image: Int, text: Int) {

}
