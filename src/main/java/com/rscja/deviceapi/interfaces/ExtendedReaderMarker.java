/*
 * Empty marker interface extending ReaderMarker; it declares no members of its own.
 */
package com.rscja.deviceapi.interfaces;

public interface ExtendedReaderMarker extends ReaderMarker {
}
