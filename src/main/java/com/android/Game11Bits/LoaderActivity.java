package com.android.Game11Bits;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Started by BaseActivity while the main OBB file is missing. Shows the logo, downloads the OBB
 * from the server_url download server to BaseActivity.getMainOBBPath() off the UI thread, and
 * finishes; MainActivity's onResume then finds the file. A failed download makes the app quit.
 */
public class LoaderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.w("LoaderActivity", "LoaderActivity::onCreate");
		super.onCreate(savedInstanceState);
		ImageView logo = new ImageView(this);
		logo.setImageResource(GLHelper.getIntResource(this, "logo", "drawable", true));
		setContentView(logo);

		final File target = new File(BaseActivity.getMainOBBPath());
		final RemoteFile file = new RemoteFile(target.getName(), GLHelper.getIntResource(this, "obb_size"), 0);
		final String url = GLHelper.getStringResource(this, "server_url") + file.fileName;
		new Thread(new Runnable() {
			public void run() {
				final boolean success = download(url, file, target);
				runOnUiThread(new Runnable() {
					public void run() {
						if (!success)
							BaseActivity.OnChildActivityFinished(false);
						finish();
					}
				});
			}
		}).start();
	}

	/** Fetches the file into a temporary one, renamed to target once complete. */
	static boolean download(String url, RemoteFile file, File target) {
		Log.w("LoaderActivity", "downloading " + url + " (" + file.byteSize + " bytes) to " + target);
		File part = new File(target.getPath() + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			target.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[65536];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			out.close();
			in.close();
			// obb_size 0 means the size is not known.
			if (file.byteSize > 0 && part.length() != file.byteSize)
				throw new IOException("got " + part.length() + " bytes");
			return part.renameTo(target);
		} catch (IOException e) {
			Log.w("LoaderActivity", "download failed: " + e);
			part.delete();
			return false;
		}
	}
}
