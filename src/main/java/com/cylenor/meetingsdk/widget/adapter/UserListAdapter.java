/*
 * Holds the Users shown in a meeting's user list and leaves row views to subclasses, whose getView
 * reads list by position. notifyDataSetChanged(HashMap) rebuilds the list from a map keyed by
 * string: it sorts the other users, puts the local user (id equal to room.uid) first, refreshes
 * the views and stores the number of speaking users in SDKApplication.videoCount.
 */
package com.cylenor.meetingsdk.widget.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.cylenor.meetingsdk.R;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.entity.Meeting;
import com.cylenor.meetingsdk.entity.Users;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserListAdapter extends BaseAdapter {
    /**
     * Contents are replaced on each rebuild, never the list object. Order is the local user first,
     * then the sorted others.
     */
    protected List<Users> list;
    /**
     * Universal Image Loader options: ic_head while loading, for an empty URI and on failure,
     * memory and disk caching, and a circular displayer.
     */
    protected DisplayImageOptions headOptions;
    protected Meeting room;

    public UserListAdapter(Meeting room) {
        this.room = room;
        headOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_head)
                .showImageForEmptyUri(R.drawable.ic_head)
                .showImageOnFail(R.drawable.ic_head)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer())
                .build();

        list = new ArrayList<Users>();
    }

    /**
     * Entries with role 1 come before the others. Otherwise entries sort by line_state
     * descending, so 2 comes before 1, which comes before 0.
     */
    protected void sort() {
        // Collections.sort is stable, so users that tie keep the HashMap's iteration order, which
        // is unspecified.
        Collections.sort(list, new Comparator<Users>() {
            @Override
            public int compare(Users lhs, Users rhs) {
                if (lhs.role == Users.ROLE_TEACHER && rhs.role != Users.ROLE_TEACHER)
                    return -1;
                if (rhs.role == Users.ROLE_TEACHER && lhs.role != Users.ROLE_TEACHER)
                    return 1;
                if (lhs.line_state == rhs.line_state)
                    return 0;
                return lhs.line_state > rhs.line_state ? -1 : 1;
            }
        });
    }

    /**
     * Returns no view; each subclass overrides this to build its own rows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        return null;
    }

    /**
     * Example: self with line_state 0, teacher A with 0 and B with 2 give [self, A, B] and
     * videoCount 1. The local user goes in after sorting, so it comes ahead of even a teacher row,
     * and it is counted if speaking.
     */
    public void notifyDataSetChanged(HashMap<String, Users> map) {
        list.clear();
        Iterator<Map.Entry<String, Users>> iter = map.entrySet().iterator();
        long time = System.currentTimeMillis();
        Users myData = null;
        int videoCount = 0;
        while (iter.hasNext()) {
            Map.Entry<String, Users> server = iter.next();
            Users u = server.getValue();
            if (u.id != room.uid) {
                list.add(u);
            } else {
                myData = u;
            }
            if (u.line_state == 2)
                videoCount++;
        }
        sort();
        if (myData != null)
            list.add(0, myData);
        // Refreshes the views before the new count is published to the application.
        notifyDataSetChanged();

        SDKApplication.getInstance().videoCount = videoCount;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is rebuilt.
        return position;
    }
}
