package app.pipeline;

/**
 * Fixes Op to TensorImage so image steps can be chained together.
 */
public interface ImageOp extends Op<image.TensorImage> {
    image.TensorImage apply(image.TensorImage input);
}
