/*
 * Tensor data is held as raw bytes. resize derives the element count from the shape and sizes the
 * direct buffer to match. The array methods then convert between that buffer and float arrays one
 * element at a time, using absolute indexes. The data type is fixed at creation, while shape and
 * contents change through loadArray. getBuffer exposes the live buffer, so writes made through it
 * are seen by getFloatArray.
 */
package tensorbuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.tensorflow.lite.DataType;

/**
 * A FLOAT32 or UINT8 tensor of a given shape, stored in a native-order direct ByteBuffer.
 */
public class TensorBuffer {
    private final DataType dataType;
    private int[] shape;
    /**
     * Product of the shape's dimensions. Every read and write loop is bounded by this value, not
     * by the buffer's capacity.
     */
    private int flatSize;
    private ByteBuffer buffer;

    private TensorBuffer(int[] shape, DataType dataType) {
        this.dataType = dataType;
        resize(shape);
    }

    public static TensorBuffer create(int[] shape, DataType dataType) {
        return new TensorBuffer(shape, dataType);
    }

    /**
     * Example: shape {2, 3} gives flatSize 6, which is 24 bytes for FLOAT32 or 6 bytes for UINT8.
     * An empty shape gives 1, a scalar, and any zero dimension gives 0. A product beyond int range
     * wraps.
     */
    private void resize(int[] shape) {
        // Cloned so that a caller changing its array afterwards does not alter this buffer's
        // shape.
        this.shape = shape.clone();
        int size = 1;
        for (int dim : shape) {
            size *= dim;
        }
        flatSize = size;
        int bytes = size * (dataType == DataType.FLOAT32 ? Float.BYTES : 1);
        // A buffer of the same byte size is kept along with its old contents, so going from {2, 3}
        // to {3, 2} allocates nothing.
        if (buffer == null || buffer.capacity() != bytes) {
            buffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
        }
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public DataType getDataType() {
        return dataType;
    }

    public int[] getShape() {
        return shape.clone();
    }

    /** UINT8 values are read as unsigned, 0 to 255. */
    public float[] getFloatArray() {
        float[] values = new float[flatSize];
        for (int i = 0; i < flatSize; i++) {
            if (dataType == DataType.FLOAT32) {
                // Absolute reads leave the buffer's position untouched for anyone else using
                // getBuffer.
                values[i] = buffer.getFloat(i * Float.BYTES);
            } else {
                // Masking turns the signed byte back into the range 0 to 255, so a stored -56
                // reads as 200.
                values[i] = buffer.get(i) & 0xff;
            }
        }
        return values;
    }

    /** Replaces the contents and shape; for UINT8 each value is cast to an unsigned byte. */
    public void loadArray(float[] src, int[] shape) {
        // Resizing first means src must hold at least the new shape's element count. Otherwise an
        // ArrayIndexOutOfBoundsException is thrown partway through, after the shape has already
        // changed.
        resize(shape);
        for (int i = 0; i < flatSize; i++) {
            if (dataType == DataType.FLOAT32) {
                buffer.putFloat(i * Float.BYTES, src[i]);
            } else {
                // The float is narrowed to int and then to byte. So 200f is stored as -56 and read
                // back as 200, 256f wraps to 0, and fractions are truncated toward zero.
                buffer.put(i, (byte) src[i]);
            }
        }
    }
}
