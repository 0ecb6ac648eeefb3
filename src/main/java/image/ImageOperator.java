package image;

import app.pipeline.ImageOp;

/**
 * An image processing step: the pipeline's ImageOp under the name the operators use.
 */
public interface ImageOperator extends ImageOp {
}
