// Stand-in for the zxing camera scanner screen (the camera is a device): an image file stands in
// for the camera frame (extra "frame_path", else the file named by the camera.frame system property,
// read when the scanner opens, else camera_frame.png in the files dir). The QR code
// in it is decoded with zxing core and its text opens LoadingActivity as a scanned session, as the
// real scanner does.
package com.zxing.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valvolio.wps.util.AndroidUtils;

import java.io.File;
import java.util.Collections;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("frame_path");
		if (path == null) {
			path = System.getProperty("camera.frame", "");
		}
		if (path.isEmpty()) {
			path = new File(getFilesDir(), "camera_frame.png").getPath();
		}
		try {
			Bitmap frame = BitmapFactory.decodeFile(path);
			int[] pixels = new int[frame.getWidth() * frame.getHeight()];
			frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
			RGBLuminanceSource source = new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels);
			BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(source));
			Result result;
			try {
				result = new QRCodeReader().decode(image);
			} catch (ReaderException e) {
				// A code given as a whole image (screenshot, saved page) is read as a pure barcode.
				result = new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
			}
			AndroidUtils.openLoadingActivity(this, result.getText(), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}
}
