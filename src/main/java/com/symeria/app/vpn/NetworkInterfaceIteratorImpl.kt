/*
 * Hands libbox the given interfaces one at a time, front to back; the index only grows, so the
 * list is walked once and next past the end throws.
 */
package com.symeria.app.vpn

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

/**
 * Реализация NetworkInterfaceIterator из libbox поверх списка интерфейсов.
 */
class NetworkInterfaceIteratorImpl(private val list: List<NetworkInterface>) : NetworkInterfaceIterator {
    private var index = 0

    override fun hasNext(): Boolean = index < list.size

    override fun next(): NetworkInterface = list[index++]
}
