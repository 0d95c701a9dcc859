/*
 * True for null or zero-length strings; whitespace counts as content.
 */
package com.alverio.qicoDirect.utility;

public class TxtUtils {
    public static boolean isEmpty(String str){
        return str == null || str.isEmpty();
    }
}
