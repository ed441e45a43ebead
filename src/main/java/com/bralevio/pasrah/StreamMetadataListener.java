package com.bralevio.pasrah;

/**
 * Told of a stream's tags, on the main thread.
 */
interface StreamMetadataListener {

    /**
     * @param metadata [in] the stream's tags, or null when it has none.
     */
    void onStreamMetadata(StreamMetadata metadata);

}
