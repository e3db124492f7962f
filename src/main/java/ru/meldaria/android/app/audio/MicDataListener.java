/*
 * Passes AudioCapture callbacks on to a MicDataProcessor: small sample blocks go to its FFT
 * analyzer and packets to its current stream sender, each skipped while that field is null.
 */
package ru.meldaria.android.app.audio;

import mobi.melmevia.android.media.Packet;

import ru.meldaria.android.app.upnp.MediaStreamSender;

final class MicDataListener implements AudioCapture.AudioListener {

    final MicDataProcessor processor;

    MicDataListener(MicDataProcessor processor) {
        this.processor = processor;
    }

    @Override
    public final void onSamples(final short[] buffer) {
        // Read once into a local so the check and the call use the same reference.
        final MicDataProcessor.FftAnalyzer analyzer = processor.analyzer;
        if (analyzer != null) {
            analyzer.feed(buffer);
        }
    }

    @Override
    public final void onPacket(final Packet packet) {
        final MediaStreamSender sender = processor.sender;
        if (sender != null) {
            sender.onResult(packet);
        }
    }
}
