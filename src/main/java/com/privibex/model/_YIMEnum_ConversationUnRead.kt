/*
 * Module-internal enum with four cases: Plus, Minus, Zero and Nothing.
 */
package com.privibex.model

internal enum class _YIMEnum_ConversationUnRead {
    Plus,
    Minus,
    Zero,
    Nothing
}
