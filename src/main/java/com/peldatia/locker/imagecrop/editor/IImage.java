package com.peldatia.locker.imagecrop.editor;

/**
 * One image of an IImageList.
 */
public interface IImage {
}
