/*
 * Shows one center-cropped page per picture in a ViewPager, loading each image with Picasso. The
 * list must be set with setListImg before the view is created; if it is never set, the pager has
 * zero pages.
 */
package com.solvalia.solvalia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solvalia.solvalia.pager.Img;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The spot's pictures, one page each.
 */
public class SliderImgFragment extends Fragment {
	private List<Img> listImg = new ArrayList<Img>();

	public void setListImg(List<Img> listImg) {
		this.listImg = listImg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_slider, container, false);
		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return listImg.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each page is a new ImageView that serves as its own page key, which is why
				// isViewFromObject compares by identity and destroyItem removes the object
				// directly.
				ImageView iv = new ImageView(getActivity());
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// ph_fake shows while the picture loads and ph_spot when loading fails.
				Picasso.with(getActivity()).load(listImg.get(position).getImage())
						.placeholder(R.drawable.ph_fake).error(R.drawable.ph_spot).into(iv);
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		return view;
	}
}
