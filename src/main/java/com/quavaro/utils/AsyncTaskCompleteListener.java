/*
 * Callback that receives a finished task's outcome as one Boolean result.
 */
package com.quavaro.utils;

public interface AsyncTaskCompleteListener<T> {
    public void onTaskComplete(Boolean result);
}
