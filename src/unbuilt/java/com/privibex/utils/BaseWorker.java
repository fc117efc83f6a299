/*
 * Abstract WorkManager Worker whose constructor only forwards context and parameters; subclasses
 * implement doWork.
 */
package com.privibex.utils;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public abstract class BaseWorker extends Worker {

  public BaseWorker(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }
}
