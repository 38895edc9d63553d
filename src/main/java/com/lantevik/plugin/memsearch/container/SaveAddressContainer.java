/*
 * Edits the label and current value of one address. onAddressEdit fills the fields from an
 * AddressDetail and from the live word read through NativeUtil. Save stores the label, parses the
 * value, writes it with the detail's datatype and passes the detail to onAddressSaved. Both
 * buttons end in onCancel, except when parsing or writing fails; then the field is cleared, a hint
 * is shown and the form stays open.
 */
package com.lantevik.plugin.memsearch.container;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lantevik.plugin.memsearch.NativeUtil;
import com.lantevik.plugin.memsearch.PluginEntry;
import com.lantevik.plugin.memsearch.R;
import com.lantevik.plugin.memsearch.internal.AddressDetail;
import com.lantevik.plugin.memsearch.internal.ViewChangeObserver;

public class SaveAddressContainer extends BaseContainer implements View.OnClickListener{

	private TextView addressView;
	private EditText labelEdit, valueEdit;
	private AddressDetail address;
	public SaveAddressContainer(View v, ViewChangeObserver observer) {
		super(v, observer);
		
		addressView = (TextView) v.findViewById(R.id.SaveAddress);
		labelEdit = (EditText) v.findViewById(R.id.UserLabel);
		valueEdit = (EditText) v.findViewById(R.id.MemoryValue);
		v.findViewById(R.id.btnCancel).setOnClickListener(this);
		v.findViewById(R.id.btnSave).setOnClickListener(this);
	}
	
	@Override
	public void onAddressEdit(AddressDetail data) {
		address = data;
		addressView.setText(String.format("0x%X", address.address));
		labelEdit.setText(address.usrlabel);
		
		//========== 获取内存当前值 =====================
		int[] values = NativeUtil.nativeGetValue(address.address);
		if(values==null ){
			valueEdit.setEnabled(false);
			valueEdit.setHint(R.string.forbiddenError);
		}else{
			address.newValue = values[0];
			valueEdit.setEnabled(true);
			valueEdit.setText(""+values[0]);
		}
	}

	@Override
	public void onClick(View v) {
		if(R.id.btnSave == v.getId()){
			// The label is stored before the try, so it is kept even when parsing fails.
			address.usrlabel = labelEdit.getText().toString();
			
			try {
				address.newValue = Integer.parseInt(valueEdit.getText().toString());
				NativeUtil.setValue(address.address, address.newValue, address.datatype);
			} catch (Exception e) {
				valueEdit.setText(null);
				valueEdit.setHint(R.string.number_format_excetion);
				return;
			}
			onAddressSaved(address);
		}
		onCancel();
	}
	
	/**
	 * Keypad focus is switched on and off together with this container's visibility.
	 */
	public void setVisible(boolean visible){
		PluginEntry.getInstance().enableKeypadFocus(visible);
		super.setVisible(visible);
	}
}
