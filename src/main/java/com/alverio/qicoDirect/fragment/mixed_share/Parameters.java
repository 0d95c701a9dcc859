package com.alverio.qicoDirect.fragment.mixed_share;

/**
 * Contains global constants.
 */
class Parameters {
    /**
     * Default photo size.
     */
    static final int DEFAULT_PHOTO_SIZE = 256;
}
