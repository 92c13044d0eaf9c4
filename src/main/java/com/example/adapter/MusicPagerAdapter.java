package com.example.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * The three fixed song pages (previous, current, next) of the music player.
 */
public class MusicPagerAdapter extends ViewPagerFragmentAdapter {

	/**
	 * Adds nothing of its own; the pages appear in the order of the fragments list.
	 */
	public MusicPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm, fragments);
	}
}
