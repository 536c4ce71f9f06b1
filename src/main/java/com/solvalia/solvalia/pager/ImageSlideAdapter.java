/*
 * Supplies ViewPager pages, one per Howto in the list, each inflated from vp_howto with that
 * item's description text and image resource. Pages are attached to the container in
 * instantiateItem and detached in destroyItem. The inflated view itself serves as the page key
 * that isViewFromObject matches. After a page is added, a one-shot pre-draw listener pads its
 * description once the image's measured height is known.
 */
package com.solvalia.solvalia.pager;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvalia.solvalia.HowtoFragment;
import com.solvalia.solvalia.R;
import com.solvalia.solvalia.api.MPTools;

import java.util.List;

public class ImageSlideAdapter extends PagerAdapter {
    FragmentActivity activity;
    HowtoFragment fragment;
    List<Howto> howtos;

    public ImageSlideAdapter(FragmentActivity activity, List<Howto> howtos, HowtoFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.howtos = howtos;
    }


    @Override
    public int getCount() {
        return howtos.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.vp_howto, container, false);

        Howto howto = howtos.get(position);

        TextView mDesc = (TextView) itemView.findViewById(R.id.description);
        mDesc.setText(howto.getDescription());

        ImageView mImageView = (ImageView) itemView.findViewById(R.id.image_display);
        mImageView.setImageResource(howto.getImage());
        container.addView(itemView);

        check(itemView);
        return itemView;
    }

    // Once the image is measured, pads the description so it sits over the lower part of the image
    private void check(View itemView) {
        final ImageView iv = (ImageView) itemView.findViewById(R.id.image_display);
        final TextView mDesc = (TextView) itemView.findViewById(R.id.description);
        ViewTreeObserver vto = iv.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the padding is computed on the first draw pass only, not on
                // every frame.
                iv.getViewTreeObserver().removeOnPreDrawListener(this);
                int finalHeight = iv.getMeasuredHeight();
                // A zero measured height leaves the existing padding untouched.
                if (finalHeight > 0) {
                    // Example: a 500px-high image gives a top padding of round(360.0) = 360. On a
                    // 1080px-wide screen the side padding is (int)(0.15625 * 1080) = 168, which is
                    // 100px per 640px of width.
                    int y = Math.round(finalHeight * 0.72f);
                    int x = (int) ((100f / 640) * MPTools.getScreenWidth());
                    mDesc.setPadding(x, y, x, 0);
                }
                return true;
            }
        });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the view itself, so an identity check is
        // enough.
        return view == object;
    }

}
