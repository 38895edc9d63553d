/*
 * Shows the saved memory addresses in a list and runs a background thread that keeps rewriting the
 * locked ones. Rows live in a SparseArray keyed by address, and every read or change of it holds
 * the array's own monitor. Saving, locking and removing an entry set lockDataChanged, which tells
 * the thread to rebuild its private copy of locked entries. Between rebuilds, the thread writes
 * each copied entry's newValue back every 500 ms. Row buttons call back into the lock, remove,
 * detail and edit handlers.
 */
package com.lantevik.plugin.memsearch.container;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantevik.plugin.memsearch.NativeUtil;
import com.lantevik.plugin.memsearch.R;
import com.lantevik.plugin.memsearch.internal.AddressDetail;
import com.lantevik.plugin.memsearch.internal.ResultListViewHolder;
import com.lantevik.plugin.memsearch.internal.ViewChangeObserver;

import java.util.ArrayList;
import java.util.List;

public class SavedResultContainer extends BaseContainer implements OnClickListener {

    SavedResultAdapter adapter = new SavedResultAdapter();
    /**
     * Keyed by address, so there is at most one row per address; SparseArray keeps its keys
     * ascending, so address 0x10 is listed before 0x20.
     */
    SparseArray<AddressDetail> addressList = new SparseArray<AddressDetail>();
    /**
     * Set by any change that can alter which entries the writer thread must rewrite.
     */
    boolean lockDataChanged = false;
    private ListView listView;

    public SavedResultContainer(final View contentView, final ViewChangeObserver observer) {
        super(contentView, observer);

        contentView.findViewById(R.id.btn_close).setOnClickListener(this);

        listView = (ListView) contentView.findViewById(R.id.listview_result);
        listView.setAdapter(adapter);
        listView.setEmptyView(contentView.findViewById(android.R.id.empty));

        // Loops with no exit condition and writes from its own lockList, so a change reaches the
        // writes only once the flag is seen.
        new Thread() {
            @Override
            public void run() {
                // 获取锁定的标记
                List<AddressDetail> lockList = new ArrayList<AddressDetail>();
                while (true) {
                    if (lockDataChanged) {
                        // Cleared before the copy is taken, so a change that lands during the copy
                        // sets the flag again and forces another rebuild.
                        lockDataChanged = false;
                        lockList.clear();
                        // The copy is taken under the same lock that every other use of the array
                        // holds, so a removal lands wholly before or after it. The writes below
                        // then run outside the lock.
                        synchronized (addressList) {
                            for (int i = 0; i < addressList.size(); i++) {
                                AddressDetail detail = addressList.valueAt(i);
                                if (detail != null && detail.lock) {
                                    lockList.add(detail);
                                }
                            }
                        }
                    }

                    // Runs on every pass, flag or not, so a locked address is set back every 500
                    // ms even if something else changes it; with nothing locked, the pass only
                    // sleeps.
                    for (AddressDetail addr : lockList) {
                        NativeUtil.setValue(addr.address, addr.newValue, addr.datatype);
                    }
                    SystemClock.sleep(500);
                }
            }
        }.start();
    }

    /**
     * Receives the toggled state from a row's lock button, and an address not in the list is
     * ignored. Unlocking keeps the old newValue; the flag makes the writer drop the entry on its
     * next rebuild.
     */
    public void onAddressLocked(int address, boolean lock) {
        synchronized (addressList) {
            AddressDetail addr = addressList.get(address);
            if (addr != null) {
                addr.lock = lock;
                // A lock keeps the value that the address holds now; a row saved from the results
                // has no newValue of its own.
                int[] value = lock ? NativeUtil.nativeGetValue(address) : null;
                if (value != null) {
                    addr.newValue = value[0];
                }
                lockDataChanged = true;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only a locked entry flags the writer, since its copy never held unlocked ones; an unknown
     * address leaves the array unchanged but still refreshes the list.
     */
    public void onAddressRemoved(int address) {
        synchronized (addressList) {
            AddressDetail addr = addressList.get(address);
            if (addr != null && addr.lock) {
                // 需要更新
                lockDataChanged = true;
            }

            addressList.remove(address);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posted rather than run directly, then guarded by the monitor. Saving an address that is
     * already listed keeps the existing entry and shows no toast, but the list is refreshed either
     * way.
     */
    @Override
    public void onAddressSaved(final AddressDetail detail) {
        post(new Runnable() {

            @Override
            public void run() {
                synchronized (addressList) {
                    if (addressList.get(detail.address) == null) {
                        addressList.put(detail.address, detail);

                        Toast.makeText(getContext(), R.string.tip_addr_saved, Toast.LENGTH_SHORT)
                                .show();
                        if (detail.lock) {
                            lockDataChanged = true;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                this.onCancel();
                break;
        }
    }

    /**
     * Adapter positions are SparseArray indexes, and the item id is the address itself.
     */
    public class SavedResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            synchronized (addressList) {
                return addressList.size();
            }
        }

        @Override
        public AddressDetail getItem(int position) {
            synchronized (addressList) {
                return addressList.valueAt(position);
            }
        }

        @Override
        public long getItemId(int position) {
            synchronized (addressList) {
                return addressList.keyAt(position);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.search_memresult_exact_item, null);
                ResultListViewHolder holder = new ResultListViewHolder();
                holder.address = (TextView) convertView.findViewById(R.id.tv_addr);
                holder.value = (TextView) convertView.findViewById(R.id.tv_value);
                holder.remove = (ImageView) convertView.findViewById(R.id.btn_delete);
                holder.edit = (ImageView) convertView.findViewById(R.id.btn_edit);
                holder.lock = (ImageView) convertView.findViewById(R.id.btn_lock);
                convertView.setTag(holder);
            }

            final ResultListViewHolder holder = (ResultListViewHolder) convertView.getTag();
            final AddressDetail item = getItem(position);
            // 显示地址
            if (TextUtils.isEmpty(item.usrlabel)) {
                // With no user label, the row shows the address in upper-case hex; for example,
                // address 4096 shows as 0x1000.
                holder.address.setText(String.format("0x%X", item.address));
            } else {
                holder.address.setText(item.usrlabel);
            }

            // 是否锁定
            if (item.lock) {
                holder.lock.setImageResource(R.drawable.search_lock_normal);
            } else {
                holder.lock.setImageResource(R.drawable.search_lock_disabled);
            }

            // 显示字值段
            int[] ret = NativeUtil.nativeGetValue(item.address);
            // The value is read live on every bind; a null read shows ?? and only the first int is
            // displayed.
            if (ret == null) {
                holder.value.setText("??");
            } else {
                holder.value.setText(Integer.toString(ret[0]));
            }

            // 跳转到内存详情界面
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onShowMemoryDetail(item);
                }
            });

            // 锁定按钮点击
            holder.lock.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passes the opposite of the current flag, so each tap toggles the lock.
                    onAddressLocked(item.address, !item.lock);
                }
            });

            // 删除列表
            holder.remove.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onAddressRemoved(item.address);
                }
            });

            // 编辑用户标签加值
            holder.edit.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onAddressEdit(item);
                }
            });
            return convertView;
        }
    }
}
