/*
 * Horizontal strip listing a game's audience, fetched from the server on demand. show stores the
 * room fragment and loads the list. The view becomes visible only after a load leaves at least one
 * user, while a tap on the view itself or hide makes it gone. Tapping an entry opens a user info
 * dialog bound to the stored fragment. mAudiences is shared with the adapter, so it is changed in
 * place and the adapter is told afterwards.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.reflect.TypeToken;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.AudienceAdapter;
import qsbk.app.werewolf.dialog.UserInfoDialog;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.room.RoomFragment;

public class AudiencesView  extends FrameLayout {
    /**
     * The same list instance the adapter reads; replacing it instead of clearing it would leave
     * the adapter showing the old list.
     */
    private List<WUser> mAudiences;
    private AudienceAdapter mAudiencesAdapter;
    private Context mContext;
    /**
     * Set by show and cleared by releaseResource; item clicks pass it to UserInfoDialog.
     */
    private RoomFragment mFragment;

    public AudiencesView(@NonNull Context context) {
        this(context, null);
    }

    public AudiencesView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        mAudiences = new ArrayList<>();
        initView();
    }

    private void initView() {
        // Inflating with this as root attaches the layout, so the returned view is this view
        // itself.
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.view_audiences,this);

        RecyclerView recyclerViewAudiences = (RecyclerView) rootView.findViewById(R.id.recycler_view_audiences);
        recyclerViewAudiences.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        mAudiencesAdapter = new AudienceAdapter(mContext, mAudiences);
        recyclerViewAudiences.setAdapter(mAudiencesAdapter);

        mAudiencesAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The position indexes mAudiences directly because the adapter shows that same
                // list.
                WUser wUser = mAudiences.get(position);
                if (wUser != null) {
                    new UserInfoDialog(mFragment, wUser).show();
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        // Clicks that land on the view outside the items hide it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });

    }

    /**
     * Visibility is left to the load; a gameId of 0 or less loads nothing and leaves the view as
     * it was.
     */
    public void show(RoomFragment fragment, int gameId) {
        this.mFragment = fragment;

        loadAudiences(gameId);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public boolean isAudiencesShown() {
        return getVisibility() == View.VISIBLE;
    }

    //加载观众
    private void loadAudiences(int gameId){
        if(gameId > 0){
            ApiManager.getInstance().getGameLoader()
                    .getAudiencePlayers(gameId)
                    .subscribe(new ApiObserver() {
                        @Override
                        protected void onSuccess(JSONObject data) {
                            // The old entries are cleared only when the response has a non-null
                            // audience value; otherwise they remain.
                            if(!data.isNull("audience")) {
                                mAudiences.clear();
                                List<WUser> audiences = JsonUtils.fromJson(data.optJSONArray("audience").toString(), new TypeToken<List<WUser>>(){});
                                // An empty or unparsed array leaves the list empty after the
                                // clear.
                                if(audiences != null && audiences.size() > 0){
                                    mAudiences.addAll(audiences);
                                }
                            }
                        }

                        @Override
                        protected void onFinished() {
                            // With an empty list nothing changes here: the view is not made
                            // visible and the adapter is not notified.
                            if(mAudiences.size() > 0) {
                                setVisibility(VISIBLE);
                                mAudiencesAdapter.notifyDataSetChanged();
                            }
                        }
                    });
        }
    }

    /**
     * Drops the fragment reference and every child view, including the inflated list, so the strip
     * has nothing left to display.
     */
    public void releaseResource() {
        mFragment = null;
        removeAllViews();
    }
}
