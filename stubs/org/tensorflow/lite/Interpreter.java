// Stand-in for the TensorFlow Lite interpreter (the runtime here carries only Android's native
// code). It runs no model: the model file is a placeholder text "labels=N" giving the label count,
// and every frame scores 1.0 for the first label and 0.0 for the rest.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class Interpreter {
    private final Tensor input = new Tensor(DataType.FLOAT32, new int[]{1, 224, 224, 3});
    private final Tensor output;

    public Interpreter(ByteBuffer model, Options options) {
        String text = StandardCharsets.US_ASCII.decode(model.duplicate()).toString().trim();
        int labels = Integer.parseInt(text.substring("labels=".length()));
        output = new Tensor(DataType.FLOAT32, new int[]{1, labels});
    }

    public Tensor getInputTensor(int index) {
        return input;
    }

    public Tensor getOutputTensor(int index) {
        return output;
    }

    /**
     * Writes the scores as floats into the output ByteBuffer, in its own byte order, leaving its
     * position unchanged.
     */
    public void run(Object input, Object output) {
        ByteBuffer buffer = (ByteBuffer) output;
        int labels = this.output.shape()[1];
        for (int i = 0; i < labels; i++)
            buffer.putFloat(i * 4, i == 0 ? 1.0F : 0.0F);
    }

    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            return this;
        }
    }
}
