/*
 * Abstract base that gives each subclass a long t_id, which ObjectBox uses as the @Id and fastjson
 * and Gson leave out.
 */
package com.privibex.utils;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.annotations.Expose;

import io.objectbox.annotation.Id;

public abstract class BaseEntity {
  @JSONField(serialize = false, deserialize = false)
  @Expose(serialize = false, deserialize = false)
  @Id
  private long t_id;

  public final long getTId() {
    return t_id;
  }
  
  public final void setTId(long t_id) {
    this.t_id = t_id;
  }
  
}
