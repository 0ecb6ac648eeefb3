// Stand-in for the TensorFlow Lite GPU delegate (no GPU here).
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
    public GpuDelegate(Options options) {
    }

    public static class Options {
    }
}
