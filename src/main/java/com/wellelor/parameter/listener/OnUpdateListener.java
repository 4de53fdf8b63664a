/*
 * Single-method callback for the outcome of a version check.
 */
package com.wellelor.parameter.listener;

public interface OnUpdateListener {
    /**
     * @param hasUpdate 服务器上有更新的版本时为true
     */
    void update(boolean hasUpdate);
}
