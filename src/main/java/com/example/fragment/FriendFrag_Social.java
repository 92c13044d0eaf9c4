/*
 * Lists the current user's friends from MyApplication and opens UserInfoActivity for the one that
 * is tapped. The view is inflated in onCreateView and its parts are looked up in
 * onActivityCreated. That method builds the UserAdapter only when the friends list is non-empty
 * and otherwise shows the tip text. A tap stores the chosen friend through
 * MyApplication.setOtherUser and starts the detail screen with request code 1021. A result code of
 * 33 for that request rebuilds the adapter from the same list and shows the tip again if the list
 * is now empty.
 */
package com.example.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.example.adapter.UserAdapter;
import com.example.hddriverassistant.MyApplication;
import com.example.hddriverassistant.R;
import com.example.hddriverassistant.UserInfoActivity;
import com.example.view.PullableListView;

/**
 * 查看好友列表
 */
public class FriendFrag_Social extends Fragment implements AdapterView.OnItemClickListener {
	private View mView;
	private PullableListView friendUserLV;
	private TextView tipTV;
	private UserAdapter mUserAdapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.frag_users, container, false);
		return mView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		friendUserLV = (PullableListView) mView.findViewById(R.id.usersLV);
		tipTV = (TextView) mView.findViewById(R.id.tipTV);
		tipTV.setText("快去添加你的小伙伴吧!");
		// With no friends, neither the adapter nor the click listener is set, so the list stays
		// empty and only the tip is visible.
		if (MyApplication.getCurrentUser().friends.size() != 0) {
			mUserAdapter = new UserAdapter(getActivity().getApplicationContext(), null,
					-1, -1, -1, -1, MyApplication.getCurrentUser().friends, false);
			friendUserLV.setAdapter(mUserAdapter);
			friendUserLV.setOnItemClickListener(this);
			if (MyApplication.getCurrentUser().friends.size() == 0) {
				tipTV.setVisibility(View.VISIBLE);
			} else {
				tipTV.setVisibility(View.GONE);
			}
			tipTV.setVisibility(View.GONE);
		}else{
			tipTV.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		/*---用户信息Intent---*/
		Intent userInfoIntent = new Intent(getActivity(), UserInfoActivity.class);
		// The tapped position is one past the friend index, so position 1 picks friends.get(0),
		// and position 0 would give index -1.
		MyApplication.setOtherUser(MyApplication.getCurrentUser().friends
				.get(position-1));
		startActivityForResult(userInfoIntent, 1021);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data) ;
		switch(requestCode){
		case 1021:
			if(resultCode == 33){
				// The list is read again from the current user rather than patched, so whatever
				// the friend list holds after the detail screen is what gets shown.
				mUserAdapter = new UserAdapter(getActivity().getApplicationContext(), null,
						-1, -1, -1, -1, MyApplication.getCurrentUser().friends, false);
				friendUserLV.setAdapter(mUserAdapter);
				if (MyApplication.getCurrentUser().friends.size() == 0) {
					tipTV.setVisibility(View.VISIBLE);
				} else {
					tipTV.setVisibility(View.GONE);
				}
			}
			break ;
		}
	}
}
