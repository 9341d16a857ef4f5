package image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import helper.AppLog;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a book cover from its URL into an ImageView in the background. A view reused for another URL
 * in the meantime keeps the newer image.
 */
public class BookImageLoader {

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public static void loadImage(final String url, final ImageView target) {
		target.setTag(url);
		if (url == null || url.length() == 0) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(url).openStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					AppLog.log(e.getMessage());
				}
				final Bitmap image = bitmap;
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						if (image != null && url.equals(target.getTag())) {
							target.setImageBitmap(image);
						}
					}
				});
			}
		}).start();
	}
}
