/*
 * Writes a message object into the ObjectBox store. put splits the thirteen non-id columns over
 * three native collect calls. The first takes message id, content, from and fromInfo. The second
 * takes to, toInfo, conversation type and message type. The last takes message state, localExt and
 * attachment plus time and isRevoke, and returns the stored id. Object-valued fields pass through
 * per-cursor converters to strings first, and column numbers are the property ids from
 * _YIMTable_Message_.
 */
package com.privibex.utils;

import com.privibex.model.YIMAttachment;
import com.privibex.model.YIMEnum_ConversationType;
import com.privibex.model.YIMEnum_MessageState;
import com.privibex.model.YIMEnum_MessageType;
import com.privibex.model.YIMInfo;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Map;

public final class _YIMTable_MessageCursor extends Cursor<_YIMTable_Message> {

    /**
     * fromInfo and toInfo use separate instances of the same converter class, one per column.
     */
    public final _YIMTable_Message.YIMInfo_Converter fromInfoConverter = new _YIMTable_Message.YIMInfo_Converter();

    public final _YIMTable_Message.YIMInfo_Converter toInfoConverter = new _YIMTable_Message.YIMInfo_Converter();

    public final _YIMTable_Message.YIMEnum_ConversationType_Converter conversationTypeConverter = new _YIMTable_Message.YIMEnum_ConversationType_Converter();

    public final _YIMTable_Message.YIMEnum_MessageType_Converter messageTypeConverter = new _YIMTable_Message.YIMEnum_MessageType_Converter();

    public final _YIMTable_Message.YIMEnum_MessageState_Converter messageStateConverter = new _YIMTable_Message.YIMEnum_MessageState_Converter();

    public final _YIMTable_Message.YIMEnum_LocalExt_Converter localExtConverter = new _YIMTable_Message.YIMEnum_LocalExt_Converter();

    public final _YIMTable_Message.YIMAttachment_Converter attachmentConverter = new _YIMTable_Message.YIMAttachment_Converter();

    /**
     * Binds the cursor to the message EntityInfo singleton so the base Cursor knows which entity
     * it writes.
     */
    public _YIMTable_MessageCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, _YIMTable_Message_.INSTANCE, boxStore);
    }

    @Override
    public long getId(_YIMTable_Message entity) {
        return idGetter.getId(entity);
    }

    @Override
    public long put(_YIMTable_Message entity) {
        String messageId = entity.getId();
        // As in every column below, a null value maps to column 0, so collect skips it and the
        // converter is never called with null. For example, a message with no content sends column
        // 0 and null for that slot.
        int idColumn = messageId != null ? messageIdPropertyId : 0;
        String content = entity.getContent();
        int contentColumn = content != null ? contentPropertyId : 0;
        String from = entity.getFrom();
        int fromColumn = from != null ? fromPropertyId : 0;
        YIMInfo fromInfo = entity.getFromInfo();
        int fromInfoColumn = fromInfo != null ? fromInfoPropertyId : 0;

        // first partial put
        collect400000(cursor, 0, 1, idColumn, messageId, contentColumn, content, fromColumn, from, fromInfoColumn, fromInfoColumn != 0 ? fromInfoConverter.convertToDatabaseValue(fromInfo) : null);

        String to = entity.getTo();
        int toColumn = to != null ? toPropertyId : 0;
        YIMInfo toInfo = entity.getToInfo();
        int toInfoColumn = toInfo != null ? toInfoPropertyId : 0;
        YIMEnum_ConversationType conversationType = entity.getConversationType();
        int conversationTypeColumn = conversationType != null ? conversationTypePropertyId : 0;
        YIMEnum_MessageType messageType = entity.getMessageType();
        int messageTypeColumn = messageType != null ? messageTypePropertyId : 0;

        // This middle call passes 0 in the flag slot, where the first call passes 1 and the last
        // passes 2. Only the last call supplies the entity id and gets the stored id back.
        collect400000(cursor, 0, 0, toColumn, to, toInfoColumn, toInfoColumn != 0 ? toInfoConverter.convertToDatabaseValue(toInfo) : null, conversationTypeColumn, conversationTypeColumn != 0 ? conversationTypeConverter.convertToDatabaseValue(conversationType) : null, messageTypeColumn, messageTypeColumn != 0 ? messageTypeConverter.convertToDatabaseValue(messageType) : null);

        YIMEnum_MessageState messageState = entity.getMessageState();
        int messageStateColumn = messageState != null ? messageStatePropertyId : 0;
        // localExt is a raw Map, stored as the single string its converter produces.
        Map localExt = entity.getLocalExt();
        int localExtColumn = localExt != null ? localExtPropertyId : 0;
        YIMAttachment attachment = entity.getAttachment();
        int attachmentColumn = attachment != null ? attachmentPropertyId : 0;

        // final put, returns the stored id
        long id = collect313311(cursor, entity.getTId(), 2, messageStateColumn, messageStateColumn != 0 ? messageStateConverter.convertToDatabaseValue(messageState) : null, localExtColumn, localExtColumn != 0 ? localExtConverter.convertToDatabaseValue(localExt) : null, attachmentColumn, attachmentColumn != 0 ? attachmentConverter.convertToDatabaseValue(attachment) : null, 0, null, timePropertyId, entity.getTime(), isRevokePropertyId, entity.isRevoke() ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0f, 0, 0.0);
        // The final call fills its unused slots with column 0 and zero or null values, and writes
        // isRevoke as 1 or 0. The id it returns goes back into t_id so the next put of this object
        // passes it.
        entity.setTId(id);
        return id;
    }

    /**
     * Builds a cursor for a transaction and native cursor handle. It is reached through
     * _YIMTable_Message_.cursorFactory.
     */
    @Internal
    public static final class Factory implements CursorFactory<_YIMTable_Message> {
        @Override
        public Cursor<_YIMTable_Message> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new _YIMTable_MessageCursor(tx, cursor, boxStore);
        }
    }

    public static final _YIMTable_Message_._YIMTable_MessageIdGetter idGetter = _YIMTable_Message_.idGetter;

    /**
     * Column numbers come from the model property ids. So fromInfo is 13 and toInfo is 14, even
     * though they are written alongside from (4) and to (5).
     */
    public final static int messageIdPropertyId = _YIMTable_Message_.messageIdProperty.id;
    public final static int contentPropertyId = _YIMTable_Message_.contentProperty.id;
    public final static int fromPropertyId = _YIMTable_Message_.fromProperty.id;
    public final static int fromInfoPropertyId = _YIMTable_Message_.fromInfoProperty.id;
    public final static int toPropertyId = _YIMTable_Message_.toProperty.id;
    public final static int toInfoPropertyId = _YIMTable_Message_.toInfoProperty.id;
    public final static int conversationTypePropertyId = _YIMTable_Message_.conversationTypeProperty.id;
    public final static int messageTypePropertyId = _YIMTable_Message_.messageTypeProperty.id;
    public final static int messageStatePropertyId = _YIMTable_Message_.messageStateProperty.id;
    public final static int timePropertyId = _YIMTable_Message_.timeProperty.id;
    public final static int localExtPropertyId = _YIMTable_Message_.localExtProperty.id;
    public final static int isRevokePropertyId = _YIMTable_Message_.isRevokeProperty.id;
    public final static int attachmentPropertyId = _YIMTable_Message_.attachmentProperty.id;
}
