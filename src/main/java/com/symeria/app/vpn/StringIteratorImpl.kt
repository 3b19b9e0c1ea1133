/*
 * Exposes a string list to libbox as a one-pass forward iterator; len reports the whole list size,
 * however many items were read.
 */
package com.symeria.app.vpn

import io.nekohasekai.libbox.StringIterator

/**
 * Реализация StringIterator из libbox поверх списка строк.
 */
class StringIteratorImpl(private val list: List<String>) : StringIterator {
    private var index = 0

    override fun hasNext(): Boolean = index < list.size

    /**
     * Calling past the end throws IndexOutOfBoundsException, so check hasNext first.
     */
    override fun next(): String = list[index++]

    override fun len(): Int {
        return list.size
    }
}
