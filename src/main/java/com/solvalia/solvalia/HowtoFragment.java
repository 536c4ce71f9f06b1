/*
 * Builds the three how-to pages, each a drawable with its string, and hands them to an
 * ImageSlideAdapter on the layout's ViewPager; the pages show in the order they are added.
 */
package com.solvalia.solvalia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvalia.solvalia.pager.Howto;
import com.solvalia.solvalia.pager.ImageSlideAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The how-to pages, swiped in a ViewPager.
 */
public class HowtoFragment extends Fragment {

	public static HowtoFragment newInstance() {
		return new HowtoFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_howto, container, false);
		// The list is rebuilt on every onCreateView, so the pages are recreated whenever the view
		// is.
		List<Howto> howtos = new ArrayList<Howto>();
		howtos.add(new Howto(R.drawable.howto1, getString(R.string.howto_1)));
		howtos.add(new Howto(R.drawable.howto2, getString(R.string.howto_2)));
		howtos.add(new Howto(R.drawable.howto3, getString(R.string.howto_3)));
		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(new ImageSlideAdapter(getActivity(), howtos, this));
		return view;
	}
}
