package com.tellanix.uim.utils;

/**
 * Layout of the video-call grid: cells form a square grid, so the column count is the smallest n
 * with n * n >= itemCount (1 for one tile, 2 for two to four, 3 for five to nine).
 */
public final class GridUtils {

    private GridUtils() {
    }

    public static int getGridSize(int itemCount) {
        int size = 1;
        while (size * size < itemCount) {
            size++;
        }
        return size;
    }
}
