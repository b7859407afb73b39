package com.ralvatec.werewolf.video;

/**
 * Told how a VideoCompressor.compress run goes, always on the main thread.
 */
public interface VideoCompressListener {

    /**
     * @param path       the compressed file (the destination path)
     * @param resolution the output size, "WIDTHxHEIGHT" as asked for
     * @param size       the compressed file's length in bytes
     */
    void onSuccess(String path, String resolution, long size);

    /** @param message why it failed */
    void onFail(String message);

    /** @param percent how far the compression is, 0 to 100 */
    void onProgress(int percent);
}
