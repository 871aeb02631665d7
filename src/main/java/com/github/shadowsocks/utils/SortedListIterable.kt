/*
 * Adapts a SortedList to Iterable, making a new SortedListIterator on each iterator() call.
 */
package com.github.shadowsocks.utils

import androidx.recyclerview.widget.SortedList

private class SortedListIterable<T>(private val list: SortedList<T>) : Iterable<T> {
    override fun iterator() = SortedListIterator(list)
}
