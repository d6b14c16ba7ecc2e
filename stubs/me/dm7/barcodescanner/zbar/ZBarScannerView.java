/*
 * Stand-in for barcodescanner-zbar's ZBarScannerView (me.dm7.barcodescanner.zbar). The served zbar AAR loads the
 * native libiconv and libzbarjni in its static blocks, which have no JVM build, so it is left out; the served
 * barcodescanner core (camera preview, viewfinder, start/stop) stays, and this view decodes its preview frames
 * with ZXing core instead of zbar. Only the members the app calls beyond the core's.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import me.dm7.barcodescanner.core.BarcodeScannerView;

public class ZBarScannerView extends BarcodeScannerView {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    private ResultHandler resultHandler;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public ZBarScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        super.resumeCameraPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (resultHandler == null) {
            return;
        }
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            int width = size.width;
            int height = size.height;
            if (getRotationCount() % 2 == 1) {
                int swap = width;
                width = height;
                height = swap;
            }
            data = getRotatedData(data, camera);
            Rect rect = getFramingRectInPreview(width, height);
            if (rect == null) {
                rect = new Rect(0, 0, width, height);
            }
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    rect.left, rect.top, rect.width(), rect.height(), false);
            String text;
            try {
                text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            } finally {
                reader.reset();
            }
            final Result result = new Result();
            result.setContents(text);
            new Handler(Looper.getMainLooper()).post(() -> {
                // the handler takes one result; resumeCameraPreview hands it the next
                ResultHandler handler = resultHandler;
                resultHandler = null;
                stopCameraPreview();
                if (handler != null) {
                    handler.handleResult(result);
                }
            });
        } catch (ReaderException | RuntimeException e) {
            // no code in this frame: wait for the next one
            camera.setOneShotPreviewCallback(this);
        }
    }
}
