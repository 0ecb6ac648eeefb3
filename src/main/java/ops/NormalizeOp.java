package ops;

import org.tensorflow.lite.DataType;

import tensorbuffer.TensorBuffer;
import tensorop.TensorOperator;

/**
 * Maps every value x to (x - mean) / stddev. The result is always FLOAT32.
 */
public class NormalizeOp implements TensorOperator {
    private final float mean;
    private final float stddev;

    public NormalizeOp(float mean, float stddev) {
        this.mean = mean;
        this.stddev = stddev;
    }

    @Override
    public TensorBuffer apply(TensorBuffer input) {
        float[] values = input.getFloatArray();
        for (int i = 0; i < values.length; i++) {
            values[i] = (values[i] - mean) / stddev;
        }
        TensorBuffer output = TensorBuffer.create(input.getShape(), DataType.FLOAT32);
        output.loadArray(values, input.getShape());
        return output;
    }
}
