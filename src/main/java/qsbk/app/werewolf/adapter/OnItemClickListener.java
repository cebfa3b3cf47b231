/*
 * Callback for a clicked item, given its view and its position.
 */
package qsbk.app.werewolf.adapter;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
