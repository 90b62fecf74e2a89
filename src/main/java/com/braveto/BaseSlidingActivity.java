/*
 * Builds a screen shell with two sliding side menus: a left list of page tabs and a right panel
 * with the user's avatar, storage usage and a short action list. onCreate configures the menus,
 * fills both lists, shows the cached user data and queues extra left-menu items to load three
 * seconds later. A single Handler carries all deferred work: avatar retries, user-data refreshes,
 * the extra menu load and the new-message badge. The current activity is kept in a static field so
 * other code can reach the handler and the badge. The constructor's title resource is applied in
 * onCreate.
 */
package com.braveto;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.braveto.adapter.BackMenuAdapter;
import com.braveto.data.BackMenuData;
import com.braveto.data.LeftExtendData;
import com.braveto.data.LeftExtendDataList;
import com.braveto.data.UserInfoData;
import com.braveto.net.NotifyManager;
import com.braveto.util.SyncImageLoader;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;
import com.braveto.zxing.client.android.CaptureActivity;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class BaseSlidingActivity extends SlidingFragmentActivity {

	/**
	 * Static handle to the latest created activity, set in onCreate before setupView because
	 * setupView and initRightView read resources through it; cleared in onDestroy.
	 */
	private static BaseSlidingActivity instance;
	private View mSecondView;
	private BackMenuAdapter mTabAdapter;
	private ListView mLv_PageTab;//左侧列表
	private LayoutInflater mInflater;
	/**
	 * Icons for the left tabs, matched by index to mPageTabArray. The loop in setupView runs over
	 * this array's five entries, so the string array must have at least five.
	 */
	private int[] mPageTabImages = { R.drawable.ic_on_bar_update, R.drawable.ic_on_bar_file,
			R.drawable.ic_on_bar_favourate, R.drawable.ic_on_bar_contact, R.drawable.ic_on_bar_recycle };

	private String[] mPageTabArray;
	private String[] mSecondItemsArray;
	/**
	 * Icons for the right-menu rows, matched by index to mSecondItemsArray. The string array must
	 * have no more than five entries or setupView indexes past this one.
	 */
	private int[] mSecondImgRes = { R.drawable.second_menu_my_qr, R.drawable.second_menu_message,
			R.drawable.second_menu_setting, R.drawable.second_menu_remark, R.drawable.second_menu_transform };
	private Button mBtn_Realse, mBtn_ScanQrCode;
	private ImageView mIv_HeadPic;

	private SencondMenuListAdapter mSecondMenuListAdapter;

	private int mTitleRes;

	private TextView mTv_UserName, mTv_TeamName, mTv_TeamOcupy, mTv_Total, mTv_PersonOcupy;

	private ImageView mImageView;

	protected static final int MSG_IMG_RELOAD = 1;
	protected static final int MSG_DATA_RELOAD = 2;
	public static final int MSG_INIT_LEFT_EXTEND_MENU = 3;
	public static final int MSG_SHOW_MSG_TAG = 4;

	private UserInfoData mUserInfoData;

	public BaseSlidingActivity(int titleRes) {
		mTitleRes = titleRes;
	}

	public ImageView getMessageNewIv() {

		return mImageView != null ? mImageView : null;
	}

	/**
	 * Runs on the thread that created the activity, so every case may touch views directly. The
	 * reload cases retry only while the network is up; without it, the retry chain simply ends.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				// 图片与用户信息的重新加载只在网络可用时进行
				case MSG_IMG_RELOAD:
					if (Util.isNetworkAvailableEx()) {
						loadImage();
					}
					break;

				case MSG_DATA_RELOAD:
					if (Util.isNetworkAvailableEx()) {
						reloadUserInfo();
					}
					break;

				// Fetches extra left-menu entries and appends them after the five built-in tabs.
				// Nothing is added when errorId is 1, the result is null or the response code is
				// not 200.
				case MSG_INIT_LEFT_EXTEND_MENU:
					HttpEngine.getInstance().getLeftExtendedMenuAsyn(BaseSlidingActivity.this,
							new HttpEngine.DataListener() {

								@Override
								public void onRequestStart(int apiId) {
								}

								@Override
								public void onRequestEnd(int apiId) {
								}

								@Override
								public void onReceivedData(int apiId, Object object, int errorId) {

									if (errorId != 1 && object != null) {
										LeftExtendDataList dataList = (LeftExtendDataList) object;
										if (dataList.getCode() == 200) {
											ArrayList<LeftExtendData> list = dataList.getList();
											BackMenuData bmd;
											for (LeftExtendData data : list) {
												bmd = new BackMenuData(data.getName(), data.getPic(), data.isSso(), data
														.getUrl());
												mTabAdapter.addItem(bmd);
											}

											mTabAdapter.notifyDataSetChanged();
										}
									}

								}
							});
					break;
				case MSG_SHOW_MSG_TAG:
					showNewMsgTag();
					break;
				default:
					break;
			}

		};

	};

	public Handler getHandler() {
		return mHandler;
	}

	public static BaseSlidingActivity getBaseInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// 设置ACTIONBAR主题
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, which happens later in
		// setBehindContentView.
		requestWindowFeature(5L);

		// 设置标题
		setTitle(mTitleRes);

		// 设置视图container的布局文件
		setBehindContentView(R.layout.menu_frame);

		// 定制ActionBar左上角
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// 自定义SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setFadeDegree(0.35f);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int screenWidth = dm.widthPixels;

		// The behind offset is the slice of main content left visible when a menu is open; on a
		// 1080-pixel-wide screen that is 270 pixels.
		sm.setBehindOffset(screenWidth / 4);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setSecondaryMenu(R.layout.second_menu_frame);
		sm.setMode(SlidingMenu.LEFT_RIGHT);
		sm.setSecondaryShadowDrawable(R.drawable.shadowright);
		// The secondary (right) menu view is kept because setupView looks up every right-panel
		// widget inside it.
		mSecondView = sm.getSecondaryMenu();

		mPageTabArray = getResources().getStringArray(R.array.storage_tab_items);
		mSecondItemsArray = getResources().getStringArray(R.array.second_menu_items);
		// Must come before setupView, which reads resources through instance.
		instance = this;

		setupView();

		initLeftView();

		initRightView();

		initLeftExtendView();
	}

	/* 初始化控件 */
	private void setupView() {

		// Falls back to an empty record so initRightView can always read from mUserInfoData
		// without a null check.
		mUserInfoData = HttpEngine.getInstance().getUserInfoData();

		if (mUserInfoData == null) {
			mUserInfoData = UserInfoData.createEmpty();
		}

		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		mIv_HeadPic = (ImageView) mSecondView.findViewById(R.id.header_pic);

		Bitmap bitmap = Util.drawableBitmap(instance.getResources().getDrawable(R.drawable.ic_member));
		mIv_HeadPic.setImageBitmap(Util.makeRoundBitmap(bitmap, instance, true));

		mBtn_Realse = (Button) mSecondView.findViewById(R.id.unlink_btn);
		mBtn_Realse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				UtilDialog.showLogoutDialog(BaseSlidingActivity.this);
			}
		});

		// 侧边菜单
		ListView secondMenuList = (ListView) mSecondView.findViewById(R.id.list);

		SecondMenuItem item;
		ArrayList<SecondMenuItem> secondMenuItems = new ArrayList<SecondMenuItem>();

		for (int i = 0; i < mSecondItemsArray.length; i++) {
			item = new SecondMenuItem(mSecondImgRes[i], mSecondItemsArray[i]);
			secondMenuItems.add(item);
		}

		mSecondMenuListAdapter = new SencondMenuListAdapter(secondMenuItems);
		secondMenuList.setAdapter(mSecondMenuListAdapter);
		secondMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Positions follow the order of mSecondImgRes: QR code, messages, settings, store
				// rating, transfers.
				if (position == 0) {

					createMyQrCode();

				} else if (position == 1) {

					// The unread count and badge are cleared before the notices page opens, so the
					// badge stays hidden on return unless a new message arrives.
					resetMessage();

					accessNewMsg();
				} else if (position == 2) {
					Util.startActivity(BaseSlidingActivity.this, SettingActivity.class);
				} else if (position == 3) {

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.braveto"));
					// The store link is opened through an implicit intent; when no app can handle
					// it, the user sees a toast instead of a crash.
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(BaseSlidingActivity.this, R.string.no_way_to_visit_market, Toast.LENGTH_SHORT).show();
					}

				} else if (position == 4) {
					Util.startActivity(BaseSlidingActivity.this, TransManagerActivity.class);
				}
			}
		});

		// 左侧边栏
		BackMenuData bmd;
		ArrayList<BackMenuData> tabList = new ArrayList<BackMenuData>();
		for (int position = 0; position < mPageTabImages.length; position++) {
			bmd = new BackMenuData(mPageTabArray[position], mPageTabImages[position]);

			tabList.add(bmd);
		}

		// Looked up on the activity rather than mSecondView, so this is the list inside the left
		// menu_frame layout.
		mLv_PageTab = (ListView) findViewById(R.id.list);

		mTabAdapter = new BackMenuAdapter(this, tabList);

		mLv_PageTab.setAdapter(mTabAdapter);

		mBtn_ScanQrCode = (Button) findViewById(R.id.btn_qr_find);

		mBtn_ScanQrCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				scanQrCode();
			}
		});

		mTv_UserName = (TextView) mSecondView.findViewById(R.id.username_tv);
		mTv_TeamName = (TextView) mSecondView.findViewById(R.id.teamname_tv);
		mTv_PersonOcupy = (TextView) mSecondView.findViewById(R.id.person_ocupy_tv);
		mTv_TeamOcupy = (TextView) mSecondView.findViewById(R.id.team_ocupy_tv);
		mTv_Total = (TextView) mSecondView.findViewById(R.id.total_tv);

	}

	private void initLeftView() {

		//默认选中文件
		((BackMenuData) mTabAdapter.getList().get(1)).setSelected(true);
		mTabAdapter.notifyDataSetChanged();
	}

	private void initLeftExtendView() {

		// 延迟加载左侧扩展菜单
		getHandler().sendEmptyMessageDelayed(MSG_INIT_LEFT_EXTEND_MENU, 3000L);
	}

	private void initRightView() {

		// The avatar loads asynchronously; the text fields below are filled at once from the
		// current mUserInfoData.
		loadImage();

		mTv_UserName.setText(mUserInfoData.getUsername());

		// A non-zero org id selects the team view: team name, team usage and personal usage, with
		// the total hidden. Otherwise the team rows are hidden and capacity and personal usage are
		// shown.
		if (mUserInfoData.getOrgid() != 0) {
			mTv_TeamName.setText(mUserInfoData.getOrgName());
			mTv_TeamOcupy.setText(String.format(getString(R.string.space_formate_org_ocupy),
					Util.formatFileSize(instance, mUserInfoData.getOrgSize())));
			mTv_Total.setVisibility(View.GONE);
			mTv_PersonOcupy.setText(String.format(getString(R.string.space_formate_personal_ocupy),
					Util.formatFileSize(instance, mUserInfoData.getSize())));

		} else {

			mTv_TeamName.setVisibility(View.GONE);
			mTv_TeamOcupy.setVisibility(View.GONE);
			mTv_Total.setText(String.format(getString(R.string.space_formate_total),
					Util.formatFileSize(instance, mUserInfoData.getCapacity())));
			mTv_PersonOcupy.setText(String.format(getString(R.string.space_formate_used),
					Util.formatFileSize(instance, mUserInfoData.getSize())));
		}
	}

	/**
	 * Keeps the previous user data when the engine has none, then redraws the whole right panel,
	 * avatar included.
	 */
	private void reloadUserInfo() {

		UserInfoData userInfoData = HttpEngine.getInstance().getUserInfoData();
		if (userInfoData != null) {
			mUserInfoData = userInfoData;
		}

		initRightView();
	}

	public ListView getPageTabList() {

		return mLv_PageTab;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				// The home button, enabled in onCreate, opens or closes the sliding menu.
				toggle();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadImage() {

		// A new loader is made on each call; every callback targets the same header ImageView.
		SyncImageLoader syncImageLoader = new SyncImageLoader();
		syncImageLoader.loadImage(0, mUserInfoData.getPhotourl(), new SyncImageLoader.OnImageLoadListener() {

			@Override
			public void onImageLoad(Integer t, Drawable drawable) {

				// A missing image falls back to the default member icon, so the header always
				// shows a round picture.
				drawable = drawable == null ? BaseSlidingActivity.this.getResources().getDrawable(R.drawable.ic_member) : drawable;
				Bitmap bitmap = Util.drawableBitmap(drawable);
				mIv_HeadPic.setImageBitmap(Util.makeRoundBitmap(bitmap, BaseSlidingActivity.this, true));
			}

			@Override
			public void onError(Integer t) {
				// Retries after three seconds through the handler, which first checks the network
				// again.
				mHandler.sendEmptyMessageDelayed(MSG_IMG_RELOAD, 3000L);
			}
		}, 1);
	}

	/**
	 * Holds one right-menu row: an icon resource and a title.
	 */
	public class SecondMenuItem {

		private String mTitle;
		private int mImgRes;

		public SecondMenuItem(int imgRes, String title) {

			mImgRes = imgRes;
			mTitle = title;
		}

		public String getTitle() {

			return mTitle;
		}

		public void setTitle(String title) {

			mTitle = title;
		}

		public int getImgRes() {

			return mImgRes;
		}

		public void setImgRes(int imgRes) {

			mImgRes = imgRes;
		}

	}

	/**
	 * Adapter for the right-menu list; it reuses convertView and refills both the title and the
	 * icon on each call.
	 */
	private class SencondMenuListAdapter extends BaseAdapter {

		private ArrayList<SecondMenuItem> mItems;

		public SencondMenuListAdapter(ArrayList<SecondMenuItem> items) {

			mItems = items;
		}

		@Override
		public int getCount() {

			return mItems.size();
		}

		@Override
		public Object getItem(int position) {

			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Every row reports id 0; the click listener branches on position, not id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.second_menu_item, null);
			}

			TextView oprationTv = (TextView) convertView.findViewById(R.id.second_menu_info_tv);
			oprationTv.setText(mItems.get(position).getTitle());
			ImageView secondImg = (ImageView) convertView.findViewById(R.id.second_menu_info_img);
			secondImg.setImageResource(mItems.get(position).getImgRes());

			// Row 1 is the messages row. Its badge view is stored so showNewMsgTag and
			// resetMessage can toggle it; until this row is drawn, getMessageNewIv returns null.
			if (position == 1) {
				mImageView = (ImageView) convertView.findViewById(R.id.second_menu_news);
				mImageView.setVisibility(Config.getPushMessageCount(BaseSlidingActivity.this) > 0 ? View.VISIBLE
						: View.GONE);
			}
			return convertView;
		}

	}

	/**
	 * Shows the badge only when the messages row has already been drawn.
	 */
	public void showNewMsgTag() {
		if (getMessageNewIv() != null) {
			getMessageNewIv().setVisibility(View.VISIBLE);
		}
	}

	public void resetMessage() {
		// Zeroes the stored push count, hides the badge and clears all notifications.
		Config.savePushMessageCount(this, 0);
		if (getMessageNewIv() != null) {
			getMessageNewIv().setVisibility(View.GONE);
		}
		NotifyManager.getInstance().deleteAllNotitication();
	}

	public void scanQrCode() {

		Intent openCameraIntent = new Intent(this, CaptureActivity.class);
		// Request code 1007 identifies this scan when the result comes back.
		startActivityForResult(openCameraIntent, 1007);
	}

	public void accessNewMsg() {
		FunctionExtendWebViewActivity.actionNotice(this);
	}

	public void createMyQrCode() {
		Intent intent = new Intent(this, FunctionExtendWebViewActivity.class);
		// webview_type 0 selects the web view's QR-code mode.
		intent.putExtra("webview_type", 0);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {

		// Clears pending delayed messages so retries and the delayed menu load do not run against
		// a destroyed activity.
		getHandler().removeMessages(MSG_IMG_RELOAD);
		getHandler().removeMessages(MSG_DATA_RELOAD);
		getHandler().removeMessages(MSG_INIT_LEFT_EXTEND_MENU);
		// Only clears the static reference when it still points here, so a newer instance that has
		// already replaced it is kept.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}



}
