/*
 * Integer item-type codes stored in MediaItemInfo. OTHERS is Integer.MAX_VALUE, the same type
 * MediaItemInfo.EMPTY carries.
 */
package com.alverio.qicoDirect.task;

public class PscApiFileType {
    public static final int FILE_TYPE_PHOTO = 0;
    public static final int FILE_TYPE_VIDEO = 1;
    public static final int FILE_TYPE_CONTACTS = 2;
    public static final int FILE_TYPE_OTHERS = 0x7fffffff;
}
