package com.zaldenex.filemanager.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.d.a.b.a.e_2;
import com.d.a.b.b.a_2;
import com.d.a.b.b.c_2;

import java.io.IOException;
import java.io.InputStream;

public class ThumbnailDecoder extends a_2 {

    public ThumbnailDecoder(boolean considerExifParams) {
        super(considerExifParams);
    }

    class ImageInfo extends a_2.a_3 {
        public ImageInfo() {}

        public ImageInfo(int exifRotation, boolean exifFlip) {
            super(exifRotation, exifFlip);
        }
    }

    class DecodedBitmap extends a_2.b_2 {

        public DecodedBitmap(e_2 size, a_2.a_3 imageInfo) {
            super(size, imageInfo);
        }
    }

    /**
     * Reads only the image bounds, so no pixels are decoded here. The size comes from outWidth and
     * outHeight.
     */
    @Override
    protected a_2.b_2 a(InputStream imageStream, c_2 decodingInfo) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageStream, null, options);

        a_2.a_3 imageInfo;
        if (decodingInfo.h()) {
            // Orientation is read from the stream returned by b, because the bounds pass above has
            // already consumed imageStream.
            InputStream is = b(imageStream, decodingInfo);
            int orientation = com.android.ex.photo.e.a_2.a(is, -1L);
            // The flip flag is always false. Only the rotation comes from the image.
            imageInfo = new ImageInfo(orientation, false);
        } else {
            imageInfo = new ImageInfo();
        }
        return new DecodedBitmap(new e_2(options.outWidth, options.outHeight,
                imageInfo.b), imageInfo);
    }

    @Override
    public Bitmap a(c_2 decodingInfo) throws IOException {
        return super.a(decodingInfo);
    }

}
