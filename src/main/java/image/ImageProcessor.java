package image;

import app.pipeline.Pipeline;
import imageops.TensorOperatorAdapter;
import tensorop.TensorOperator;

/**
 * Runs ImageOperators, and TensorOperators on the image's tensor buffer, in the order added.
 */
public class ImageProcessor extends Pipeline<TensorImage> {

    private ImageProcessor(Builder builder) {
        super(builder);
    }

    public static class Builder extends Pipeline.Builder<TensorImage> {

        public Builder() {
        }

        public Builder add(ImageOperator op) {
            addOp(op);
            return this;
        }

        public Builder add(TensorOperator op) {
            return add(new TensorOperatorAdapter(op));
        }

        public ImageProcessor build() {
            return new ImageProcessor(this);
        }
    }
}
