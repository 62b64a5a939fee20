package com.syvinor.shake.report

/**
 * A type the user can give a ticket. title, when set, wins over titleRes; tag is sent with it.
 */
data class FeedbackType(
    val id: Int,
    val icon: Int,
    val title: String?,
    val titleRes: Int,
    val tag: String,
)
