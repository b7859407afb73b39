// Stand-in for the KSYun streamer's OnAudioRawDataListener: receives each captured PCM buffer
// (16-bit, interleaved) and returns the buffer to publish.
package com.ksyun.media.streamer.kit;

public interface OnAudioRawDataListener {
    short[] OnAudioRawData(short[] data, int count, int sampleRate, int channels);
}
