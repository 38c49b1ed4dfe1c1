/*
 * Image decoder that measures an image with a bounds-only decode. When the decoding options ask
 * for it, it also reads the rotation in degrees from EXIF. Both values go back to the base
 * decoder, which performs the scaled decode itself. ImageInfo and DecodedBitmap are thin
 * subclasses used to build the base decoder's info objects.
 */
package com.zaldenex.filemanager.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;

public class ThumbnailDecoder extends BaseImageDecoder {

    public ThumbnailDecoder(boolean considerExifParams) {
        super(considerExifParams);
    }

    class ImageInfo extends BaseImageDecoder.ExifInfo {
        public ImageInfo() {}

        public ImageInfo(int exifRotation, boolean exifFlip) {
            super(exifRotation, exifFlip);
        }
    }

    class DecodedBitmap extends BaseImageDecoder.ImageFileInfo {

        public DecodedBitmap(ImageSize size, BaseImageDecoder.ExifInfo imageInfo) {
            super(size, imageInfo);
        }
    }

    @Override
    protected BaseImageDecoder.ImageFileInfo defineImageSizeAndRotation(InputStream imageStream, ImageDecodingInfo decodingInfo) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageStream, null, options);

        BaseImageDecoder.ExifInfo imageInfo;
        // This override checks only the per-request flag in decodingInfo, not the constructor
        // argument.
        if (decodingInfo.shouldConsiderExifParams()) {
            // Orientation is read from the stream returned by resetStream, because the bounds pass above has
            // already consumed imageStream.
            InputStream is = resetStream(imageStream, decodingInfo);
            int orientation;
            try {
                orientation = new android.support.media.ExifInterface(is).getRotationDegrees();
            } finally {
                // resetStream may return the same stream after resetting it in place. That stream
                // stays open for the base decoder, so only a newly opened stream is closed here.
                if (is != imageStream) {
                    IoUtils.closeSilently(is);
                }
            }
            // Flip is always false, because getRotationDegrees reports only the angle.
            imageInfo = new ImageInfo(orientation, false);
        } else {
            // The no-argument form means rotation 0 and no flip.
            imageInfo = new ImageInfo();
        }
        // The size comes from outWidth and outHeight of the full image. Passing the rotation lets
        // ImageSize swap width and height when the image is turned 90 or 270 degrees.
        return new DecodedBitmap(new ImageSize(options.outWidth, options.outHeight,
                imageInfo.rotation), imageInfo);
    }

    @Override
    public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {
        return super.decode(decodingInfo);
    }

}
