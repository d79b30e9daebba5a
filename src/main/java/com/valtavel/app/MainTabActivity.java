package com.valtavel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.valtavel.activity.ChatManageActivity;
import com.valtavel.activity.ChatRequireActivity;
import com.valtavel.activity.ChatSysteamInfoActivity;

/**
 * The main screen: a bottom bar of six tabs; 消息 shows its three rows, the others their fragments.
 */
public class MainTabActivity extends FragmentActivity implements View.OnClickListener {
	private static final int[] TAB_IDS = { R.id.tab_message, R.id.tab_team, R.id.tab_tuiguang, R.id.tab_find_new,
			R.id.tab_find, R.id.tab_me };
	/** The rows of the 消息 tab and the screens they open. */
	private static final int[] MESSAGE_ROWS = { R.id.btn_systeam_info, R.id.btn_chat_manage, R.id.btn_chat_require };
	private static final Class<?>[] MESSAGE_SCREENS = { ChatSysteamInfoActivity.class, ChatManageActivity.class, ChatRequireActivity.class };
	private final Fragment[] fragments = new Fragment[TAB_IDS.length];
	private int current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab);
		MyApplication.getInstance().addActivity(this);
		for (int id : TAB_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		for (int id : MESSAGE_ROWS) {
			findViewById(id).setOnClickListener(this);
		}
		showTab(0);
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (TAB_IDS[i] == v.getId()) {
				showTab(i);
			}
		}
		for (int i = 0; i < MESSAGE_ROWS.length; i++) {
			if (MESSAGE_ROWS[i] == v.getId()) {
				startActivity(new Intent(this, MESSAGE_SCREENS[i]));
			}
		}
	}

	private Fragment createFragment(int index) {
		switch (index) {
		case 1:
			return new TeamFragment();
		case 2:
			return new TuiGuangFragment();
		case 3:
			return new FindNewFragment();
		case 4:
			return new FindFragment();
		case 5:
			return new MeFragment();
		default:
			return null;
		}
	}

	private void showTab(int index) {
		if (index == current) {
			refresh(fragments[index]);
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (current >= 0 && fragments[current] != null) {
			ft.hide(fragments[current]);
		}
		if (fragments[index] == null) {
			fragments[index] = createFragment(index);
			if (fragments[index] != null) {
				ft.add(R.id.tab_content, fragments[index]);
			}
		} else {
			ft.show(fragments[index]);
		}
		ft.commit();
		findViewById(R.id.tab_message_page).setVisibility(index == 0 ? View.VISIBLE : View.GONE);
		for (int i = 0; i < TAB_IDS.length; i++) {
			findViewById(TAB_IDS[i]).setSelected(i == index);
		}
		current = index;
	}

	/** On the 发现 tab, Back first goes back in its page. */
	@Override
	public void onBackPressed() {
		if (current >= 0 && fragments[current] instanceof FindNewFragment && !((FindNewFragment) fragments[current]).goback()) {
			return;
		}
		super.onBackPressed();
	}

	/** Tapping the tab that is showing reloads its page through the fragment's refresh(). */
	private void refresh(Fragment fragment) {
		if (fragment == null) return;
		try {
			fragment.getClass().getMethod("refresh").invoke(fragment);
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}
	}
}
