package imageops;

import android.graphics.Bitmap;

import preconditions.Preconditions;
import image.ColorSpaceType;
import image.ImageOperator;
import image.TensorImage;

/**
 * Scales an RGB TensorImage to a fixed size. Aspect ratio is not kept, so non-square input is
 * stretched.
 */
public class ResizeOp implements ImageOperator {

    public enum ResizeMethod {
        /** 이차 보간을 수행합니다. */
        BILINEAR,
        /** 가장 가까운 이웃에 대한 할당을 수행합니다. */
        NEAREST_NEIGHBOR
    }
    // 당신이 원하는 사진 크기를 변형해주는 클래스

    private final int targetHeight;
    private final int targetWidth;
    //Bilinear 보간법을 사용할 것인지 결정할 때
    private final boolean bilinear;

    /**
     * {@link ResizeOp}의 인스턴스를 생성합니다.
     * @param targetHeight 크기 조정 후 이미지의 목표 높이입니다.
     * @param targetWidth 크기 조정 후 이미지의 목표 너비입니다.
     * @param resizeMethod 보간 방법입니다. 추가 정보를 위해서는 {@link ResizeMethod}를 참조하십시오.
     */
    public ResizeOp(
            final int targetHeight, final int targetWidth, ResizeMethod resizeMethod) {
        this.targetHeight = targetHeight;
        this.targetWidth = targetWidth;
        // Any method other than BILINEAR, including null, gives nearest-neighbor filtering.
        this.bilinear = (resizeMethod == ResizeMethod.BILINEAR);
    }

    @Override
    public TensorImage apply(TensorImage image) {
        Preconditions.checkArgument(
                image.getColorSpaceType() == ColorSpaceType.RGB,
                "Only RGB images are supported in ResizeOp, but not "
                        + image.getColorSpaceType().name());
        // createScaledBitmap takes width before height, the reverse of the constructor order.
        image.load(
                Bitmap.createScaledBitmap(image.getBitmap(), targetWidth, targetHeight, bilinear));
        return image;
    }

}
