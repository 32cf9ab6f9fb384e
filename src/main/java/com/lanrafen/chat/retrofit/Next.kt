/*
 * Holds one replaceable error callback, and error() overwrites any block set earlier.
 */
package com.lanrafen.chat.retrofit

class Next(var block: ((Error) -> Unit)? = null) {
    fun error(block: (Error) -> Unit) {
        this.block = block
    }
}
