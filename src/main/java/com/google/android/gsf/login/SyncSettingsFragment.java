package com.google.android.gsf.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gsf.loginservice.GLSSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * Lists the account's user-visible, syncable adapters, one checkable row per authority.
 * SyncIntroActivity reads the rows back by position to set auto-sync.
 */
public class SyncSettingsFragment extends ListFragment {
    private static final String TAG = "GLSActivity";

    private final Handler mHandler = new Handler();
    /**
     * Keyed by authority, so repeated refreshes add each adapter only once. Entries are never
     * removed, so a toggled item keeps its choice across refreshes.
     */
    private final HashMap<String, SyncSettingsItem> mItems =
            new HashMap<String, SyncSettingsItem>();
    private Activity mActivity;
    private GLSSession mSession;
    private Object mStatusChangeListenerHandle;
    private Account mAccount;
    private ListView mListView;

    private final SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {
        @Override
        public void onStatusChanged(int which) {
            // Status callbacks can arrive off the main thread. The refresh is posted to the main
            // handler and skipped once the fragment has no activity.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        onSyncStateUpdated();
                    }
                }
            });
        }
    };

    /**
     * Call this method to update list of sync setting items in the list view. The sync states for
     * each item is also updated to reflect the new state.
     */
    private void onSyncStateUpdated() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Calling onSyncStateUpdated");
        }
        updateListViewData(mAccount);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is added in onResume and removed here, so list refreshes happen only while
        // the fragment is resumed.
        ContentResolver.removeStatusChangeListener(mStatusChangeListenerHandle);
    }

    @Override
    public void onResume() {
        super.onResume();
        mStatusChangeListenerHandle =
                ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS,
                        mSyncStatusObserver);
        updateListViewData(mAccount);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();

        Intent intent = mActivity.getIntent();
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        mAccount = new Account(accountName, "com.google");

        mListView = getListView();
        // The click listener copies each toggle into the item. setListViewData re-applies item
        // flags, so a rebuilt adapter keeps the user's choices.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SyncSettingsItem item = (SyncSettingsItem) mListView.
                        getItemAtPosition(position);
                if (item != null) {
                    item.setChecked(!item.isChecked());
                }
            }
        });
        // The session id comes from the intent extras. Saved state is used only when there is no
        // intent.
        Bundle options = intent != null ? intent.getExtras() : savedInstanceState;
        if (options != null) {
            String session = options.getString("session");
            mSession = GLSSession.getSessionOrNull(session);
        }
    }

    private void updateListViewData(Account account) {
        // given the account, iterate over the list of sync adapters available on the
        // device, find out if they are "user visible" and available on the given account.
        // If they are, set the state of the items on a list view
        if (account == null) {
            Log.e(TAG, "Account cannot be null");
        } else {
            // check to see if the options bundle has a list of authorities to display. If yes,
            // them create the list of view items to display on the screen. If the list is not
            // set, then default to the code where it iterates over all of the available sync
            // adapters
            ArrayList<String> auth = new ArrayList<String>();
            // The optional "syncAuthorities" option only decides which rows start checked; other
            // adapters are still listed. With "a,b", only a and b start checked. Entries are not
            // trimmed, so "a, b" never matches "b". An empty string matches no row, so every row
            // starts unchecked.
            if (mSession != null && mSession.mAccountManagerOptions != null) {
                String authorities = mSession.mAccountManagerOptions.getString("syncAuthorities");
                if (authorities != null) {
                    // expect a comma separated list of authorities
                    String[] authArray = authorities.split(",");
                    for (String sync : authArray) {
                        auth.add(sync);
                    }
                }
            }
            SyncAdapterType[] syncAdapters = ContentResolver.getSyncAdapterTypes();

            Log.d(TAG, "Total sync adapters: " + syncAdapters.length);

            // iterate over the list of sync adapters and find ones that are "user visible"
            // and are connected to the GLS account.
            for (SyncAdapterType sa : syncAdapters) {
                if (sa.accountType.equalsIgnoreCase(account.type)) {
                    int syncState = ContentResolver.getIsSyncable(account, sa.authority);
                    // Only adapters marked user-visible with getIsSyncable above 0 are shown. The
                    // account type must match ignoring case.
                    if (sa.isUserVisible() && syncState > 0
                            && !mItems.containsKey(sa.authority)) {
                        boolean setting = (auth.size() == 0 || auth.contains(sa.authority));
                        SyncSettingsItem si =
                                new SyncSettingsItem(sa, getLabelFromAuthority(sa.authority),
                                        setting);
                        mItems.put(sa.authority, si);
                    }
                }
            }
            setListViewData();
        }
    }

    private void setListViewData() {
        Collection<SyncSettingsItem> values = mItems.values();
        SyncSettingsItem[] data = values.toArray(new SyncSettingsItem[values.size()]);
        // Sorting by label keeps row positions in a fixed order. The checks set below and the
        // positions read in SyncIntroActivity index this order.
        Arrays.sort(data);

        Log.d(TAG, "Count of Sync adapters being displayed: " + data.length);

        // choice list view is also accompanied by the radio button
        ArrayAdapter<SyncSettingsItem> adapter = new ArrayAdapter<SyncSettingsItem>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, data);
        setListAdapter(adapter);

        for (int i = 0; i < data.length; i++) {
            // Checks are set after the adapter is attached, because setItemChecked works on
            // positions of the current adapter.
            mListView.setItemChecked(i, data[i].isChecked());
        }
    }

    private String getLabelFromAuthority(String authority) {
        PackageManager packageManager = mActivity.getPackageManager();
        ProviderInfo providerInfo = packageManager.resolveContentProvider(authority, 0);
        CharSequence providerLabel = null;
        if (providerInfo != null) {
            providerLabel = providerInfo.loadLabel(packageManager);
        }
        // The raw authority is shown when the provider cannot be resolved or has no label.
        if (TextUtils.isEmpty(providerLabel)) {
            Log.e(TAG, "Provider needs a label for " + "authority '" + authority + "'");
            providerLabel = authority;
        }
        return getString(R.string.sync_item_title, providerLabel);
    }

    /**
     * Row model. ArrayAdapter shows toString(). The case-sensitive label.compareTo puts uppercase
     * labels before lowercase ones.
     */
    public static class SyncSettingsItem implements Comparable<SyncSettingsItem> {

        public final SyncAdapterType adapterType;
        public final String label;
        public boolean checked;

        public SyncSettingsItem(SyncAdapterType adapterType, String label, boolean checked) {
            this.adapterType = adapterType;
            this.label = label;
            this.checked = checked;
        }

        public SyncAdapterType getSyncAdapterType() {
            return adapterType;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        // toString() is used by the array adapter to display the names
        @Override
        public String toString() {
            return label;
        }

        @Override
        public int compareTo(SyncSettingsItem another) {
            return label.compareTo(another.label);
        }
    }

}
