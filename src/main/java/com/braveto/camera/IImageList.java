/*
 * Indexed, closable list of IImage entries, counted by getCount.
 */
package com.braveto.camera;

public interface IImageList {
    int getCount();

    IImage getImageAt(int i);

    void close();
}
