/*
 * Looks up one player by the text in the search box and shows the match as a one-row list. A text
 * watcher keeps username equal to the trimmed input and clears the results whenever it changes;
 * the search button sends username to the account API unless a search is already in flight. A
 * reply is dropped if the input changed after the request was sent, so an old result never fills
 * the list for a newer query. Tapping a row tagged 1 opens a UserInfoDialog for that user.
 */
package qsbk.app.werewolf.ui.friend;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.FriendListAdapter;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.rx_support.RxSupportFragment;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.SoundClickListener;

/**
 * 类功能描述：查找好友
 */
public class SearchFragment extends RxSupportFragment {

    private EditText mSearchText;
    private View mSearchClear;
    private TextView mSearchAction;
    private RecyclerView mSearchResult;

    private List<WUser> mFriends;
    private FriendListAdapter mFriendAdapter;

    /**
     * Trimmed current input; null until the first edit, which searchUser treats the same as empty.
     */
    private String username;
    /**
     * True from onPreExecute until onFinished; the search button is ignored meanwhile.
     */
    private boolean isSearching = false;

    @Override
    protected int getLayoutId() {
        return R.layout.friend_search;
    }

    @Override
    protected void initView() {
        //输入框和操作
        mSearchText = (EditText) findViewById(R.id.search_text);
        mSearchClear = findViewById(R.id.search_clear);
        mSearchAction = (TextView) findViewById(R.id.search_action);

        //搜索结果显示
        mSearchResult = (RecyclerView) findViewById(R.id.search_result);

        mSearchClear.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View view) {
                // Setting empty text fires the watcher, which hides this button and clears the
                // results.
                mSearchText.setText("");
            }
        });

        mSearchAction.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View view) {
                if (!isSearching) {
                    searchUser();
                }
            }
        });

        mSearchAction.setText("搜索");

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so edits that only add or remove surrounding spaces keep the current
                // results.
                String _text = mSearchText.getText().toString().trim();
                mSearchClear.setVisibility(_text.length() > 0 ? View.VISIBLE : View.GONE);
                // TextUtils.equals also handles the initial null username.
                if (!TextUtils.equals(_text, username)) {
                    mFriends.clear();
                    if (mFriendAdapter != null) {
                        mFriendAdapter.notifyDataSetChanged();
                    }
                    username = _text;
                }
            }
        });
    }

    @Override
    protected void initData() {
        mFriends = new ArrayList<>();
        // Select mode is off; rows only open the user dialog.
        mFriendAdapter = new FriendListAdapter(getContext(), mFriends, false);
        mFriendAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // No close listener is set here, so nothing is written back into the list when the
                // dialog closes.
                Integer type = (Integer) view.getTag();
                if (type != null && type == 1) {
                    if (mFriends != null && mFriends.size() > position) {
                        WUser _user = mFriends.get(position);
                        UserInfoDialog dialog = new UserInfoDialog(SearchFragment.this, _user, position);
                        dialog.show();
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        mSearchResult.setAdapter(mFriendAdapter);
        mSearchResult.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    }

    //搜索用户
    private void searchUser() {
        // Empty or never-typed input shows a toast and sends no request.
        if (TextUtils.isEmpty(username)) {
            ToastUtils.show("请输入要查找的玩家昵称");
            return;
        }
        // Snapshot of the query, compared with username when the reply arrives.
        final String query = username;
        wrapRequest(ApiManager.getInstance().getAccountLoader()
                .postSearchUser(query))
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onPreExecute() {
                        isSearching = true;
                    }

                    @Override
                    protected void onSuccess(JSONObject json) {
                        // Example: a search for "ab" is sent, then the user types "abc"; username
                        // is "abc", not "ab", so the reply is ignored, and the watcher has already
                        // cleared the list.
                        if (!TextUtils.equals(query, username)) {
                            return;
                        }
                        // A null "user" shows a not-found toast and leaves the list as it was.
                        if (!json.isNull("user")) {
                            JSONObject userObj = json.optJSONObject("user");
                            WUser user = JsonUtils.fromJson(userObj.toString(), new TypeToken<WUser>() {
                            });
                            // A user that fails to parse leaves the list unchanged, with no toast.
                            if (user != null) {
                                mFriends.clear();
                                mFriends.add(user);
                                if (mFriendAdapter != null) {
                                    mFriendAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            ToastUtils.show("玩家不存在，请修改重试");
                        }
                    }

                    @Override
                    protected void onFinished() {
                        // Clears the flag so the button works again.
                        isSearching = false;
                    }
                });
    }

}
