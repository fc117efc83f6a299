/*
 * Gives Gson the full generic list type for deserializing message rows.
 */
package com.privibex.manager

import com.google.gson.reflect.TypeToken
import com.privibex.utils._YIMTable_Message

class MessageListTypeToken : TypeToken<List<_YIMTable_Message>>()
