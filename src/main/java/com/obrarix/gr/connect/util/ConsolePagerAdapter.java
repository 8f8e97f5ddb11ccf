package com.obrarix.gr.connect.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages over the console fragments, in the order they are added.
 */
public class ConsolePagerAdapter extends FragmentPagerAdapter {
	private final List<Fragment> fragments = new ArrayList<Fragment>();
	private final FragmentManager manager;

	public ConsolePagerAdapter(FragmentManager manager) {
		super(manager);
		this.manager = manager;
	}

	public final void addFragment(Fragment fragment) {
		fragments.add(fragment);
		notifyDataSetChanged();
	}

	/**
	 * Pages that the fragment manager restored under the pager's tags give way to the pages added
	 * here, so the pager shows those.
	 */
	@Override
	public void startUpdate(ViewGroup container) {
		FragmentTransaction transaction = manager.beginTransaction();
		for (int position = 0; position < fragments.size(); position++) {
			Fragment restored = manager.findFragmentByTag("android:switcher:" + container.getId() + ":" + position);
			if (restored != null && restored != fragments.get(position)) {
				transaction.remove(restored);
			}
		}
		if (!transaction.isEmpty()) {
			transaction.commitAllowingStateLoss();
			manager.executePendingTransactions();
		}
		super.startUpdate(container);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
