// Stand-in for the phone camera's analysis stream under Robolectric: setting an analyzer (the real
// call still runs) hands it one frame of what the camera sees, the JPEG that ShadowImageCapture
// would take next; frame() hands every current analyzer another one.
package uz.daymarket.rackcapture.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import androidx.camera.core.ImageAnalysis;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(value = ImageAnalysis.class, isInAndroidSdk = false)
public class ShadowImageAnalysis {
    private static final Set<ShadowImageAnalysis> active = new LinkedHashSet<>();

    @RealObject private ImageAnalysis real;
    private Executor executor;
    private ImageAnalysis.Analyzer analyzer;

    @Implementation
    protected void setAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer) {
        reflector(Real.class, real).setAnalyzer(executor, analyzer);
        this.executor = executor;
        this.analyzer = analyzer;
        active.add(this);
        deliver();
    }

    @Implementation
    protected void clearAnalyzer() {
        reflector(Real.class, real).clearAnalyzer();
        active.remove(this);
    }

    /** Sends one more frame of the upcoming picture to every analyzer that is set. */
    public static void frame() {
        for (ShadowImageAnalysis analysis : active) analysis.deliver();
    }

    private void deliver() {
        CameraImage image = new CameraImage(ShadowImageCapture.upcoming());
        ImageAnalysis.Analyzer target = analyzer;
        executor.execute(() -> target.analyze(image));
    }

    static void reset() {
        active.clear();
    }

    @ForType(ImageAnalysis.class)
    interface Real {
        @Direct void setAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer);

        @Direct void clearAnalyzer();
    }
}
