package com.valvolio.connect.files;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.valvolio.testutil.AppTestSupport;
import com.valvolio.wps.util.BitmapLoader;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * File manager: picture thumbnails decoded from the file; apart from
 * FilesMediaTest so no web server or media scan runs beside the large decode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesThumbnailTest {

	@Test
	public void largeImagesAreDecodedSampledDown() throws Exception {
		File big = new File(AppTestSupport.app().getCacheDir(), "big.jpg");
		try (FileOutputStream out = new FileOutputStream(big)) {
			Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		assertEquals(320, BitmapLoader.loadBitmap(AppTestSupport.app(), big.getPath(), 1).getWidth());
		assertEquals(320, BitmapLoader.loadBitmapWithoutThumbnail(AppTestSupport.app(), big.getPath(), 1).getWidth());
	}
}
