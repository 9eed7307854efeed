/*
 * Supplies the current tags; BleReader returns null rather than an empty list when none are read.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.TagInfo;

import java.util.List;

public interface TagSource extends ReaderMarker {
    List<TagInfo> getTags();
}
