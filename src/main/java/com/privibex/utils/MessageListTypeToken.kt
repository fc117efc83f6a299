/*
 * Gives Gson the full List<_YIMTable_Message> type for deserializing message arrays.
 */
package com.privibex.utils

import com.google.gson.reflect.TypeToken

class MessageListTypeToken : TypeToken<List<_YIMTable_Message>>()
