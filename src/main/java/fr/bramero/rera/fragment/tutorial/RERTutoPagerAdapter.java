/*
 * A pager adapter that turns a list of drawable resource names into full-size, centred ImageViews,
 * one per page. Each page view is both the key object returned by instantiateItem and the child
 * added to the pager, so views are matched by equality and removed directly when destroyed.
 */
package fr.bramero.rera.fragment.tutorial;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class RERTutoPagerAdapter extends PagerAdapter {

	private Context mContext;
	private List<String> mImages = new ArrayList<String>();
	private List<String> mImagesDesc = new ArrayList<String>();

	public RERTutoPagerAdapter(Context context, String[] images) {

		mContext = context;
		// Copies the names so the page count is fixed at construction.
		for (int i = 0; i < images.length; i++) {
			mImages.add(images[i]);
		}
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the key object, so equality identifies
		// the page.
		return view.equals(object);
	}

	@Override
	public Object instantiateItem(View collection, int position) {

		// Images
		final ImageView imageView = new ImageView(mContext);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		String imageName = mImages.get(position);
		// getIdentifier looks the name up among this package's drawables at runtime and returns 0
		// when no drawable has that name.
		int id = mContext.getResources().getIdentifier(imageName, "drawable",
				mContext.getPackageName());
		imageView.setImageResource(id);

		((ViewPager) collection).addView(imageView, 0);

		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The key object is the ImageView added in instantiateItem, so the same view is removed.
		container.removeView((ImageView) object);
	}
}
