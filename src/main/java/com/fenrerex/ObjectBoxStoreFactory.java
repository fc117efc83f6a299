/*
 * Builds the ObjectBox setup for two tables. buildModelBytes fills a ModelBuilder with the
 * last-used entity, index and relation ids, adds the conversation and message schemas, and
 * serializes them to bytes. createBoxStoreBuilder passes those bytes to a BoxStoreBuilder and
 * registers the matching EntityInfo singletons. Every entity id, property id and uid here must
 * agree with the Property objects and getEntityId values in _YIMTable_Conversation_ and
 * _YIMTable_Message_, because the cursors write columns by those ids.
 */
package com.fenrerex;

import com.privibex.utils._YIMTable_Conversation_;
import com.privibex.utils._YIMTable_Message_;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

public abstract class ObjectBoxStoreFactory {


    /**
     * 拿到box配置
     */
    public static BoxStoreBuilder createBoxStoreBuilder() {
        //全部"注册"创建的表
        BoxStoreBuilder boxStoreBuilder = new BoxStoreBuilder(buildModelBytes());
        // Registration pairs the schema bytes with the Java-side EntityInfo objects. Their
        // getEntityId values, 1 and 2, are the ids declared in addConversationEntity and
        // addMessageEntity.
        boxStoreBuilder.entity(_YIMTable_Conversation_.INSTANCE);
        boxStoreBuilder.entity(_YIMTable_Message_.INSTANCE);
        return boxStoreBuilder;
    }


    /**
     * 创建表结构
     */
    public static byte[] buildModelBytes() {
        ModelBuilder mb = new ModelBuilder();
        // These last ids must equal the highest ones used below. That is entity 2 with the message
        // entity's uid, and index 1 with the uid of the index on the message id property.
        mb.lastEntityId(2, 4845230491599227607L);
        mb.lastIndexId(1, 1837272119966307795L);
        // Both arguments are zero because neither entity declares a relation.
        mb.lastRelationId(0, 0);

        addConversationEntity(mb);
        addMessageEntity(mb);

        return mb.build();
    }


    public static void addConversationEntity(ModelBuilder mb) {
        ModelBuilder.EntityBuilder entityBuilder = mb.entity("_YIMTable_Conversation");
        // lastPropertyId repeats isDisturb's id 9 and uid, the highest property id in this entity.
        // Declaration order below does not follow ids: isTop and isDisturb (8 and 9) come before
        // _from (4).
        entityBuilder.id(1, 4701626618530225635L).lastPropertyId(9, 4934878319326220966L);
        {
            entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
            entityBuilder.property("t_id", PropertyType.Long)
                    .id(1, 413857540431785930L).flags(PropertyFlags.ID);
            entityBuilder.property("lastMessage", PropertyType.String)
                    .id(2, 6617750743548610679L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
            entityBuilder.property("unRead", PropertyType.Int).id(3, 6227142135268838425L);
            entityBuilder.property("isTop", PropertyType.Bool).id(8, 8893983519507334411L);
            entityBuilder.property("isDisturb", PropertyType.Bool).id(9, 4934878319326220966L);
            entityBuilder.property("_from", PropertyType.String).id(4, 3595440463581355245L);
            entityBuilder.property("_to", PropertyType.String).id(5, 2007276398321359257L);
            entityBuilder.property("_time", PropertyType.Long).id(6, 700510769904913510L);
            entityBuilder.property("_conversationType", PropertyType.String)
                    .id(7, 8112412575381983916L)
                    .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        }
        entityBuilder.entityDone();
    }

    public static void addMessageEntity(ModelBuilder mb) {
        ModelBuilder.EntityBuilder entityBuilder = mb.entity("_YIMTable_Message");
        // The highest property id here is 14, which belongs to toInfo, and lastPropertyId carries
        // toInfo's uid.
        entityBuilder.id(2, 4845230491599227607L).lastPropertyId(14, 6804221382206334493L);
        {
            entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
            entityBuilder.property("t_id", PropertyType.Long)
                    .id(1, 2506216945664708997L).flags(PropertyFlags.ID);
            // This is the only index in the model, and its id and uid are what buildModelBytes
            // records through lastIndexId.
            entityBuilder.property("id", PropertyType.String)
                    .id(2, 2159294874540590568L).flags(PropertyFlags.INDEX_HASH)
                    .indexId(1, 1837272119966307795L);
            entityBuilder.property("content", PropertyType.String).id(3, 1398393564993857925L);
            entityBuilder.property("from", PropertyType.String).id(4, 8835391115471295116L);
            entityBuilder.property("fromInfo", PropertyType.String)
                    .id(13, 7136194226021479935L)
                    .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
            entityBuilder.property("to", PropertyType.String).id(5, 7355388921102140978L);
            entityBuilder.property("toInfo", PropertyType.String)
                    .id(14, 6804221382206334493L)
                    .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
            entityBuilder.property("conversationType", PropertyType.String)
                    .id(6, 4639271515141024729L)
                    .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
            entityBuilder.property("messageType", PropertyType.String)
                    .id(7, 7009915980004701178L)
                    .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
            entityBuilder.property("messageState", PropertyType.String)
                    .id(8, 3602818387356802047L)
                    .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
            entityBuilder.property("time", PropertyType.Long).id(9, 6038670272536290326L);
            entityBuilder.property("localExt", PropertyType.String).id(10, 3012692969821559530L)
                    .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
            entityBuilder.property("isRevoke", PropertyType.Bool).id(11, 5155364290975432843L);
            entityBuilder.property("attachment", PropertyType.String)
                    .id(12, 7961152643744532600L)
                    .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        }
        entityBuilder.entityDone();
    }


}
