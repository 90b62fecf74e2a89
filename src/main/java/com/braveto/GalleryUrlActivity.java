/*
 * Shows a swipeable full-screen gallery of remote images, with a menu to share, favourite or send
 * the current image. onCreateOptionsMenu sets the layout, starts one of three requests chosen by
 * the view type, and registers a download broadcast receiver. onReceivedData turns the reply into
 * mUrls and mFileList, which are kept index-aligned, and then calls bindView to build the pager. A
 * short tap, measured through dispatchTouchEvent, clickHandler and a polling thread, shows the
 * action bar, and mHandler hides it again after 4 seconds. Download broadcasts update the
 * percentage text on the matching page, or reload its image once finished.
 */
package com.braveto;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.data.BaseData;
import com.braveto.data.FavourateListData;
import com.braveto.data.FileData;
import com.braveto.data.FileListData;
import com.braveto.gallery.touchview.UrlTouchImageView;
import com.braveto.gallery.touchwedgit.BasePagerAdapter;
import com.braveto.gallery.touchwedgit.GalleryViewPager;
import com.braveto.gallery.touchwedgit.UrlPagerAdapter;
import com.braveto.net.NetManager;
import com.braveto.net.UIConstant;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;
import com.braveto.util.UtilFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GalleryUrlActivity extends BaseSherlockActivity implements HttpEngine.DataListener {
	public static final String EXTRA_LOCAL_FILE_PATH = "localFilePath";
	public static final String EXTRA_VIEW_TYPE = "viewType";

	private GalleryViewPager mViewPager;
	private Menu mMenu;
	private UrlPagerAdapter mPagerAdapter;
	private FileData mFiledata;

	/**
	 * Posted only to mHandler; it shares the value 0 with HANDLER_MSG_TOUCH_DOWN, which is posted
	 * only to clickHandler, so the two never meet in one handler.
	 */
	public static final int HANDLER_MSG_HIDE_ACTIONBAR = 0;
	private Handler mHandler;
	/**
	 * Entry i describes the image at mUrls[i]; bindFavourate and the favourite replies index it by
	 * pager position, so both must be rebuilt together.
	 */
	private ArrayList<FileData> mFileList;

	private String[] mUrls;
	private int mViewType;
	public static final int VIEW_TYPE_UPDATE_FILE = 0;
	public static final int VIEW_TYPE_FILELIST_FILE = 1;
	public static final int VIEW_TYPE_FAVOURATE_FILE = 2;

	private String mInitCurrentFilePath;
	/**
	 * Stays -1 until a reply arrives, and is also -1 when the requested path is not among the
	 * filtered images.
	 */
	private int mInitLocalIndex = -1;

	private NetReceiver mNetReceiver;
	/**
	 * Between touch down and touch up, keyUpDown is true and timer counts 200 ms ticks;
	 * mPollThread names the only polling thread allowed to keep counting.
	 */
	private volatile boolean keyUpDown = false;
	private volatile int timer = 0;
	private volatile Thread mPollThread;
	public static final int HANDLER_MSG_TOUCH_DOWN = 0;
	public static final int HANDLER_MSG_TOUCH_UP = 1;
	/**
	 * Created in a field initializer, so it handles messages on the thread that constructs the
	 * activity, which is also where the touch events are dispatched.
	 */
	private Handler clickHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == HANDLER_MSG_TOUCH_DOWN) {
				keyUpDown = true;
				keydownPoint = new Point(msg.arg1, msg.arg2);
				keyUpDownListener();
			} else if (msg.what == HANDLER_MSG_TOUCH_UP) {
				keyUpDown = false;
				DebugFlag.logInfo("Gallery", (Math.abs(keydownPoint.x - msg.arg1) + Math.abs(keydownPoint.y - msg.arg2)) + "");
				// A press counts as a tap only if it lasted under two ticks and the finger moved
				// less than 50 px in Manhattan distance; e.g. down at (100,100) and up at
				// (120,130) gives 20+30=50, so it is treated as a drag and the bar stays hidden.
				if (timer > 1 || (Math.abs(keydownPoint.x - msg.arg1) + Math.abs(keydownPoint.y - msg.arg2)) >= 50) {
					timer = 0;
				} else {

					// Removing any pending hide first leaves exactly one hide queued, 4 s after
					// this tap; on newer systems, clearing the low-profile flag makes the listener
					// in setupActionBar show the bar.
					if (Build.VERSION.SDK_INT > 14) {
						mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
						mHandler.removeMessages(HANDLER_MSG_HIDE_ACTIONBAR);
						mHandler.sendEmptyMessageDelayed(HANDLER_MSG_HIDE_ACTIONBAR, 4000);
					} else {
						getSupportActionBar().show();
						mHandler.removeMessages(HANDLER_MSG_HIDE_ACTIONBAR);
						mHandler.sendEmptyMessageDelayed(HANDLER_MSG_HIDE_ACTIONBAR, 4000);
					}

					timer = 0;
				}
			}
		}
	};

	/**
	 * Listens for gallery download broadcasts; each carries the row id of a download entry in
	 * "extra.id".
	 */
	private void registerScreenReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UIConstant.ACTION_GALLERY);
		mNetReceiver = new NetReceiver() {

			@Override
			public void onReceiveGallery(Intent intent) {
				super.onReceiveGallery(intent);
				long id = intent.getLongExtra("extra.id", -1);
				// The row columns used are 6 for the full path, 5 for the status, and 8 and 9 for
				// the bytes done and the total; the cursor is closed whether or not a row is
				// found.
				Cursor c = NetManager.getItemCursor(id);
				if (c.moveToFirst()) {

					String fullPath = c.getString(6);
					int index = returnPageIndex(fullPath);
					if (index != -1) {
						// Page views are found by their "txt"/"iv" tags plus the page index; a
						// page that is not currently attached yields null and the update is
						// skipped.
						TextView open_image_info = (TextView) mViewPager.findViewWithTag("txt" + index);
						UrlTouchImageView iv = (UrlTouchImageView) mViewPager.findViewWithTag("iv" + index);

						if (open_image_info != null && iv != null) {
							int statu = c.getInt(5);
							// download status: 3 progress, 4 finished, 5 and 6 failed
							switch (statu) {
							case 3:
								int progress = c.getInt(8);
								int count = c.getInt(9);
								// Integer percentage, e.g. 512 of 2048 gives 51200/2048 = 25,
								// shown as "25 %".
								int pro = progress * 100 / (count);

								open_image_info.setText(pro + " %");
								break;
							case 4:
								// The download has finished, so the image view loads its URL
								// again.
								iv.reExcute();
								break;
							case 5:
							case 6:
								open_image_info.setText(R.string.tip_open_image_failed);
								break;
							}
						}
					}

				}
				c.close();
			}
		};
		registerReceiver(mNetReceiver, intentFilter);
	}

	private void unregisterScreenReceiver() {
		if (mNetReceiver != null) {
			unregisterReceiver(mNetReceiver);
			mNetReceiver = null;
		}
	}

	private Point keydownPoint;

	/**
	 * Each touch-down starts a fresh thread; setting mPollThread makes any older thread stop at
	 * its next check. The returned value is timer at the moment of starting.
	 */
	private int keyUpDownListener() {
		Thread thread = new Thread() {

			@Override
			public void run() {
				// Both conditions are checked again after the sleep, so a tick that ends after
				// touch-up or after replacement is not counted.
				while (keyUpDown && mPollThread == this) {
					try {
						sleep(200);
						if (keyUpDown && mPollThread == this) {
							timer++;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		};
		mPollThread = thread;
		thread.start();

		return timer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme and the overlay feature have to be set before super.onCreate and before any
		// content view; the overlay lets the action bar float over the images instead of shrinking
		// them.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
	}

	private void setUpView() {
		setContentView(R.layout.gallery_view);
		getSupportActionBar().setCustomView(R.layout.gallery_title_view);
	}

	private void initData() {
		Intent intent = getIntent();
		mInitCurrentFilePath = intent.getStringExtra(EXTRA_LOCAL_FILE_PATH);
		// Without the extra, the activity falls back to the single-file request.
		mViewType = intent.getIntExtra(EXTRA_VIEW_TYPE, VIEW_TYPE_UPDATE_FILE);
		// Releasing the back key while the loading dialog is shown dismisses it and closes the
		// activity; returning false leaves normal key handling in place.
		UtilDialog.showDialogLoading(this, getString(R.string.tip_is_preparing_for_data), new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						UtilDialog.dismissLoadingDialog(GalleryUrlActivity.this);
						finish();
					}
				}
				return false;
			}
		});
		// The replies reach onReceivedData as request ids 50, 42 and 10 respectively; any other
		// view type sends no request, so the loading dialog stays up.
		switch (mViewType) {
		case VIEW_TYPE_UPDATE_FILE:
			HttpEngine.getInstance().getFileInfo(mInitCurrentFilePath, HttpEngine.getInstance().getMountId(), "", this);
			break;
		case VIEW_TYPE_FAVOURATE_FILE:
			HttpEngine.getInstance().getFavoritesAsyn(HttpEngine.getInstance().getMountId(), this, this);
			break;
		case VIEW_TYPE_FILELIST_FILE:
			HttpEngine.getInstance().getFileListCache(this);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a rotation, the adapter is refreshed and the current image is given its URL again,
		// so it is laid out for the new size.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (mViewPager != null) {
				mPagerAdapter.notifyDataSetChanged();
				UrlTouchImageView iv = (UrlTouchImageView) mViewPager.findViewWithTag("iv" + mPagerAdapter.getCurrentPosition());
				int index = mPagerAdapter.getCurrentPosition();
				iv.setUrl(mUrls[index]);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_gallery, menu);
		// mMenu is stored before initData starts the request, so bindView's page listener can
		// update the favourite item.
		mMenu = menu;

		setUpView();
		initData();
		registerScreenReceiver();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Until a reply has built the pager, only the home item works, and it just closes the
		// activity.
		if (mUrls == null || mPagerAdapter == null) {
			if (item.getItemId() == android.R.id.home) {
				setResult(RESULT_OK);
				finish();
			}
			return false;
		}
		String pnames = mUrls[mPagerAdapter.getCurrentPosition()];
		// file_extension holds the local path mapped from the current URL; sending to another app
		// works only once that file exists.
		String file_extension = Config.getLocalFilePath(pnames);
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.btn_talk:
			intent = new Intent();
			intent.setClass(this, FunctionExtendWebViewActivity.class);
			intent.putExtra("webview_fullpath", mUrls[mPagerAdapter.getCurrentPosition()]);
			intent.putExtra("webview_type", 4);
			startActivity(intent);
			break;
		case R.id.btn_share:
			Intent intentshare = new Intent();
			intentshare.setClass(this, ShareActivity.class);
			// mFiledata is the entry for the page on screen, because bindFavourate sets it on
			// every page change.
			intentshare.putExtra("fullpath", mFiledata.getFullpath());
			intentshare.putExtra("filename", mFiledata.getFilename());
			intentshare.putExtra("dir", mFiledata.getDir());
			intentshare.putExtra("file_size", mFiledata.getFilesize());
			intentshare.putExtra("thumb_samll", mFiledata.getThumbSmall());
			startActivityForResult(intentshare, 1006);
			break;
		case R.id.btn_favourate:
			// The request follows the current flag; the reply, id 43 or 44, flips the menu item
			// and the flag in mFileList.
			if (!mFiledata.isFavourate()) {
				HttpEngine.getInstance().addFavoritesAsyn(HttpEngine.getInstance().getMountId(), mFiledata.getFullpath(), this);
			} else {
				HttpEngine.getInstance().delFavoritesAsyn(HttpEngine.getInstance().getMountId(), mFiledata.getFullpath(), this);
			}
			break;
		case R.id.btn_send_another_app:
			File f = new File(file_extension);
			if (f.exists()) {
				Util.send(this, file_extension);
			} else {
				Toast.makeText(this, R.string.tip_file_is_loading, Toast.LENGTH_SHORT).show();
			}

		}

		return false;
	}

	private void bindView() {
		List<String> list = new ArrayList<String>();
		Collections.addAll(list, mUrls);
		mPagerAdapter = new UrlPagerAdapter(this, list, mInitLocalIndex);
		mPagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {

			@Override
			public void onItemChange(int currentPosition) {
				View v = getSupportActionBar().getCustomView();
				// Shows a 1-based position, e.g. page index 0 of five images gives "1 of 5".
				String indicatorStr = (currentPosition + 1) + " of " + mUrls.length;
				String urlTitle = Util.getPathName(mUrls[currentPosition]).replace("/", "");
				((TextView) v.findViewById(R.id.gallery_indexer_tv)).setText(indicatorStr);
				((TextView) v.findViewById(R.id.gallery_title_tv)).setText(urlTitle);
				if (mMenu != null) {

					bindFavourate(currentPosition);
				}

			}
		});
		mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
		mViewPager.setAdapter(mPagerAdapter);
		// Keeps up to three pages on each side attached, so their tagged views stay reachable by
		// the download receiver.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_margin));
		mViewPager.setCurrentItem(mInitLocalIndex, false);

		// On newer systems, hiding goes through the low-profile flag and the visibility listener,
		// not a direct call on the action bar.
		if (Build.VERSION.SDK_INT > 14) {
			setupActionBar();
		}

		mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case HANDLER_MSG_HIDE_ACTIONBAR:
					if (Build.VERSION.SDK_INT > 14) {
						mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					} else {
						getSupportActionBar().hide();
					}
					break;
				}
				super.handleMessage(msg);
			};
		};

		// The action bar hides by itself 4 s after the pager first appears.
		mHandler.sendEmptyMessageDelayed(HANDLER_MSG_HIDE_ACTIONBAR, 4000);
	}

	@TargetApi(14)
	private void setupActionBar() {
		mViewPager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(int vis) {
				// The action bar follows the low-profile bit, whether that bit was changed by this
				// code or by the system.
				if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
					getSupportActionBar().hide();
				} else {
					getSupportActionBar().show();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onReceivedData(int requestId, Object resultObj, int errorCode) {
		// The loading dialog is dismissed for every reply, including failures.
		UtilDialog.dismissLoadingDialog(this);
		// error 1: network disconnected
		if (errorCode == 1) {
			UtilDialog.showNetDisconnectDialog(this);
		} else {
			// 10 file list, 42 favourite list, 50 file info, 43 add favourite, 44 remove favourite
			switch (requestId) {
			case 10:
				if (resultObj != null) {
					ArrayList<String> list = new ArrayList<String>();
					mFileList = new ArrayList<FileData>();
					FileListData fl = (FileListData) resultObj;
					if (fl.getCode() == 200) {
						ArrayList<FileData> fileList = fl.getFileList();
						for (FileData fd : fileList) {
							// A file is kept when its extension equals an entry of UtilFile.IMG;
							// its path and data are appended together, so both lists keep the same
							// order.
							for (String extension : UtilFile.IMG) {
								if (UtilFile.getExtension(fd.getFilename()).equals(extension)) {
									list.add(fd.getFullpath());
									mFileList.add(fd);

								}
							}
						}
						// Finds the requested file's page; the pager opens at this index.
						mInitLocalIndex = list.indexOf(mInitCurrentFilePath);
						String[] str = new String[list.size()];
						for (int i = 0; i < str.length; i++) {
							str[i] = (String) list.get(i);
						}
						mUrls = str;
						bindView();
					}

				}
				break;
			case 42:
				if (resultObj != null) {
					ArrayList<String> list = new ArrayList<String>();
					mFileList = new ArrayList<FileData>();
					FavourateListData fl = (FavourateListData) resultObj;
					if (fl.getCode() == 200) {
						ArrayList<FileData> fileList = fl.getFileList();
						for (FileData fd : fileList) {
							for (String extension : UtilFile.IMG) {
								if (UtilFile.getExtension(fd.getFilename()).equals(extension)) {
									list.add(fd.getFullpath());
									mFileList.add(fd);

								}
							}
						}
						mInitLocalIndex = list.indexOf(mInitCurrentFilePath);
						String[] str = new String[list.size()];
						for (int i = 0; i < str.length; i++) {
							str[i] = (String) list.get(i);
						}
						mUrls = str;
						bindView();
					}

				}
				break;
			case 50:
				if (resultObj != null) {
					FileData fl = (FileData) resultObj;
					if (fl.getCode() == 200) {
						mFiledata = fl;
						mFileList = new ArrayList<FileData>();
						mFileList.add(mFiledata);
						// Single-file mode has one page, whose URL is the requested path.
						mUrls = new String[] { mInitCurrentFilePath };
						bindView();
					}

				} else {

					// With no reply object, a placeholder entry marked as favourite still lets the
					// single image be shown.
					FileData fileData = new FileData();
					fileData.setFavourate(true);
					mFiledata = fileData;
					mFileList = new ArrayList<FileData>();
					mFileList.add(mFiledata);
					mUrls = new String[] { mInitCurrentFilePath };
					bindView();

				}
				break;
			case 43:
				if (resultObj != null) {
					BaseData bd = (BaseData) resultObj;
					if (bd.getCode() == 200) {
						// Menu item 2 is the favourite button, so this index must follow the item
						// order in menu_gallery.
						mMenu.getItem(2).setTitle(R.string.cm_cancel_favourate);
						mMenu.getItem(2).setIcon(R.drawable.ic_gallery_cancel_favour);
						mFileList.get(mPagerAdapter.getCurrentPosition()).setFavourate(true);
					}
				}
				break;
			case 44:
				if (resultObj != null) {
					BaseData bd = (BaseData) resultObj;
					if (bd.getCode() == 200) {
						mMenu.getItem(2).setTitle(R.string.cm_favourate);
						mMenu.getItem(2).setIcon(R.drawable.ic_gallery_add_favour);
						mFileList.get(mPagerAdapter.getCurrentPosition()).setFavourate(false);
					}
				}
				break;
			}
		}
	}

	@Override
	public void onRequestStart(int requestId) {

	}

	@Override
	public void onRequestEnd(int requestId) {

	}

	@Override
	protected void onDestroy() {
		// Drops the pending auto-hide before teardown, then unregisters the receiver so no more
		// broadcasts arrive.
		if (mHandler != null) {
			mHandler.removeMessages(HANDLER_MSG_HIDE_ACTIONBAR);
			mHandler.removeMessages(HANDLER_MSG_TOUCH_DOWN);
			mHandler.removeMessages(HANDLER_MSG_TOUCH_UP);
		}
		unregisterScreenReceiver();
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only down and up are forwarded to the tap logic; the super call still delivers every
		// event, so swiping and zooming keep working.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			Message msg = new Message();
			msg.arg1 = (int) ev.getX();
			msg.arg2 = (int) ev.getY();
			msg.what = HANDLER_MSG_TOUCH_DOWN;
			clickHandler.sendMessage(msg);

		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			Message msg = new Message();
			msg.arg1 = (int) ev.getX();
			msg.arg2 = (int) ev.getY();
			msg.what = HANDLER_MSG_TOUCH_UP;
			clickHandler.sendMessage(msg);
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Makes the current page's entry the one used by share and favourite, and sets the menu item's
	 * title and icon from its flag.
	 */
	private void bindFavourate(int currentPosition) {
		mFiledata = mFileList.get(currentPosition);
		mMenu.getItem(2).setTitle(mFiledata.isFavourate() ? R.string.cm_cancel_favourate : R.string.cm_favourate);
		mMenu.getItem(2).setIcon(mFiledata.isFavourate() ? R.drawable.ic_gallery_cancel_favour : R.drawable.ic_gallery_add_favour);
	}

	/**
	 * Returns the first page whose URL contains the given path as a substring, or -1 when no pages
	 * exist yet or none match.
	 */
	private int returnPageIndex(String fullpath) {
		if (mUrls == null) {
			return -1;
		}
		for (int i = 0; i < mUrls.length; i++) {
			if (mUrls[i].contains(fullpath)) {
				return i;
			}
		}
		return -1;
	}
}
