/*
 * Lets the user pick people and groups to share with, using pages of a ViewPager with a tab
 * indicator, and returns them as result extras. Intent extras give the rights type, whether the
 * organisation view is used, and the emails and group ids that were already added. When org_share
 * is 1 the pages are members then groups; otherwise they are personal contacts, members and
 * groups. The menu toggles select-all and cancel for the current page through selectedFileList,
 * and onPageSelected sets that toggle for the newly shown page. btn_ok collects every selected
 * entry from all three adapters in fixSelectedFileList.
 */
package com.braveto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.adapter.ContactListAdapter;
import com.braveto.adapter.ContactPagerAdapter;
import com.braveto.adapter.GroupListAdapter;
import com.braveto.adapter.MemberListAdapter;
import com.braveto.data.ContactData;
import com.braveto.data.GroupData;
import com.braveto.data.MemberData;
import com.braveto.util.DebugFlag;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class ContactSelectActivity extends BaseSherlockActivity {

    /**
     * Each selected contact or member is added as ",email|rights", so the value starts with a
     * comma.
     */
    public static final String EXTRA_NAME_EMAILS = "emails";
    /**
     * Each selected group is added as ",id|rights", joined the same way as the emails.
     */
    public static final String EXTRA_NAME_GROUP_ID = "group_id";// 组ID
    private static final String LOG_TAG = "ContactSelectActivity";
    private ContactPagerAdapter mContactPagerAdapter;
    private ViewPager mPager;
    private PageIndicator mIndicator;
    private MemberListAdapter mMemberListAdapter;
    private ArrayList<MemberData> mMemberListData;
    private GroupListAdapter mGroupListAdapter;
    private ArrayList<GroupData> mGroupListData;
    private ContactListAdapter mContactListAdapter;
    private ArrayList<ContactData> mContactListData;
    /**
     * Group ids already added; they are compared as strings with each group's getId() + "". Those
     * groups are left out of select-all and cancel.
     */
    private String[] mGroupIds;
    /**
     * Emails already added; they are matched against contact and member emails. The arrays are
     * read without null checks, so the caller must pass both.
     */
    private String[] mMemberEmails;
    /**
     * Kept from onCreateOptionsMenu; it is null until the menu exists, so the code that uses it
     * checks for null first.
     */
    private Menu mMenu;
    private int mOrgShare;
    /**
     * Appended after each chosen email or group id; it defaults to 0 when the intent has no
     * "add_rights_type".
     */
    private int mRights;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);// Used for theme
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view);
        Intent intent = this.getIntent();
        mRights = intent.getIntExtra("add_rights_type", 0);
        mOrgShare = intent.getIntExtra("org_share", 0);
        mGroupIds = intent.getStringArrayExtra("group_ids");
        mMemberEmails = intent.getStringArrayExtra("member_emails");
        setUpView();
    }

    private void setUpView() {
        mContactPagerAdapter = new ContactPagerAdapter(this
                , mOrgShare, mMemberEmails, mGroupIds);
        mPager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to three pages on each side attached, so no page's adapter has to be rebuilt
        // when another tab is shown.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(mContactPagerAdapter);
        mPager.setCurrentItem(0);
        mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setCurrentItem(0);
        mIndicator
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {
                        // A page change can fire before onCreateOptionsMenu has set mMenu.
                        if (mMenu == null)
                            return;
                        // With mOrgShare 1 there is no contact page, so the pages start at the member list.
                        if (mOrgShare == 1)
                            position++;
                        // After the loop tag is true only when every entry is either selected or
                        // already added. The first entry that is neither breaks out with tag
                        // false. For example, entries selected, already added, and unselected but
                        // not added stop at the third, so menu item 0 is shown. An empty list
                        // leaves tag false.
                        boolean tag = false;
                        boolean next = false;
                        // These cached lists are filled only by selectedFileList or
                        // fixSelectedFileList, so a page not touched yet counts as null and shows
                        // item 0.
                        if (position == 0) { // 个人通讯录
                            if (mContactListData != null) {
                                for (ContactData data : mContactListData) {
                                    next = false;
                                    tag = data.isSelected();
                                    if (!tag) {
                                        // 判断是否已经添加过
                                        for (int i = 0; i < mMemberEmails.length; i++) {
                                            if (mMemberEmails[i].equals(data.getEmail())) {
                                                tag = true;
                                                next = true;
                                                break;
                                            }
                                        }
                                        if (next)
                                            continue;
                                        break;
                                    }
                                }
                                // This is the same menu toggle that btn_all and btn_cancel set:
                                // item 1 is shown when everything is chosen, item 0 otherwise.
                                if (tag) {
                                    mMenu.getItem(0).setVisible(false);
                                    mMenu.getItem(1).setVisible(true);
                                } else {
                                    mMenu.getItem(0).setVisible(true);
                                    mMenu.getItem(1).setVisible(false);
                                }
                            } else {
                                mMenu.getItem(0).setVisible(true);
                                mMenu.getItem(1).setVisible(false);
                            }
                        } else if (position == 1) { // 企业通讯录
                            // Member entries are matched on getMemberEmail against the
                            // already-added emails.
                            if (mMemberListData != null) {
                                for (MemberData data : mMemberListData) {
                                    next = false;
                                    tag = data.isSelected();
                                    if (!tag) {
                                        // 判断是否已经添加过
                                        for (int i = 0; i < mMemberEmails.length; i++) {
                                            if (mMemberEmails[i].equals(data.getMemberEmail())) {
                                                tag = true;
                                                next = true;
                                                break;
                                            }
                                        }
                                        if (next)
                                            continue;
                                        break;
                                    }
                                }
                                if (tag) {
                                    mMenu.getItem(0).setVisible(false);
                                    mMenu.getItem(1).setVisible(true);
                                } else {
                                    mMenu.getItem(0).setVisible(true);
                                    mMenu.getItem(1).setVisible(false);
                                }
                            } else {
                                mMenu.getItem(0).setVisible(true);
                                mMenu.getItem(1).setVisible(false);
                            }
                        } else if (position == 2) {// 企业联系组
                            // Group entries are matched against mGroupIds rather than the email
                            // list.
                            if (mGroupListData != null) {
                                for (GroupData data : mGroupListData) {
                                    next = false;
                                    tag = data.isSelected();
                                    if (!tag) {
                                        // 判断是否已经添加过
                                        for (int i = 0; i < mGroupIds.length; i++) {
                                            // The numeric id becomes a string by concatenation, so
                                            // it must match the passed text exactly; for example,
                                            // id 7 matches only "7".
                                            if (mGroupIds[i].equals(data.getId() + "")) {
                                                tag = true;
                                                next = true;
                                                break;
                                            }
                                        }
                                        if (next)
                                            continue;
                                        break;
                                    }
                                }
                                if (tag) {
                                    mMenu.getItem(0).setVisible(false);
                                    mMenu.getItem(1).setVisible(true);
                                } else {
                                    mMenu.getItem(0).setVisible(true);
                                    mMenu.getItem(1).setVisible(false);
                                }
                            } else {
                                mMenu.getItem(0).setVisible(true);
                                mMenu.getItem(1).setVisible(false);
                            }
                        }

                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // The menu toggle is set before the entries change, so it shows the opposite action
            // right away.
            case R.id.btn_all:
                if (mMenu != null) {
                    mMenu.getItem(0).setVisible(false);
                    mMenu.getItem(1).setVisible(true);
                }
                selectedFileList(true);
                break;
            case R.id.btn_cancel:
                if (mMenu != null) {
                    mMenu.getItem(0).setVisible(true);
                    mMenu.getItem(1).setVisible(false);
                }
                selectedFileList(false);
                break;
            case R.id.btn_ok:
                fixSelectedFileList();
                break;
        }
        // Returns false for every item, including the ones it handled.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_reminded_person, menu);
        // The first two menu items are used by position, so the menu resource's order decides
        // which item is the select-all action and which is cancel.
        mMenu = menu;
        return true;
    }

    /**
     * Sets the selected flag of every entry on the current page to tag, except entries already
     * added, which keep their flag; then it refreshes that page's adapter. The page index means
     * different lists depending on mOrgShare.
     */
    private void selectedFileList(boolean tag) {
        // Here page 0 is members and page 1 is groups, so the indices are one lower than in the
        // other branch.
        if (mOrgShare == 1) {
            if (mPager.getCurrentItem() == 0) {
                mMemberListAdapter = mContactPagerAdapter.getMemberAdapter();
                if (mMemberListAdapter != null) {
                    mMemberListData = mMemberListAdapter.getList();
                    boolean next = false;
                    // next marks an already-added entry, and it is reset before skipping so the
                    // next entry is checked afresh.
                    for (MemberData data : mMemberListData) {
                        // 判断是否已经添加过
                        for (String member : mMemberEmails) {
                            if (member.equals(data.getMemberEmail())) {
                                next = true;
                                break;
                            }
                        }
                        // For example, if the emails include one member's address, that member
                        // keeps its flag while every other member gets tag.
                        if (next) {
                            next = false;
                            continue;
                        }
                        data.setSelected(tag);
                    }
                    mMemberListAdapter.updateSelect();
                }
            } else if (mPager.getCurrentItem() == 1) {
                mGroupListAdapter = mContactPagerAdapter.getGroupListAdapter();
                if (mGroupListAdapter != null) {
                    mGroupListData = mGroupListAdapter.getList();
                    boolean next = false;
                    for (GroupData data : mGroupListData) {
                        // 判断是否已经添加过
                        for (String group : mGroupIds) {
                            // Groups are matched by the string form of their id.
                            if (group.equals(data.getId() + "")) {
                                next = true;
                                break;
                            }
                        }
                        if (next) {
                            next = false;
                            continue;
                        }
                        data.setSelected(tag);
                    }
                    mGroupListAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // Without org share there are three pages: contacts, members and groups.
            if (mPager.getCurrentItem() == 0) {
                mContactListAdapter = mContactPagerAdapter.getContactAdapter();
                if (mContactListAdapter != null) {
                    mContactListData = mContactListAdapter.getList();
                    boolean next = false;
                    for (ContactData data : mContactListData) {
                        // 判断是否已经添加过
                        for (String member : mMemberEmails) {
                            if (member.equals(data.getEmail())) {
                                next = true;
                                break;
                            }
                        }
                        if (next) {
                            next = false;
                            continue;
                        }
                        data.setSelected(tag);
                    }
                    mContactListAdapter.updateSelect();
                }
            } else if (mPager.getCurrentItem() == 1) {
                mMemberListAdapter = mContactPagerAdapter.getMemberAdapter();
                if (mMemberListAdapter != null) {
                    mMemberListData = mMemberListAdapter.getList();
                    boolean next = false;
                    for (MemberData data : mMemberListData) {
                        // 判断是否已经添加过
                        for (String member : mMemberEmails) {
                            if (member.equals(data.getMemberEmail())) {
                                next = true;
                                break;
                            }
                        }
                        if (next) {
                            next = false;
                            continue;
                        }
                        data.setSelected(tag);
                    }
                    mMemberListAdapter.updateSelect();
                }
            } else if (mPager.getCurrentItem() == 2) {
                mGroupListAdapter = mContactPagerAdapter.getGroupListAdapter();
                if (mGroupListAdapter != null) {
                    mGroupListData = mGroupListAdapter.getList();
                    boolean next = false;
                    for (GroupData data : mGroupListData) {
                        // 判断是否已经添加过
                        for (String group : mGroupIds) {
                            if (group.equals(data.getId() + "")) {
                                next = true;
                                break;
                            }
                        }
                        if (next) {
                            next = false;
                            continue;
                        }
                        data.setSelected(tag);
                    }
                    mGroupListAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Reads the current lists from all three adapters, so selections on any page are included,
     * then builds the email and group strings. An adapter that returns null keeps the list cached
     * earlier, if there is one.
     */
    private void fixSelectedFileList() {
        mMemberListAdapter = mContactPagerAdapter.getMemberAdapter();
        if (mMemberListAdapter != null)
            mMemberListData = mMemberListAdapter.getList();
        mContactListAdapter = mContactPagerAdapter.getContactAdapter();
        if (mContactListAdapter != null)
            mContactListData = mContactListAdapter.getList();
        mGroupListAdapter = mContactPagerAdapter.getGroupListAdapter();
        if (mGroupListAdapter != null)
            mGroupListData = mGroupListAdapter.getList();
        // Both strings start empty and gain a leading comma for each entry. For example, two
        // selected people with rights 2 give ",A|2,B|2".
        String emails = "", groupIds = "";
        int i = 0;
        if (mContactListData != null) {
            for (ContactData data : mContactListData) {
                if (data.isSelected()) {
                    // A person selected both as a contact and as a member is added twice, once
                    // from each list.
                    emails = emails + "," + data.getEmail() + "|" + mRights;
                    i++;
                }
            }
        }
        if (mMemberListData != null) {
            for (MemberData data : mMemberListData) {
                if (data.isSelected()) {
                    emails = emails + "," + data.getMemberEmail() + "|" + mRights;
                    i++;
                }
            }
        }
        if (mGroupListData != null) {
            for (GroupData data : mGroupListData) {
                if (data.isSelected()) {
                    // Group ids are added to their own string, but they share the count i with the
                    // emails.
                    groupIds = groupIds + "," + data.getId() + "|" + mRights;
                    i++;
                }
            }
        }
        // If nothing is selected on any page, a toast is shown and the activity stays open.
        if (i == 0) {
            String tip = String.format(getResources().getString(R.string.tip_share_contact_select_error));
            Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
        } else {
            // Already-added entries are included only if they are selected; the strings are sent
            // as built, leading commas included.
            Intent intent = new Intent();
            intent.putExtra(EXTRA_NAME_EMAILS, emails);
            intent.putExtra(EXTRA_NAME_GROUP_ID, groupIds);
            DebugFlag.logInfo(LOG_TAG, "emails:" + emails);
            setResult(RESULT_OK, intent);
            finish();
        }

    }
}
