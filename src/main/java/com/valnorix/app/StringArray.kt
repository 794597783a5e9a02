/*
 * Copies all items from the iterator into a list at construction, so len reports the full count
 * while hasNext and next walk the list once.
 */
package com.valnorix.app

import io.nekohasekai.libbox.StringIterator

// libbox 回调需要的迭代器辅助类型：从 Java Iterator 适配到 libbox 接口
class StringArray(items: Iterator<String>) : StringIterator {
    private val list = items.asSequence().toList()
    private val cursor = list.iterator()
    override fun hasNext(): Boolean = cursor.hasNext()
    override fun next(): String = cursor.next()
    override fun len(): Int = list.size
}
