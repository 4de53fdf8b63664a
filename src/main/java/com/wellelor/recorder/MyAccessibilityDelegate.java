/*
 * Reports every accessibility event as already populated without letting the host view add its own
 * text.
 */
package com.wellelor.recorder;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

public class MyAccessibilityDelegate extends View.AccessibilityDelegate {

	@Override
	public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {

		return true;
	}
}
