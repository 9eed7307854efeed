/*
 * Empty marker interface; TagSource and ExtendedReaderMarker extend it to tag reader types.
 */
package com.rscja.deviceapi.interfaces;

public interface ReaderMarker {
}
