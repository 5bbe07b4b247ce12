/*
 * Fetches the image for one ad on a background run and reports it back through the message
 * handler. run calls loadBitmap, which reuses a cache-directory file named by the MD5 of the
 * material URL or else downloads the image there, then decodes it into the ad. It then posts
 * message 0, and handleMessage hands the listener a list holding the ad, or an empty list if
 * loading threw or recycleBitmaps already cleared it.
 */
package app.ad.loader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Message;

import app.util.Md5Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AdImageLoader extends AdLoadTask {
	public AdInfo ad;
	
	public Context context;
	
	public AdImageLoader(Context context, AdInfo ad, AdLoadListener listener) {
		super(context, ad, listener);
		this.ad = ad;
		this.context = context;
	}

	@Override
	public void recycleBitmaps() {
		if (ad != null) {
			if (ad.getBitmap() != null) {
				ad.getBitmap().recycle();
			}
			// Dropping ad and context means a later handleMessage delivers an empty list.
			ad = null;
			context = null;
		}
	}

	@Override
	public void handleMessage(Message msg) {
		if (listener != null) {
			ArrayList<AdInfo> ads = new ArrayList<AdInfo>();
			if (ad != null) {
				ads.add(ad);
			}
			listener.onAdsLoaded(ads);
		}
	}

	public void loadBitmap(AdInfo ad) {
		String url = ad.getMaterialPath();
		File file = null;
		// The same URL always maps to the same file name, so a finished download is reused on
		// later loads without network access.
		file = new File(context.getCacheDir(), Md5Util.md5OfString(url) + ".tmp");
		if (file.exists()) {
			ad.setBitmap(BitmapFactory.decodeFile(file.getPath()));
			return;
		}
		
		HttpClient executor = new DefaultHttpClient();
		HttpGet req = new HttpGet(url);
		InputStream is = null;
		FileOutputStream fos = null;
		int len = -1;
		byte[] buf = new byte[1024];
		try {
			HttpResponse resp = executor.execute(req);
			// Non-200 responses and missing bodies leave the ad without a bitmap, but the ad is
			// still reported as loaded.
			if (resp.getStatusLine().getStatusCode() != 200) {
				return;
			}
			HttpEntity entity = resp.getEntity();
			if (entity == null) {
				return;
			}
			is = entity.getContent();
			fos = new FileOutputStream(file);
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.flush();
			ad.setBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		} catch (Exception e) {
			// Deleting the partial file keeps a failed download from being taken for a cached copy
			// by the exists check.
			file.delete();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void run() {
		try {
			loadBitmap(ad);
		} catch (Exception e) {
			ad = null;
		}
		sendEmptyMessage(0);
	}
}
