/*
 * Feeds a ViewPager in which each page is a bare ImageView, created on demand and filled
 * asynchronously by its own download task. The view is removed again when the pager destroys the
 * page. Nothing is cached, so a page that is recreated downloads its image again.
 */
package com.galnofen.itsdolphinbusservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * One page per banner, showing the image found at the banner's Message URL.
 */
public class GalleryPagerAdapter extends PagerAdapter {
	private Context context;
	private List<BannerItem> banners;

	public GalleryPagerAdapter(Context context, List<BannerItem> banners) {
		this.context = context;
		this.banners = banners;
	}

	@Override
	public int getCount() {
		return banners.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		new ImageLoadTask(imageView).execute(banners.get(position).message);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so an identity comparison
		// is enough.
		return view == object;
	}

	/** Downloads one image off the main thread and shows it in its page; a failure leaves it blank. */
	static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView imageView;

		ImageLoadTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			try {
				// Opens the URL taken from the banner's message field. Any failure, including a
				// malformed URL, a network error or data that cannot be decoded, ends as a null
				// result.
				InputStream in = new URL(urls[0]).openStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null bitmap leaves the page empty instead of showing an error.
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
