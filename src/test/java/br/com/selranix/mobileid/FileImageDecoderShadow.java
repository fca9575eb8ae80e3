package br.com.selranix.mobileid;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Robolectric's legacy ImageDecoder lacks SDK 35's nCreate(FileDescriptor, long, boolean, Source),
 * which ImageView.setImageURI(file://...) reaches; this reads the file and decodes its bytes.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class FileImageDecoderShadow extends ShadowImageDecoder {

    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        byte[] data = new FileInputStream(fd).readAllBytes();
        return nCreate(data, 0, data.length, preferAnimation, src);
    }
}
