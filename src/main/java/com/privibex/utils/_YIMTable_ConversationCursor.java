/*
 * Writes a conversation object into the ObjectBox store. put reads each field and turns the last
 * message and the conversation type into database strings through converters. It sends the string
 * columns in one collect call, then the long, int and boolean columns in a final call that returns
 * the stored id. Column numbers come from the property ids in _YIMTable_Conversation_. The nested
 * Factory builds a cursor for a given transaction and native cursor handle.
 */
package com.privibex.utils;

import com.privibex.model.YIMEnum_ConversationType;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class _YIMTable_ConversationCursor extends Cursor<_YIMTable_Conversation> {

    /**
     * Each cursor holds its own converter instances. The conversation type column uses the
     * converter declared on the message class.
     */
    public final _YIMTable_Conversation.YIMMessage_Converter lastMessageConverter = new _YIMTable_Conversation.YIMMessage_Converter();

    public final _YIMTable_Message.YIMEnum_ConversationType_Converter conversationTypeConverter = new _YIMTable_Message.YIMEnum_ConversationType_Converter();

    public _YIMTable_ConversationCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, _YIMTable_Conversation_.INSTANCE, boxStore);
    }

    @Override
    public long getId(_YIMTable_Conversation entity) {
        return idGetter.getId(entity);
    }

    @Override
    public long put(_YIMTable_Conversation entity) {
        _YIMTable_Message lastMessage = entity.lastMessage;
        // A null field gets column 0, which makes collect skip that slot, and the ternaries mean
        // the converter is never called with null. For example, a conversation with no lastMessage
        // sends column 0 and null.
        int lastMessageColumn = lastMessage != null ? lastMessageId : 0;
        String from = entity.get_from();
        int fromColumn = from != null ? fromId : 0;
        String to = entity.get_to();
        int toColumn = to != null ? toId : 0;
        YIMEnum_ConversationType conversationType = entity.get_conversationType();
        int conversationTypeColumn = conversationType != null ? conversationTypeId : 0;

        // first partial put: the string columns
        collect400000(cursor, 0, 1, lastMessageColumn, lastMessageColumn != 0 ? lastMessageConverter.convertToDatabaseValue(lastMessage) : null, fromColumn, from, toColumn, to, conversationTypeColumn, conversationTypeColumn != 0 ? conversationTypeConverter.convertToDatabaseValue(conversationType) : null);

        // final put: the scalar columns, returns the stored id
        long id = collect004000(cursor, entity.getTId(), 2, timeId, entity.get_time(), unReadId, entity.getUnRead(), isTopId, entity.isTop() ? 1 : 0, isDisturbId, entity.isDisturb() ? 1 : 0);
        // Writing the returned id back means a later put of the same object passes this id instead
        // of the old one.
        entity.setTId(id);
        return id;
    }

    @Internal
    public static final class Factory implements CursorFactory<_YIMTable_Conversation> {
        @Override
        public Cursor<_YIMTable_Conversation> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new _YIMTable_ConversationCursor(tx, cursor, boxStore);
        }
    }

    public static final _YIMTable_Conversation_._YIMTable_ConversationIdGetter idGetter = _YIMTable_Conversation_.idGetter;

    /**
     * Column numbers are read once from the Property objects. For example, lastMessageId is 2 and
     * isTopId is 8, matching the model in ObjectBoxStoreFactory.
     */
    public final static int lastMessageId = _YIMTable_Conversation_.lastMessageProperty.id;
    public final static int unReadId = _YIMTable_Conversation_.unReadProperty.id;
    public final static int isTopId = _YIMTable_Conversation_.isTopProperty.id;
    public final static int isDisturbId = _YIMTable_Conversation_.isDisturbProperty.id;
    public final static int fromId = _YIMTable_Conversation_.fromProperty.id;
    public final static int toId = _YIMTable_Conversation_.toProperty.id;
    public final static int timeId = _YIMTable_Conversation_.timeProperty.id;
    public final static int conversationTypeId = _YIMTable_Conversation_.conversationTypeProperty.id;
}
