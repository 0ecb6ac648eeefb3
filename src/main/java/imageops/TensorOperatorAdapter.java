/*
 * Lets a tensor operator take part in an image pipeline. apply passes the image's tensor buffer
 * through the wrapped operator and wraps the result in a new TensorImage that takes the result's
 * data type and keeps the source image's color space.
 */
package imageops;

import preconditions.Preconditions;
import image.ColorSpaceType;
import image.ImageOperator;
import image.TensorImage;
import tensorbuffer.TensorBuffer;
import tensorop.TensorOperator;

public class TensorOperatorAdapter implements ImageOperator {

    /**
     * {@link TensorOperator}에서 {@link TensorOperatorAdapter}를 구성합니다.
     * @param tensorOperator {@link TensorImage}의 텐서 버퍼에 적용할 연산자입니다.
     */
    public TensorOperatorAdapter(TensorOperator tensorOperator) {
        this.tensorOperator = tensorOperator;
    }

    @Override
    public TensorImage apply(TensorImage image) {
        Preconditions.checkNotNull(image, "Op cannot apply on null image.");
        TensorBuffer buffer = tensorOperator.apply(image.getTensorBuffer());
        ColorSpaceType colorSpaceType = image.getColorSpaceType();

        // The caller gets a fresh image, and the one passed in is not reloaded.
        TensorImage result =
                new TensorImage(buffer.getDataType());
        result.load(buffer, colorSpaceType);
        return result;
    }

    private final TensorOperator tensorOperator;
}
