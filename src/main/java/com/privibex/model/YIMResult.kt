/*
 * Pairs a result code of any type T with a message string.
 */
package com.privibex.model

class YIMResult<T>(val code: T, val msg: String)
