/*
 * One page of a latest-wins collection's current rows during a key rotation, with the cursor of
 * the next page (null on the last one).
 */
package com.drameto.data.sync

class RotationRows(val rows: List<Row>, val next: String?) {
    /** A stored row: its item id and sealed bytes. */
    class Row(val id: String, val data: ByteArray)
}
