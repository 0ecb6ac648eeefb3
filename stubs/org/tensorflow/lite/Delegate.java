// Stand-in for the TensorFlow Lite runtime's delegate type.
package org.tensorflow.lite;

public interface Delegate {
}
