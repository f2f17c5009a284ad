// Stand-in for OpenCV's Android loader: loads the desktop OpenCV natives shipped in org.openpnp:opencv.
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initLocal() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
