package com.belsaro.components

/** One row of a ModalBottomSheet: its text, and the action it runs with its index when tapped. */
class ActionSheetItem(
    val text: String,
    val action: (Int) -> Unit,
    val index: Int,
    /** Highlighted rows are drawn bold in the accent colour. */
    val highlighted: Boolean
)
