package com.lanrivik.android.util

/**
 * NONE and DEFAULT match no comparator in RecordingList, so they keep the loaded order.
 */
enum class SortType{
    NONE,
    DEFAULT,
    ALPHA,
    DATE,
    RELEASE_DATE,
    RATING,
    PLAYED_DATE,
    WATCHED_DATE,
    RECORDED_DATE,
    UPDATED_DATE,
    FAVORITED_DATE
}
