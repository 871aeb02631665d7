/*
 * Walks a RecyclerView SortedList by index and checks its current size before each item.
 */
package com.github.shadowsocks.utils

import androidx.recyclerview.widget.SortedList

class SortedListIterator<T>(private val list: SortedList<T>) : Iterator<T> {
    private var index = 0
    override fun hasNext() = index < list.size()
    override fun next(): T = if (hasNext()) list[index++] else throw NoSuchElementException()
}
