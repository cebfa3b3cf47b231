/*
 * Shows a grid of gift items and lets the user pick one, with a looping pulse on the picked gift's
 * image. setData hands in the item list and creates the adapter on first use. Each cell's click
 * listener toggles the item's selected flag, tells every registered listener, and moves the single
 * selection recorded in mSelectedItem. The selected flag and the running animator live on the
 * GiftItem objects themselves, so getView and clearGiftCheck read them back whenever cells are
 * redrawn.
 */
package qsbk.app.werewolf.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.model.GiftItem;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ImageLoader;

public class GiftGridView extends GridView {
    private List<GiftItem> mDatas;
    private GiftGridAdapter mAdapter;

    private List<OnGiftItemClickListener> mOnGiftItemClickListeners = new ArrayList<OnGiftItemClickListener>();
    /**
     * Position of the last clicked cell, or -1 when no cell has been clicked; clearGiftCheck
     * leaves it unchanged.
     */
    private int mSelectedItem = -1;

    @TargetApi(21)
    public GiftGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public GiftGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GiftGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GiftGridView(Context context) {
        super(context);
    }

    /**
     * The list is kept by reference, and the previous list is cleared in place before the swap, so
     * an earlier list the caller still holds is emptied too. The adapter is built on the first
     * call and only refreshed after that, so the grid shows nothing until this runs.
     */
    public void setData(List<GiftItem> datas) {
        if (mDatas != null)
            mDatas.clear();

        mDatas = datas;

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter = new GiftGridAdapter();
            setAdapter(mAdapter);
        }
    }

    public void addOnGiftItemClickListener(OnGiftItemClickListener listener) {
        mOnGiftItemClickListeners.add(listener);
    }

    /**
     * When a selection is recorded and in range, only that item is deselected and its animator
     * cancelled and dropped. When mSelectedItem is -1, every item is reset. An index at or past
     * the list size resets nothing, but the grid is still redrawn.
     */
    public void clearGiftCheck() {
        if (mDatas != null && mSelectedItem < mDatas.size()) {
            if (mSelectedItem >= 0) {
                mDatas.get(mSelectedItem).selected = false;
                if (mDatas.get(mSelectedItem).mAnimator != null) {
                    mDatas.get(mSelectedItem).mAnimator.cancel();
                    mDatas.get(mSelectedItem).mAnimator = null;
                }
            } else {
                for (GiftItem item : mDatas) {
                    item.selected = false;
                    if (item.mAnimator != null) {
                        item.mAnimator.cancel();
                        item.mAnimator = null;
                    }
                }
            }
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private class GiftGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private int getLayout() {
            return R.layout.live_gift_grid_item;
        }

        /**
         * Inflates without a parent when no view is recycled, and builds a fresh holder on every
         * call. Name and price are only written when present, so a price of 0 leaves the price
         * text as it was.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(getLayout(), null);
            }
            final GiftViewHolder holder = GiftViewHolder.get(convertView);
            final GiftItem item = mDatas.get(position);

            convertView.setOnClickListener(new SoundClickListener() {
                @Override
                public void onClicked(View view) {
                    // The checkbox is updated at once so the cell reacts before the grid redraws;
                    // it shows when the item is selected or its cb flag is set.
                    item.selected = !item.selected;
                    holder.checkBox.setSelected(item.selected);
                    holder.checkBox.setVisibility(!item.selected && !item.cb ? GONE : VISIBLE);

                    // Listeners run in the order they were added, and null entries are skipped.
                    for (int i = 0; i < mOnGiftItemClickListeners.size(); i++) {
                        if (mOnGiftItemClickListeners.get(i) != null) {
                            mOnGiftItemClickListeners.get(i).onGiftItemClick(position, item);
                        }
                    }

                    // Moving to a new cell deselects the old one and drops its animator reference
                    // without cancelling it. Its current pulse finishes, and the end listener,
                    // seeing null, stops looping and sets that image to 50dp.
                    if (mSelectedItem != position) {
                        if (mSelectedItem >= 0) {
                            mDatas.get(mSelectedItem).selected = false;
                            if (mDatas.get(mSelectedItem).mAnimator != null) {
                                mDatas.get(mSelectedItem).mAnimator = null;
                            }
                        }

                        mSelectedItem = position;
                        GiftGridAdapter.this.notifyDataSetChanged();
                    }

                    if (item.selected) {
                        //礼物选中后开始动画
                        if (item.mAnimator == null) {
                            //放大
                            ObjectAnimator animatorX1 = ObjectAnimator.ofFloat(holder.image, View.SCALE_X, 1.0f, 1.15f);
                            ObjectAnimator animatorY1 = ObjectAnimator.ofFloat(holder.image, View.SCALE_Y, 1.0f, 1.15f);

                            AnimatorSet animatorSet1 = new AnimatorSet();
                            animatorSet1.playTogether(animatorX1, animatorY1);
                            animatorSet1.setDuration(400);

                            //缩小
                            ObjectAnimator animatorX2 = ObjectAnimator.ofFloat(holder.image, View.SCALE_X, 1.15f, 1.0f);
                            ObjectAnimator animatorY2 = ObjectAnimator.ofFloat(holder.image, View.SCALE_Y, 1.15f, 1.0f);

                            AnimatorSet animatorSet2 = new AnimatorSet();
                            animatorSet2.playTogether(animatorX2, animatorY2);
                            animatorSet2.setDuration(600);

                            // Built once per item and reused: a 400ms grow to 1.15 scale, then a
                            // 600ms shrink back, so one cycle takes 1000ms.
                            item.mAnimator = new AnimatorSet();
                            item.mAnimator.playSequentially(animatorSet1, animatorSet2);
                            item.mAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Restarting from onAnimationEnd is what makes the pulse loop.
                                    // Clearing item.mAnimator ends it, after which the image is
                                    // sized to 50dp.
                                    if (item.mAnimator != null) {
                                        item.mAnimator.start();
                                    } else {
                                        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
                                        param.width = param.height = ScreenUtils.dp2Px(50);
                                        holder.image.setLayoutParams(param);
                                    }
                                }
                            });
                        }

                        item.mAnimator.start();
                    } else {
                        // The reference is cleared before cancel because cancel fires
                        // onAnimationEnd; with the field already null, the listener resizes the
                        // image instead of restarting.
                        if (item.mAnimator != null && item.mAnimator.isRunning()) {
                            Animator animator = item.mAnimator;
                            item.mAnimator = null;
                            animator.cancel();
                        }
                    }
                }
            });

            holder.checkBox.setSelected(item.selected);
            holder.checkBox.setVisibility(!item.selected && !item.cb ? GONE : VISIBLE);
            if (!TextUtils.isEmpty(item.gn)) {
                holder.name.setText(item.gn);
            }

            if (item.pr > 0) {
                holder.price.setText(item.pr + "");
            }

            ImageLoader.getInstance().loadImage((SimpleDraweeView) holder.image, item.ig, ImageLoader.getInstance().getGiftPlaceholderDrawable());
            // Redrawing a cell whose item is no longer selected drops a still-running animator, so
            // the loop ends after its current cycle.
            if (!item.selected && item.mAnimator != null && item.mAnimator.isRunning()) {
                item.mAnimator = null;
            }
            return convertView;
        }
    }

    /**
     * Holds the cell's child views, looked up on creation, with the price text set to the bold
     * font.
     */
    private static class GiftViewHolder {
        ImageView image;
        ImageView checkBox;
        TextView name;
        TextView price;
        TextView freeNum;

        public GiftViewHolder(View convertView) {
            image = (ImageView) convertView.findViewById(R.id.live_image);
            checkBox = (ImageView) convertView.findViewById(R.id.live_checkbox);
            name = (TextView) convertView.findViewById(R.id.live_name);
            price = (TextView) convertView.findViewById(R.id.live_price);
            price.setTypeface(FontCache.getBloggerSanBoldFont());
            freeNum = (TextView) convertView.findViewById(R.id.live_gift_free_num);
        }

        /**
         * Always builds a new holder, so the view lookups run on every getView call.
         */
        static GiftViewHolder get(View convertView) {
            GiftViewHolder holder = new GiftViewHolder(convertView);
            convertView.setTag(convertView);
            return holder;
        }
    }

    /**
     * Called on each cell click, after the toggle, with the cell position and its item.
     */
    public interface OnGiftItemClickListener {
        void onGiftItemClick(int index, GiftItem item);
    }
}
