/*
 * Loads a TensorFlow Lite model and its label list from app assets, then decides whether a bitmap
 * shows the label "event" with a score above 0.6. create reads the labels and builds the
 * interpreter, using a GPU delegate when the device supports one and the caller asks for it,
 * otherwise two CPU threads. It also allocates an output buffer and an input image that match the
 * model's first tensors, and both are reused on every call. init stores a configured instance in
 * the static field that recognize reads, so init must run before recognize. classify crops the
 * bitmap to a centered square, resizes it to 224x224, normalizes it, runs the model and scans the
 * scores.
 */
package classifier;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.CompatibilityList;
import org.tensorflow.lite.gpu.GpuDelegate;

import ops.NormalizeOp;
import image.ImageProcessor;
import image.TensorImage;
import imageops.ResizeOp;
import imageops.ResizeWithCropOrPadOp;
import tensorbuffer.TensorBuffer;

public class ImageClassifier {

    //인터프리터 인스턴스
    private Interpreter interpreter = null;
    //아웃풋 타입으로 TensorBuffer 형태의 값을 가지고 있게 됨
    private TensorBuffer outputBuffer;
    //Image Preprocessing을 가지고 있는 inputImage 변수 선언.
    private TensorImage inputImage;
    private int inputSize;
    /**
     * Mean and standard deviation handed to NormalizeOp in preprocess; init passes 0 and 1.0f.
     */
    private int imageMean;
    private float imageStd;

    // 파일은 array 형태로 가져와서 labels 변수 안에 저장
    private Vector<String> labels = new Vector<String>();


    /**
     * Set only by init, and read by recognize; it stays null until init has run.
     */
    public static ImageClassifier instance;
    private boolean quantized = false;

    /**
     * Instances come only from create.
     */
    private ImageClassifier() {}

    public static ImageClassifier create(AssetManager assetManager, String modelPath, String labelPath,
                                         int inputSize, int imageMean, float imageStd,
                                         String inputLayer, String outputLayer,
                                         boolean gpuEnabled){
        // This local shadows the static field, so create never publishes its result; init does
        // that.
        ImageClassifier instance = new ImageClassifier();

        //라벨 파일을 한 줄씩 읽어 labels 에 저장
        try {
            // Every line, empty ones included, becomes one label in file order; a read failure is
            // rethrown unchecked.
            BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(labelPath)));
            String line;
            while ((line = br.readLine()) != null) {
                instance.labels.add(line);
            }
            br.close();
        } catch (IOException e) {
            throw new RuntimeException("Problem reading label file!", e);
        }

        Interpreter.Options tfliteOptions = new Interpreter.Options();
        // This single thread is kept on the GPU path; the CPU branch below raises it to two.
        tfliteOptions.setNumThreads(1);

        CompatibilityList compatibilityList = new CompatibilityList();

        if(compatibilityList.isDelegateSupportedOnThisDevice() && gpuEnabled){
            GpuDelegate.Options delegateOptions = compatibilityList.getBestOptionsForThisDevice();
            GpuDelegate gpuDelegate = new GpuDelegate(delegateOptions);
            tfliteOptions.addDelegate(gpuDelegate);
        }
        else{
            tfliteOptions.setNumThreads(2);
        }

        // If the model cannot be loaded, the error is only printed and interpreter stays null, so
        // the getOutputTensor call below fails.
        try{
            instance.interpreter = new Interpreter(loadModelFile(assetManager, modelPath), tfliteOptions);
        }catch (IOException e){
            e.printStackTrace();
        }

        // Shape and data type come from output tensor 0, and the buffer is allocated once and
        // overwritten by each classify.
        instance.outputBuffer = TensorBuffer.create(instance.interpreter.getOutputTensor(0).shape(),
                instance.interpreter.getOutputTensor(0).dataType());

        instance.inputImage = new TensorImage(instance.interpreter.getInputTensor(0).dataType());

        Log.i("TensorFlowImageClassifier", "Read " + instance.labels.size() + " labels, output layer size is 2");

        instance.inputSize = inputSize;

        instance.imageMean = imageMean;
        instance.imageStd = imageStd;

        return instance;

    }

    public static void init(AssetManager assetManager, boolean gpuEnabled){
        // Replaces any earlier static instance with one built from the bundled model and labels.
        instance = ImageClassifier.create(assetManager, "classification/model.tflite",
                "classification/labels.txt",
                224,
                0,
                1.0f,
                "Placeholder",
                "model_outputs",
                gpuEnabled);
    }

    /**
     * The processor is rebuilt on every call because the crop size depends on the bitmap: a
     * 640x480 bitmap gives bottomSize 480, so columns 80 to 560 are kept as a 480x480 square,
     * scaled to 224x224 and then normalized.
     */
    private TensorImage preprocess(Bitmap bitmap){
        inputImage.load(bitmap);

        int bottomSize= Math.min(bitmap.getHeight(), bitmap.getWidth());

        ImageProcessor imageProcessor = new ImageProcessor.Builder().add(new ResizeWithCropOrPadOp(bottomSize, bottomSize)).add(new ResizeOp(224, 224, ResizeOp.ResizeMethod.NEAREST_NEIGHBOR)).add(new NormalizeOp(imageMean, imageStd)).build();

        return imageProcessor.process(inputImage);

    }

    //단말기 모델 파일을 실제 텐서 플로우 모델 형태로 변형하는 작업을 수행하는 함수
    private static MappedByteBuffer loadModelFile(AssetManager assetManager, String modelPath) throws IOException{
        // try-with-resources closes the descriptor, stream and channel in reverse order once the
        // mapping is made.
        try (AssetFileDescriptor fileDescriptor = assetManager.openFd(modelPath);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor()); FileChannel fileChannel = inputStream.getChannel()) {
            // Maps only the asset's own byte range, from its start offset for its declared length,
            // as a read-only buffer, which stays valid once the file is closed.
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, fileDescriptor.getStartOffset(), fileDescriptor.getDeclaredLength());
        }
    }

    /**
     * Uses the instance stored by init.
     */
    public static boolean recognize(Bitmap bitmap){
        return instance.classify(bitmap);
    }

    public boolean classify(Bitmap bitmap) {
        // The output buffer is rewound before the run so the interpreter writes from position 0
        // each time.
        TensorImage preprocessed = preprocess(bitmap);

        // run 을 통해 결과값 인식
        interpreter.run(preprocessed.getBuffer(), ((Buffer) outputBuffer.getBuffer()).rewind());
        // 결과값 floatArray 변수에 저장
        float[] floatArray = outputBuffer.getFloatArray();
        // Scores are read as floats and logged in order until the first label equal to "event",
        // ignoring case, scores strictly above 0.6; a score of exactly 0.6 gives false.
        for (int i = 0; i < floatArray.length; ++i) {
            String label = labels.get(i);
            float score = floatArray[i];
            Log.d("recognizeImage", label + ":" + score);
            if (label.equalsIgnoreCase("event") && score>0.6f)
                return true;
        }
        return false;
    }

}
