/*
 * Turns a hand-built ObjectBox model into a store builder for two entities, a conversation table
 * and a message table. buildModelBytes records the highest entity, index and relation ids in use,
 * then has each define method open its entity, set its id and flags, add its typed properties and
 * close it. createStoreBuilder passes those bytes to BoxStoreBuilder and then registers each
 * entity's info singleton.
 */
package com.privibex.utils;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

/**
 * Builds the ObjectBox model of the conversation and message tables and a store builder for it.
 */
public abstract class ObjectBoxModel {

    public static BoxStoreBuilder createStoreBuilder() {
        // The byte model comes first; the two entity infos registered after it must describe the
        // same entities that buildModelBytes defines.
        final BoxStoreBuilder storeBuilder = new BoxStoreBuilder(buildModelBytes());
        storeBuilder.entity(_YIMTable_Conversation_.INSTANCE);
        storeBuilder.entity(_YIMTable_Message_.INSTANCE);
        return storeBuilder;
    }

    public static byte[] buildModelBytes() {
        ModelBuilder __modelBuilder = new ModelBuilder();
        // Entity id 2 is the message entity, the highest entity id defined below, and index id 1
        // is the index on the message id property; zero marks that no relations exist.
        __modelBuilder.lastEntityId(2, 4845230491599227607L);
        __modelBuilder.lastIndexId(1, 1837272119966307795L);
        __modelBuilder.lastRelationId(0, 0L);

        // _YIMTable_Conversation
        defineConversationEntity(__modelBuilder);

        // _YIMTable_Message
        defineMessageEntity(__modelBuilder);

        // These bytes are what createStoreBuilder hands to BoxStoreBuilder.
        return __modelBuilder.build();
    }

    public static void defineConversationEntity(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder __conversationBuilder = modelBuilder.entity("_YIMTable_Conversation");
        // lastPropertyId is 9 with the uid of isDisturb, because 9 is this entity's highest
        // property id even though isTop and isDisturb appear before _from.
        __conversationBuilder.id(1, 4701626618530225635L).lastPropertyId(9, 4934878319326220966L);
        __conversationBuilder.flags(1);

        // This property has the same name as the BaseEntity field and is the one flagged as the
        // entity's ID.
        __conversationBuilder.property("t_id", 6 /*LONG*/).id(1, 413857540431785930L).flags(1/*ID*/);
        __conversationBuilder.property("lastMessage", 9 /*STRING*/).id(2, 6617750743548610679L).flags(2);
        __conversationBuilder.property("unRead", 5 /*INT*/).id(3, 6227142135268838425L);
        __conversationBuilder.property("isTop", 1 /*BOOL*/).id(8, 8893983519507334411L);
        __conversationBuilder.property("isDisturb", 1 /*BOOL*/).id(9, 4934878319326220966L);
        __conversationBuilder.property("_from", 9 /*STRING*/).id(4, 3595440463581355245L);
        __conversationBuilder.property("_to", 9 /*STRING*/).id(5, 2007276398321359257L);
        __conversationBuilder.property("_time", 6 /*LONG*/).id(6, 700510769904913510L);
        __conversationBuilder.property("_conversationType", 9 /*STRING*/).id(7, 8112412575381983916L).flags(2);

        // Closes this entity so that defineMessageEntity can start the next one on the same
        // builder.
        __conversationBuilder.entityDone();
    }

    public static void defineMessageEntity(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder __messageBuilder = modelBuilder.entity("_YIMTable_Message");
        // lastPropertyId 14 carries the uid of toInfo, the highest property id here, even though
        // toInfo is listed seventh.
        __messageBuilder.id(2, 4845230491599227607L).lastPropertyId(14, 6804221382206334493L);
        __messageBuilder.flags(1);

        __messageBuilder.property("t_id", 6 /*LONG*/).id(1, 2506216945664708997L).flags(1/*ID*/);
        // This string id is separate from the long t_id key and is the only indexed property; its
        // index id and uid match the lastIndexId set in buildModelBytes.
        __messageBuilder.property("id", 9 /*STRING*/).id(2, 2159294874540590568L).flags(2048).indexId(1, 1837272119966307795L);
        __messageBuilder.property("content", 9 /*STRING*/).id(3, 1398393564993857925L);
        __messageBuilder.property("from", 9 /*STRING*/).id(4, 8835391115471295116L);
        __messageBuilder.property("fromInfo", 9 /*STRING*/).id(13, 7136194226021479935L).flags(2);
        __messageBuilder.property("to", 9 /*STRING*/).id(5, 7355388921102140978L);
        __messageBuilder.property("toInfo", 9 /*STRING*/).id(14, 6804221382206334493L).flags(2);
        __messageBuilder.property("conversationType", 9 /*STRING*/).id(6, 4639271515141024729L).flags(2);
        __messageBuilder.property("messageType", 9 /*STRING*/).id(7, 7009915980004701178L).flags(2);
        __messageBuilder.property("messageState", 9 /*STRING*/).id(8, 3602818387356802047L).flags(2);
        __messageBuilder.property("time", 6 /*LONG*/).id(9, 6038670272536290326L);
        __messageBuilder.property("localExt", 9 /*STRING*/).id(10, 3012692969821559530L).flags(2);
        __messageBuilder.property("isRevoke", 1 /*BOOL*/).id(11, 5155364290975432843L);
        __messageBuilder.property("attachment", 9 /*STRING*/).id(12, 7961152643744532600L).flags(2);

        // After this entity is closed, buildModelBytes can build the finished model.
        __messageBuilder.entityDone();
    }

}
