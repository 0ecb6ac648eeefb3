package tensorop;

import app.pipeline.Op;
import tensorbuffer.TensorBuffer;

/**
 * A processing step on a TensorBuffer.
 */
public interface TensorOperator extends Op<TensorBuffer> {
}
