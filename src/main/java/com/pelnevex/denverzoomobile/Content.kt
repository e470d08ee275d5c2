/*
 * Holds one read-only short description string.
 */
package com.pelnevex.denverzoomobile

class Content(val shortDescription: String) {
}
