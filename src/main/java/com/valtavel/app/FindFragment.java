/*
 * Tab fragment for the discovery page. It inflates find_main, sets the navigation bar title, hides
 * the back and share buttons, and wires three buttons to FindTeamNewsActivity,
 * FindTeamJieBaoActivity and FindTeamActActivity, while the avatar opens MeActivity. On each
 * resume, onLoadData fetches the current user on a worker thread and posts it to handler, which
 * loads the user's icon into the avatar with ImageLoader. onActivityCreated runs before the first
 * resume, so imageLoader and navImgUser exist by the time the message arrives.
 */
package com.valtavel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavel.find.FindTeamActActivity;
import com.valtavel.find.FindTeamJieBaoActivity;
import com.valtavel.find.FindTeamNewsActivity;
import com.valtavel.image.CircleImageView;
import com.valtavel.image.ImageLoader;
import com.valtavel.me.MeActivity;
import com.valtavel.sqlite.StUser;

public class FindFragment extends Fragment {
	MainTabActivity activity;
	private StUser stUser=null;
	private CircleImageView navImgUser;
	private ImageLoader imageLoader;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.find_main, container, false);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);					   
		
		// The cast means that hosting this fragment in any activity other than MainTabActivity
		// throws ClassCastException here.
		activity = (MainTabActivity) getActivity();
		imageLoader = new ImageLoader(activity);
		((TextView) getView().findViewById(R.id.navTitle)).setText("发现");
		getView().findViewById(R.id.navBtnBack).setVisibility(View.GONE);
		
		navImgUser = (CircleImageView) getView().findViewById(R.id.navImgUser);
		navImgUser.setVisibility(View.VISIBLE);
		navImgUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainTabActivity activity = (MainTabActivity) getActivity();
				Intent intent = new Intent(activity, MeActivity.class);
				startActivity(intent);
			}
		});
		
		getView().findViewById(R.id.navBtnShare).setVisibility(View.INVISIBLE);
		
		getView().findViewById(R.id.btnTeamNews).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent(activity,FindTeamNewsActivity.class);
				// The news and JieBao screens both receive types and nav_title: types is "1" here
				// and "2" below, while FindTeamActActivity gets no extras.
				intent.putExtra("types", "1");
				intent.putExtra("nav_title", "团队动态");
				startActivity(intent);
			}
		});
		
		getView().findViewById(R.id.btnTeamJb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent(activity,FindTeamJieBaoActivity.class);
				intent.putExtra("types", "2");
				intent.putExtra("nav_title", "团队捷报");
				startActivity(intent);
			}
		});
		
		getView().findViewById(R.id.btnTeamAct).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent(activity,FindTeamActActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * A Handler built without arguments binds to the looper of the thread that constructs the
	 * fragment, so handleMessage runs on that thread and may update navImgUser there.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			// msg.what is not checked, and a null user leaves the current avatar unchanged.
			stUser  = (StUser) msg.obj;
			if (stUser!=null){
				imageLoader.DisplayImage(stUser.getIcon(), navImgUser);
			}
		};
	};

	/**
	 * Called from onResume, so each return to this tab starts a new thread; getUser_2 runs on that
	 * thread and its result comes back through handler.
	 */
	private void onLoadData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				StUser stUsers = MyApplication.getInstance().getUser_2();
				Message msg = new Message();
				msg.what = 1;
				msg.obj = stUsers;
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		onLoadData();
	}
	
	public void refresh(){
		
	}
}
