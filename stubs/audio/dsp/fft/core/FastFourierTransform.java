package audio.dsp.fft.core;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Stand-in for the FFT library MicDataProcessor uses: hands the work on to commons-math3.
 * transform() is in place: an unscaled forward transform of the real samples, after which
 * index k (0..n/2) holds the magnitude of bin k and the rest is zero.
 */
public class FastFourierTransform {

    private final FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);

    public void transform(double[] samples) {
        Complex[] spectrum = transformer.transform(samples, TransformType.FORWARD);
        int half = samples.length / 2;
        for (int i = 0; i < samples.length; i++) {
            samples[i] = i <= half ? spectrum[i].abs() : 0d;
        }
    }
}
