// Stand-in for the TensorFlow Lite runtime's tensor data type.
package org.tensorflow.lite;

public enum DataType {
    FLOAT32,
    UINT8
}
