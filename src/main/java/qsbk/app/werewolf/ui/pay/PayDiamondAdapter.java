/*
 * Lays out a payment list with a balance row at position 0, one row per diamond package, and a
 * help row after the last package. Package rows read the list at position minus one and pick an
 * icon by spreading positions over nine numbered drawables. Tapping a package opens a confirmation
 * dialog that gets the item, its row position and the package count. The help row is only filled
 * once both setHelpMsg and setHelpUrl have given non-empty text, and setBanlance rebinds every
 * row.
 */
package qsbk.app.werewolf.ui.pay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.model.DiamondItem;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.pay.DiamondPayConfirmDialog;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.widget.SoundClickListener;

public class PayDiamondAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * View types follow row position: balance first, help last, diamond packages in between.
     */
    private static final int TYPE_BALANCE = 0;
    private static final int TYPE_DIAMOND = 1;
    private static final int TYPE_PAY_HELP = 2;

    private List<DiamondItem> mItems;
    private long balance;
    private PayActivity payActivity;
    private String mHelpMsg;
    private String mHelpUrl;

    public PayDiamondAdapter(PayActivity payActivity, ArrayList<DiamondItem> diamondItems, long balance){
        this.payActivity = payActivity;
        this.mItems = diamondItems;
        this.balance = balance;
    }

    @Override
    public int getItemCount() {
        // The two extra rows are the balance header and the help footer, so 3 packages give 5
        // rows.
        return mItems.size()+2;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 packages, position 0 is balance, 4 (size + 1) is help, and 1 to 3 are diamonds.
        return position == 0 ? TYPE_BALANCE : (position==(mItems.size()+1)?TYPE_PAY_HELP:TYPE_DIAMOND);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        if (viewType == TYPE_BALANCE) {
            view = LayoutInflater.from(payActivity).inflate(R.layout.pay_diamond_balance_item_new,parent,false);
            viewHolder = new BalanceViewHolder(view);
        } else if(viewType==TYPE_DIAMOND){
            view = LayoutInflater.from(payActivity).inflate(R.layout.pay_diamond_item_new,parent,false);
            viewHolder = new DiamondViewHolder(view);
        }else{
            view = LayoutInflater.from(payActivity).inflate(R.layout.pay_tail_item_new,parent,false);
            viewHolder = new PayHelpViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DiamondViewHolder) {
            // Subtract one because the balance row takes position 0, so row 1 shows mItems[0].
            final DiamondItem diamond = mItems.get(position - 1);
            DiamondViewHolder dHolder = (DiamondViewHolder) holder;
            dHolder.tv_num.setText(Long.toString(diamond.cn));
            // The int cast drops any fraction of the price before it is shown.
            dHolder.tv_money.setText("￥"+(int)diamond.pr);
            dHolder.iv_diamond_package.setImageResource(getDiamondPackageResId(position));
            // Both bonus views are shown or hidden on every bind, because recycled holders would
            // otherwise keep the bonus text from a row bound earlier.
            if(diamond.ce>0){
                dHolder.tv_addition.setText("+"+Long.toString(diamond.ce));
                dHolder.tv_addition.setVisibility(View.VISIBLE);
                dHolder.tv_addition_tips.setText(String.format("多送%s钻!", diamond.ce));
                dHolder.tv_addition_tips.setVisibility(View.VISIBLE);
            }else{
                dHolder.tv_addition.setVisibility(View.GONE);
                dHolder.tv_addition_tips.setVisibility(View.GONE);
            }

            dHolder.ll_pay.setOnClickListener(new SoundClickListener() {
                @Override
                public void onClicked(View v) {
                    if(payActivity!=null){
                        // Passes the adapter position, which counts from 1 for the first package,
                        // together with the package count.
                        DiamondPayConfirmDialog diamondPayConfirmDialog = new DiamondPayConfirmDialog(payActivity, diamond,position, mItems.size());
                        diamondPayConfirmDialog.show();
                    }
                }
            });
        } else if (holder instanceof BalanceViewHolder) {
            BalanceViewHolder bHolder = (BalanceViewHolder) holder;
            bHolder.tv_balance.setText(Long.toString(balance));
        }else if (holder instanceof PayHelpViewHolder) {
            // The help row is left untouched unless both message and URL are set.
            if(!TextUtils.isEmpty(mHelpMsg)&&!TextUtils.isEmpty(mHelpUrl)){
                PayHelpViewHolder pHolder = (PayHelpViewHolder) holder;
                String clickText = "";
                // The text between the first and last '$' becomes the link text. For example,
                // "Need help? $Contact us$" gives "Contact us", and the shown text is "Need help?
                // Contact us". With only one '$', start equals end and the link text is empty.
                int start = mHelpMsg.indexOf("$");
                int end = mHelpMsg.lastIndexOf("$");
                if(start!=-1&&end!=-1){
                    clickText = mHelpMsg.substring(start+1,end);
                }
                final String finalClickText = clickText;
                String content = mHelpMsg.replace("$","");

                SpannableString span = new SpannableString(content);
                // Looks for the link text in the text with the '$' marks removed, since the span
                // offsets must match what is displayed.
                int index=content.indexOf(finalClickText);
                if(index!=-1){
                    span.setSpan(new ForegroundColorSpan(payActivity.getResources().getColor(R.color.colorPrimary)), index, index+finalClickText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // A tap on the link text opens mHelpUrl in WebActivity and passes the link
                    // text along.
                    span.setSpan(new ClickableSpan(){
                        @Override
                        public void onClick(View widget) {
                            WebActivity.launch(payActivity,mHelpUrl,finalClickText);
                        }
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // Uses the paint's link color and turns off the default underline that
                            // ClickableSpan would draw.
                            ds.setColor(ds.linkColor);
                            ds.setUnderlineText(false);//去掉下划线
                        }
                    },index,index+finalClickText.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Without LinkMovementMethod the TextView would not send taps to the
                    // ClickableSpan.
                    pHolder.pay_help.setMovementMethod(LinkMovementMethod.getInstance());
                }
                pHolder.pay_help.setText(span);
            }
        }
    }


    /**
     * Spreads items over drawables 1..9. The result is round(9 / size * position), kept within
     * 1..9: with 6 items, position 4 gives round(1.5 * 4) = 6, "ic_pay_diamond_package_6". With 20
     * items, position 1 gives round(0.45) = 0, which becomes 1.
     */
    private int getDiamondPackageResId(int position){
        int start = 1;
        int end = 9;
        int drawableId = Math.round((end/(float)mItems.size())*position);
        if(drawableId<start){
            drawableId = start;
        }else if(drawableId>end){
            drawableId = end;
        }
        // getIdentifier looks the drawable up by name at runtime and returns 0 if no drawable has
        // that name.
        Context context = JsonUtils.getInstance().getAppContext();
        return context.getResources().getIdentifier("ic_pay_diamond_package_"+drawableId, "drawable", context.getPackageName());
    }

    public void setHelpMsg(String helpMsg) {
        this.mHelpMsg = helpMsg;
    }

    public void setHelpUrl(String url) {
        this.mHelpUrl = url;
    }


    /**
     * notifyDataSetChanged rebinds every row, although only the balance row at position 0 uses
     * this value.
     */
    public void setBanlance(long balance) {
        this.balance = balance;
        notifyDataSetChanged();
    }


    /**
     * Holds the help footer TextView, which gets the spanned message in onBindViewHolder.
     */
    public static class PayHelpViewHolder extends RecyclerView.ViewHolder{
        public TextView pay_help;
        public PayHelpViewHolder(View itemView) {
            super(itemView);
            pay_help = (TextView) itemView.findViewById(R.id.pay_help);
        }
    }
    public static class DiamondViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout ll_pay;
        public ImageView iv_diamond_package;
        public TextView tv_num;
        public TextView tv_money;

        public TextView tv_addition;
        public TextView tv_addition_tips;

        /**
         * Views are looked up and fonts applied once when the holder is created, so binding only
         * sets text, images and visibility.
         */
        public DiamondViewHolder(View itemView) {
            super(itemView);
            tv_num = (TextView) itemView.findViewById(R.id.tv_num);
            tv_num.setTypeface(FontCache.getBloggerSanBoldFont());

            tv_money = (TextView) itemView.findViewById(R.id.tv_money);
            tv_money.setTypeface(FontCache.getBloggerSanBoldFont());

            iv_diamond_package = (ImageView) itemView.findViewById(R.id.iv_diamond_package);

            tv_addition = (TextView) itemView.findViewById(R.id.tv_addition);
            tv_addition.setTypeface(FontCache.getBloggerSanBoldFont());

            tv_addition_tips = (TextView) itemView.findViewById(R.id.tv_addition_tips);
            tv_addition_tips.setTypeface(FontCache.getMFTongXinFont());

            ll_pay = (FrameLayout) itemView.findViewById(R.id.ll_pay);
        }
    }

    /**
     * Holds the balance header, which shows the balance field as a plain number in a bold font.
     */
    public static class BalanceViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_balance;
        public BalanceViewHolder(View itemView) {
            super(itemView);
            tv_balance = (TextView) itemView.findViewById(R.id.tv_balance);
            tv_balance.setTypeface(FontCache.getBloggerSanBoldFont());
        }
    }
}
