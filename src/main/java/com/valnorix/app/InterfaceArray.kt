package com.valnorix.app

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

// libbox 回调需要的网卡迭代器：StringArray 的同类，从 Java Iterator 适配到 libbox 接口
class InterfaceArray(private val items: Iterator<NetworkInterface>) : NetworkInterfaceIterator {
    override fun hasNext(): Boolean = items.hasNext()
    override fun next(): NetworkInterface = items.next()
}
