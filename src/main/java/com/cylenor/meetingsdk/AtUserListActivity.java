/*
 * Shows a picker of meeting members in a three-column, vertically scrolling staggered grid.
 * Tapping a member posts an AtEvent carrying that user on the default EventBus and closes the
 * screen. Tapping the root layout closes it with no choice made. The list is filled once in
 * onCreate, either from the application's shared userMap without the local user or, when no room
 * is set, from 100 generated sample users. The inner adapter reads that same list, and grid
 * positions are indexes into it.
 */
package com.cylenor.meetingsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.cylenor.meetingsdk.entity.Users;
import com.cylenor.sdk.event.AtEvent;
import com.cylenor.util.ImageUtil;
import com.cylenor.util.Temp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AtUserListActivity extends Activity{

	private RecyclerView rv_list;
	private List<Users> list = new ArrayList<>();
	private MyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_at_user_list);
		// room is set by MeetingSDKActivity from its intent and cleared when entry fails, so here
		// it tells whether a meeting is under way.
		if(SDKApplication.getInstance().room != null){
			Iterator<Map.Entry<String,Users>> iter = SDKApplication.getInstance().userMap.entrySet().iterator();
			int myid = SDKApplication.getInstance().room.uid;
			while (iter.hasNext()) {
				Map.Entry<String,Users> entry = iter.next();
				Users users = entry.getValue();
				// The entry whose id equals the room's uid is the local user and is left out. Grid
				// order follows the HashMap's iteration order.
				if(users.id != myid)
				list.add(users);
			}
			
		}else{
			// no meeting: fill the list with sample users
			for (int i = 0; i < 100; i++) {
				Users user = new Users();
				// Sample ids run from 1 to 100, since i goes from 0 to 99.
				user.id=i+1;
				user.name= Temp.randomName();
				user.pic = Temp.getPic();
				list.add(user);
			}
		}

		rv_list = findViewById(R.id.rv_list);
		adapter = new MyAdapter();

		StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

		rv_list.setLayoutManager(manager);
		rv_list.setAdapter(adapter);
		
		// A tap on layout_main outside an item finishes the picker without posting any event.
		this.findViewById(R.id.layout_main).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AtUserListActivity.this.finish();
			}
		});
	}

	public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
		private DisplayImageOptions headOptions;
		public MyAdapter() {
			// The ImageLoader singleton is initialised with the default configuration each time an
			// adapter is built. headOptions shows ic_empty while loading, for an empty URI and on
			// failure, and caches in memory and on disk.
			ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(AtUserListActivity.this);
			ImageLoader.getInstance().init(config);
			headOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_empty)
					.showImageForEmptyUri(R.drawable.ic_empty)
					.showImageOnFail(R.drawable.ic_empty)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.build();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(AtUserListActivity.this).inflate(R.layout.item_at_user_list, parent, false);
			final ViewHolder viewHolder = new ViewHolder(view);

			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(list != null){
                        // The position is read at click time, not when the holder is created,
                        // because a holder is reused for many positions.
                        int position = viewHolder.getAdapterPosition();
						Users users = list.get(position);
						// Subscribers receive the chosen Users object itself, and then the picker
						// finishes.
						EventBus.getDefault().post(new AtEvent(users));
						AtUserListActivity.this.finish();
					}
				}
			});
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int pos) {
			Users users = list.get(pos);
			holder.txt_name.setText(users.name);
			// Raw head picture data wins over the pic URL and is decoded at 40x40. If decoding
			// returns null, the default head is shown.
			if(users.headPicData!= null){
				Bitmap bitmap = ImageUtil.getInstance().getBitmapByI420(AtUserListActivity.this,users.headPicData, 40, 40);
				if(bitmap != null){
					holder.img_pic.setImageBitmap(bitmap);
				}else{
					holder.img_pic.setImageResource(R.drawable.ic_head);
				}
			}else{
				// Without raw data, the pic URL is loaded asynchronously into the ImageView using
				// headOptions.
				ImageLoader.getInstance().displayImage(users.pic, holder.img_pic,headOptions);
			}
		}

		@Override
		public int getItemCount() {
			return list == null?0:list.size();
		}

		class ViewHolder extends RecyclerView.ViewHolder {
			TextView txt_name;
			ImageView img_pic;

			ViewHolder(View itemView) {
				super(itemView);
				txt_name = itemView.findViewById(R.id.txt_name);
				img_pic = itemView.findViewById(R.id.img_pic);
			}
		}
	}
}
