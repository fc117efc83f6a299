/*
 * Gives each stored entity a long key, t_id, which the cursors set after every put and which the
 * Gson and fastjson annotations exclude.
 */
package com.fenrerex;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.annotations.Expose;

import io.objectbox.annotation.Id;

public abstract class BaseEntity {


    @Id
    @Expose(serialize = false, deserialize = false)
    @JSONField(serialize = false, deserialize = false)
    private long t_id;


    public final long getTId() {
        return t_id;
    }

    public final void setTId(long id) {
        this.t_id = id;
    }


}
