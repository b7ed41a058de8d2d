/*
 * An immutable value holder for one share-list row: every field is set in the constructor and read
 * back through a same-named accessor, with no setters and no checks.
 */
package com.BriteTor.Ta.Main2.SharePages

/** One row of the share list. */
class DocListItem(
    private val itemType: Byte,
    private val contentType: Byte,
    private val contentID: Long,
    private val fileID: Long,
    private val displayName: String,
    private val contentName: String,
    private val breakoutSessionNumber: Int
) {
    fun itemType() = itemType
    fun contentType() = contentType
    fun contentID() = contentID
    fun fileID() = fileID
    fun displayName() = displayName
    fun contentName() = contentName
    fun breakoutSessionNumber() = breakoutSessionNumber
}
