package com.wellelor.recorder;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/** The phone's part of Visualizer: Robolectric's shadow gives no capture size range. */
@Implements(Visualizer.class)
public class VisualizerDevice extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }
}
