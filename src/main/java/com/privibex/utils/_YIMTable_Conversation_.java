/*
 * Describes the conversation entity to ObjectBox: its name, entity id 1, class, a Property object
 * for each column, how to read an object's id, and which factory builds its cursor.
 * _YIMTable_ConversationCursor copies these Property ids into its column numbers, and
 * ObjectBoxStoreFactory declares the same ids. Any id change must therefore be made in all three
 * places together.
 */
package com.privibex.utils;

import com.privibex.model.YIMEnum_ConversationType;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class _YIMTable_Conversation_ implements EntityInfo<_YIMTable_Conversation> {

    public static final Class<_YIMTable_Conversation> entityClass = _YIMTable_Conversation.class;
    public static final CursorFactory<_YIMTable_Conversation> cursorFactory = new _YIMTable_ConversationCursor.Factory();
    public static final _YIMTable_ConversationIdGetter idGetter = new _YIMTable_ConversationIdGetter();
    // must be set before the properties below refer to it
    public final static _YIMTable_Conversation_ INSTANCE = new _YIMTable_Conversation_();

    /**
     * The arguments after INSTANCE are the position in allProperties, the model property id, the
     * Java type and the name. The trailing true marks t_id as the id property.
     */
    public static final Property<_YIMTable_Conversation> tIdProperty = new Property<>(INSTANCE, 0, 1, long.class, "t_id", true, "t_id");
    /**
     * Converted properties are stored as String. They name both the converter class and the Java
     * type it restores, here _YIMTable_Message.
     */
    public static final Property<_YIMTable_Conversation> lastMessageProperty = new Property<>(INSTANCE, 1, 2, String.class, "lastMessage", false, "lastMessage", _YIMTable_Conversation.YIMMessage_Converter.class, _YIMTable_Message.class);
    public static final Property<_YIMTable_Conversation> unReadProperty = new Property<>(INSTANCE, 2, 3, int.class, "unRead");
    /**
     * Position and id differ from here on: isTop is at position 3 but has property id 8, as the
     * model declares.
     */
    public static final Property<_YIMTable_Conversation> isTopProperty = new Property<>(INSTANCE, 3, 8, boolean.class, "isTop");
    public static final Property<_YIMTable_Conversation> isDisturbProperty = new Property<>(INSTANCE, 4, 9, boolean.class, "isDisturb");
    /**
     * Stored names must match the model strings exactly, including the leading underscore.
     */
    public static final Property<_YIMTable_Conversation> fromProperty = new Property<>(INSTANCE, 5, 4, String.class, "_from");
    public static final Property<_YIMTable_Conversation> toProperty = new Property<>(INSTANCE, 6, 5, String.class, "_to");
    public static final Property<_YIMTable_Conversation> timeProperty = new Property<>(INSTANCE, 7, 6, long.class, "_time");
    public static final Property<_YIMTable_Conversation> conversationTypeProperty = new Property<>(INSTANCE, 8, 7, String.class, "_conversationType", false, "_conversationType", _YIMTable_Message.YIMEnum_ConversationType_Converter.class, YIMEnum_ConversationType.class);

    /**
     * The array order must follow each Property's position argument, 0 through 8, and
     * getAllProperties returns this same array.
     */
    @SuppressWarnings("unchecked")
    public static final Property<_YIMTable_Conversation>[] allProperties = new Property[]{
            tIdProperty,
            lastMessageProperty,
            unReadProperty,
            isTopProperty,
            isDisturbProperty,
            fromProperty,
            toProperty,
            timeProperty, conversationTypeProperty
    };
    public static final Property<_YIMTable_Conversation> idProperty = tIdProperty;


    @Internal
    public static final class _YIMTable_ConversationIdGetter implements IdGetter<_YIMTable_Conversation> {
        @Override
        public long getId(_YIMTable_Conversation object) {
            // Reads t_id through getTId, the same value the cursor passes to its final collect
            // call.
            long id = object.getTId();
            return id;
        }
    }

    public String getEntityName() {
        return "_YIMTable_Conversation";
    }

    public int getEntityId() {
        return 1;
    }

    public Class<_YIMTable_Conversation> getEntityClass() {
        return _YIMTable_Conversation.class;
    }

    public String getDbName() {
        return "_YIMTable_Conversation";
    }

    public Property<_YIMTable_Conversation>[] getAllProperties() {
        return allProperties;
    }

    public Property<_YIMTable_Conversation> getIdProperty() {
        return idProperty;
    }

    public IdGetter<_YIMTable_Conversation> getIdGetter() {
        return idGetter;
    }

    public CursorFactory<_YIMTable_Conversation> getCursorFactory() {
        return cursorFactory;
    }
}
