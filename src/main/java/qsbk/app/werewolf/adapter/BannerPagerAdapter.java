/*
 * Builds carousel pages from a list of banners. The page count comes from the list size, with a
 * null list counting as zero. Each page inflates the banner layout, loads the banner picture with
 * a placeholder and a fallback image, and is added to the container so it fills it. Tapping a page
 * opens a web page when the banner's redirect type is web.
 */
package qsbk.app.werewolf.adapter;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.ui.common.WebActivity;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.widget.carousel.Banner;
import qsbk.app.werewolf.widget.carousel.CarouselPagerAdapter;
import qsbk.app.werewolf.widget.carousel.CarouselViewPager;

public class BannerPagerAdapter extends CarouselPagerAdapter<CarouselViewPager> {

    private List<Banner> mBanners;
    private Fragment mFragment;

    public BannerPagerAdapter(Fragment fragment, CarouselViewPager pager, List<Banner> banners) {
        super(pager);
        this.mFragment = fragment;
        this.mBanners = banners;
    }

    @Override
    public int getRealDataCount() {
        return mBanners != null ? mBanners.size() : 0;
    }

    @Override
    public Object instantiateRealItem(ViewGroup container, int position) {
        // The view is inflated without a parent, so the layout params come from the addView call
        // below, which makes the page fill the container in both directions.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.banner_view, null);
        SimpleDraweeView image = (SimpleDraweeView) view.findViewById(R.id.image);
        String imageUrl = mBanners.get(position).pic_url;
        ImageLoader.getInstance().loadImage(image, imageUrl, ImageLoader.getInstance().getBannerlaceholderDrawable(), 0, R.drawable.ic_default_banner, ScalingUtils.ScaleType.CENTER_CROP);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner is looked up again at click time by the captured position, so the tap
                // acts on whatever the list holds at that index then. The redirect type is matched
                // ignoring case, other types do nothing on tap, and the web page is opened with an
                // empty title.
                Banner banner = mBanners.get(position);
                if ("web".equalsIgnoreCase(banner.redirect_type)) {
                    WebActivity.launch(mFragment.getContext(), "", banner.redirect_url);
                }
            }
        });
        return view;
    }
}
