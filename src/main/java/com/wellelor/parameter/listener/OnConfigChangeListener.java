/*
 * Single-method callback that receives configuration as a map keyed by parameter name.
 */
package com.wellelor.parameter.listener;

import java.util.HashMap;

public interface OnConfigChangeListener {
    void ConfigChange(HashMap<String, Object> config);
}
