/*
 * Describes the message entity to ObjectBox: entity name and id 2, the Java class, one Property
 * per column, the id getter and the cursor factory. _YIMTable_MessageCursor copies the Property
 * ids into its column numbers, and ObjectBoxStoreFactory declares the same ids in the model. The
 * three must change together.
 */
package com.privibex.utils;

import com.privibex.model.YIMAttachment;
import com.privibex.model.YIMEnum_ConversationType;
import com.privibex.model.YIMEnum_MessageState;
import com.privibex.model.YIMEnum_MessageType;
import com.privibex.model.YIMInfo;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Map;

public final class _YIMTable_Message_ implements EntityInfo<_YIMTable_Message> {

    public static final Class<_YIMTable_Message> entityClass = _YIMTable_Message.class;
    /**
     * Cursor creation goes through this factory, which always returns a new
     * _YIMTable_MessageCursor.
     */
    public static final CursorFactory<_YIMTable_Message> cursorFactory = new _YIMTable_MessageCursor.Factory();
    public static final _YIMTable_MessageIdGetter idGetter = new _YIMTable_MessageIdGetter();
    // must be set before the properties below refer to it
    public final static _YIMTable_Message_ INSTANCE = new _YIMTable_Message_();

    /**
     * The arguments after INSTANCE are the position in allProperties, the model property id, the
     * Java type and the name. The trailing true marks t_id as the id property.
     */
    public static final Property<_YIMTable_Message> tIdProperty = new Property<>(INSTANCE, 0, 1, long.class, "t_id", true, "t_id");
    /**
     * This String column is named id but is separate from the long key t_id. It is the one
     * property indexed in the model.
     */
    public static final Property<_YIMTable_Message> messageIdProperty = new Property<>(INSTANCE, 1, 2, String.class, "id");
    public static final Property<_YIMTable_Message> contentProperty = new Property<>(INSTANCE, 2, 3, String.class, "content");
    public static final Property<_YIMTable_Message> fromProperty = new Property<>(INSTANCE, 3, 4, String.class, "from");
    /**
     * Position follows declaration order, while the id is the model's. fromInfo sits at position 4
     * with id 13, and toInfo at position 6 with id 14.
     */
    public static final Property<_YIMTable_Message> fromInfoProperty = new Property<>(INSTANCE, 4, 13, String.class, "fromInfo", false, "fromInfo", _YIMTable_Message.YIMInfo_Converter.class, YIMInfo.class);
    public static final Property<_YIMTable_Message> toProperty = new Property<>(INSTANCE, 5, 5, String.class, "to");
    public static final Property<_YIMTable_Message> toInfoProperty = new Property<>(INSTANCE, 6, 14, String.class, "toInfo", false, "toInfo", _YIMTable_Message.YIMInfo_Converter.class, YIMInfo.class);
    /**
     * Enum-typed columns are stored as String and name both the converter class and the enum type
     * it restores.
     */
    public static final Property<_YIMTable_Message> conversationTypeProperty = new Property<>(INSTANCE, 7, 6, String.class, "conversationType", false, "conversationType", _YIMTable_Message.YIMEnum_ConversationType_Converter.class, YIMEnum_ConversationType.class);
    public static final Property<_YIMTable_Message> messageTypeProperty = new Property<>(INSTANCE, 8, 7, String.class, "messageType", false, "messageType", _YIMTable_Message.YIMEnum_MessageType_Converter.class, YIMEnum_MessageType.class);
    public static final Property<_YIMTable_Message> messageStateProperty = new Property<>(INSTANCE, 9, 8, String.class, "messageState", false, "messageState", _YIMTable_Message.YIMEnum_MessageState_Converter.class, YIMEnum_MessageState.class);
    public static final Property<_YIMTable_Message> timeProperty = new Property<>(INSTANCE, 10, 9, long.class, "time");
    /**
     * localExt is stored through a converter declared for the raw Map type.
     */
    public static final Property<_YIMTable_Message> localExtProperty = new Property<>(INSTANCE, 11, 10, String.class, "localExt", false, "localExt", _YIMTable_Message.YIMEnum_LocalExt_Converter.class, Map.class);
    public static final Property<_YIMTable_Message> isRevokeProperty = new Property<>(INSTANCE, 12, 11, boolean.class, "isRevoke");
    public static final Property<_YIMTable_Message> attachmentProperty = new Property<>(INSTANCE, 13, 12, String.class, "attachment", false, "attachment", _YIMTable_Message.YIMAttachment_Converter.class, YIMAttachment.class);

    /**
     * The array order must match the position argument, 0 through 13, and getAllProperties returns
     * this same array.
     */
    @SuppressWarnings("unchecked")
    public static final Property<_YIMTable_Message>[] allProperties = new Property[]{
            tIdProperty,
            messageIdProperty,
            contentProperty,
            fromProperty,
            fromInfoProperty,
            toProperty,
            toInfoProperty,
            conversationTypeProperty,
            messageTypeProperty,
            messageStateProperty,
            timeProperty,
            localExtProperty,
            isRevokeProperty, attachmentProperty
    };
    /**
     * t_id doubles as idProperty, so the message's string id is never the key.
     */
    public static final Property<_YIMTable_Message> idProperty = tIdProperty;


    @Internal
    public static final class _YIMTable_MessageIdGetter implements IdGetter<_YIMTable_Message> {
        @Override
        public long getId(_YIMTable_Message object) {
            // Returns the long key from BaseEntity, the same value the cursor passes to its final
            // collect call.
            long id = object.getTId();
            return id;
        }
    }

    public String getEntityName() {
        return "_YIMTable_Message";
    }

    public int getEntityId() {
        // This must equal the entity id 2 declared in ObjectBoxStoreFactory.addMessageEntity.
        return 2;
    }

    public Class<_YIMTable_Message> getEntityClass() {
        return _YIMTable_Message.class;
    }

    public String getDbName() {
        return "_YIMTable_Message";
    }

    public Property<_YIMTable_Message>[] getAllProperties() {
        return allProperties;
    }

    public Property<_YIMTable_Message> getIdProperty() {
        return idProperty;
    }

    public IdGetter<_YIMTable_Message> getIdGetter() {
        return idGetter;
    }

    public CursorFactory<_YIMTable_Message> getCursorFactory() {
        return cursorFactory;
    }
}
