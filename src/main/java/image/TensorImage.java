package image;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

import org.tensorflow.lite.DataType;

import tensorbuffer.TensorBuffer;

/**
 * An RGB image held either as a bitmap or as a tensor buffer of shape [height, width, 3] (a
 * leading batch dimension is allowed), converted to the other form on demand.
 */
public class TensorImage {
    private final DataType dataType;
    private Bitmap bitmap;
    private TensorBuffer tensorBuffer;
    private ColorSpaceType colorSpaceType;

    /** dataType is the type of the tensor buffer made from a loaded bitmap. */
    public TensorImage(DataType dataType) {
        this.dataType = dataType;
    }

    public void load(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.tensorBuffer = null;
        this.colorSpaceType = ColorSpaceType.RGB;
    }

    public void load(TensorBuffer buffer, ColorSpaceType colorSpaceType) {
        this.tensorBuffer = buffer;
        this.bitmap = null;
        this.colorSpaceType = colorSpaceType;
    }

    public ColorSpaceType getColorSpaceType() {
        return colorSpaceType;
    }

    public Bitmap getBitmap() {
        if (bitmap != null) return bitmap;

        int[] shape = tensorBuffer.getShape();
        int height = shape[shape.length - 3];
        int width = shape[shape.length - 2];
        float[] values = tensorBuffer.getFloatArray();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb((int) values[i * 3], (int) values[i * 3 + 1], (int) values[i * 3 + 2]);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    public TensorBuffer getTensorBuffer() {
        if (tensorBuffer != null) return tensorBuffer;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] values = new float[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            values[i * 3] = Color.red(pixels[i]);
            values[i * 3 + 1] = Color.green(pixels[i]);
            values[i * 3 + 2] = Color.blue(pixels[i]);
        }
        int[] shape = new int[] {height, width, 3};
        TensorBuffer result = TensorBuffer.create(shape, dataType);
        result.loadArray(values, shape);
        return result;
    }

    public ByteBuffer getBuffer() {
        return getTensorBuffer().getBuffer();
    }
}
