package com.lantevik.plugin.memsearch.container;

import com.lantevik.plugin.memsearch.internal.EnumInputMode;

import java.util.List;

public interface OnKeypadChangeObserver {
	void onSearching();

	void onSearchResult(int count, EnumInputMode datatype);

	/**
	 * input value changed
	 */
	void onInputValueChanged(ValueContainer oldValue, ValueContainer newValue, EnumInputMode datatype);

	void onInputValueChanged(List<ValueContainer> oldValueList, List<ValueContainer> newValueList, EnumInputMode datatype);
	
	void onInputValueChanged(Character key);
	
	/**
	 * A typed number kept as its integer part and the digits after the decimal point, as two
	 * separate ints, with the count of those digits so that 1.05 keeps its zero.
	 */
	static class ValueContainer {
		Integer value = null, valueF = null;
		int digitsF = 0;

		public static boolean isEmpty(ValueContainer container) {
			return null == container || (null == container.value && null == container.valueF);
		}
		
		/**
		 * Unboxes value, so value must be set.
		 */
		public int getValue(){
			return value;
		}
		
		/**
		 * 返回float类型值
		 */
		public float getValueF(){
			if( value==null )
				return 0;

			// The float is built as text: value 12 and valueF 5 give "12.5", which parses to 12.5.
			return valueF!=null
					? Float.parseFloat( Integer.toString(value)+"."+fraction())
					: value;
		}
		
		public boolean isFloat(){
			// A fraction of 0 is not treated as a float.
			return value!=null && valueF!=null && valueF>0; 
		}

		@Override
		public String toString() {
			String str = "";
			if (value != null) {
				str = Integer.toString(value);
			}
			return valueF != null ? (str + "." + fraction()) : str;
		}

		/**
		 * valueF with the leading zeros that were typed: valueF 5 with two digits gives "05".
		 */
		private String fraction() {
			String fraction = Integer.toString(valueF);
			while (fraction.length() < digitsF) {
				fraction = "0" + fraction;
			}
			return fraction;
		}
	}

}
