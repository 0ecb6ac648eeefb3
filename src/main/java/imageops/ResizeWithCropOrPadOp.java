package imageops;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import preconditions.Preconditions;
import image.ColorSpaceType;
import image.ImageOperator;
import image.TensorImage;

/**
 * 이미지를 가져와서 지정된 크기로 자르거나 잘라내는 ImageOperator 이며 이미지가 지정된 크기 미만인 경우 패딩을 사용합니다.
 */
public class ResizeWithCropOrPadOp implements ImageOperator {
    private final int targetHeight;
    private final int targetWidth;
    private final Bitmap outputBitmap;

    /**
     * {@link ResizeWithCropOrPadOp}의 인스턴스를 생성합니다.
     * @param targetHeight 자르거나 잘라낼 이미지의 목표 높이입니다.
     * @param targetWidth 자르거나 잘라낼 이미지의 목표 너비입니다.
     */
    public ResizeWithCropOrPadOp(int targetHeight, int targetWidth) {
        this.targetHeight = targetHeight;
        this.targetWidth = targetWidth;

        // Allocated once and redrawn by every apply, so images returned by earlier calls share
        // this bitmap.
        outputBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
    }

    @Override
    public TensorImage apply(TensorImage image) {
        Preconditions.checkArgument(
                image.getColorSpaceType() == ColorSpaceType.RGB,
                "Only RGB images are supported in ResizeWithCropOrPadOp, but not "
                        + image.getColorSpaceType().name());

        Bitmap bitmap = image.getBitmap();
        int sourceW = bitmap.getWidth();
        int sourceH = bitmap.getHeight();

        //소스크기 및 타겟크기에 따라 소스와 목적지 좌표를 결정
        int xOffset = targetWidth - sourceW;
        int yOffset = targetHeight - sourceH;

        //img사이즈가 target보다 작으면 justify하게 포지션을 지정 그게 아니라 잘라줘야 하면
        //소스상에서 잘라내야 할 좌표를 구함
        int left, top, right, bottom;
        if (xOffset >= 0) {
            left = 0;
            right = sourceW;
        } else {
            // Example: a 640-wide source with a 480 target gives xOffset -160, so src spans
            // 80..560. An odd excess of 161 drops 80 pixels on the left and 81 on the right.
            left = -xOffset / 2;
            right = left + targetWidth;
        }

        if (yOffset >= 0) {
            top = 0;
            bottom = sourceH;
        } else {
            top = -yOffset / 2;
            bottom = top + targetHeight;
        }

        Rect src = new Rect(left, top, right, bottom);
        // Example: a 200-wide source with a 224 target gives xOffset 24, so the image is drawn
        // from x 12 to 212.
        int dstLeft = Math.max(0, xOffset / 2);
        int dstTop = Math.max(0, yOffset / 2);
        Rect dst =
                new Rect(
                        dstLeft,
                        dstTop,
                        dstLeft + src.width(),
                        dstTop + src.height());

        // src and dst always have the same size, so pixels are copied without scaling. The bitmap
        // is cleared first, so padding shows no pixels of an earlier image.
        outputBitmap.eraseColor(Color.TRANSPARENT);
        new Canvas(outputBitmap).drawBitmap(bitmap, src, dst, null);
        image.load(outputBitmap);
        return image;
    }
}
