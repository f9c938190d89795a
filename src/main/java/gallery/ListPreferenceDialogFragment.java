/*
 * Shows a ListPreference as a single-choice dialog of CheckedTextView rows. It checks the stored
 * storage location and disables the external SD row when no card is mounted. j2 copies the labels
 * and values from the preference before the dialog is built. w2 then installs ChoiceAdapter and a
 * click handler that writes the chosen value back. The adapter matches rows to
 * StorageUtils.StorageLocation by ordinal, so the preference's entries must follow that enum's
 * order.
 */
package gallery;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import androidx.appcompat.app.a_2;
import androidx.preference.ListPreference;
import androidx.preference.c_2;

import app.billing.AppPrefs;
import app.billing.StorageUtils;

public class ListPreferenceDialogFragment extends c_2 {

    public ChoiceAdapter adapter;
    public CharSequence[] entries;
    public CharSequence[] entryValues;
    public LayoutInflater inflater;

    public static ListPreferenceDialogFragment newInstance(String key) {
        ListPreferenceDialogFragment fragment = new ListPreferenceDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.L1(args);

        return fragment;
    }

    @Override
    public void C0(Bundle savedInstanceState){
        super.C0(savedInstanceState);
        // The inflater is created once here and reused for every ChoiceAdapter row.
        inflater = LayoutInflater.from(x());
    }

    public final CharSequence[] getEntries(){
        return this.entries;
    }

    @Override
    public Dialog j2(final Bundle savedInstanceState) {
        final ListPreference preference = (ListPreference)r2();
        if (preference == null) {
            return super.j2(savedInstanceState);
        } else {
            // entries and entryValues are parallel arrays: the row at a position shows
            // entries[position] and saves entryValues[position].
            this.entries = preference.U0();
            this.entryValues = preference.W0();
            return super.j2(savedInstanceState);
        }
    }

    @Override
    public void w2(a_2.a_3 builder) {
        builder.j(null, null);
        Context context = x();
        // Without a context, no adapter or click handler is installed.
        if (context == null) return;

        final ListPreferenceDialogFragment me = this;

        builder.c(adapter = new ChoiceAdapter(context), (dialog, position) -> {
            String value = me.entryValues[position].toString();
            ListPreference preference = (ListPreference)r2();

            // A value is saved only if its row is enabled and preference.i accepts it. The dialog
            // is dismissed on every click, so tapping the disabled SD row just closes it.
            if (me.adapter.isEnabled(position) && preference.i(value)) {
                preference.b1(value);
            }

            dialog.dismiss();
        });
    }

    public class ChoiceAdapter extends BaseAdapter {

        public Context context;

        public int currentIndex;
        public int externalIndex = 0;

        public ChoiceAdapter(Context context){
            this.context = context;

            // currentIndex is the stored location's ordinal, used directly as the checked row
            // index.
            currentIndex = AppPrefs.getStorageLocationPref(context).ordinal();
            externalIndex = StorageUtils.StorageLocation.EXTERNAL_SD.ordinal();

        }

        @Override
        public int getCount() {
            return getEntries().length;
        }

        @Override
        public Object getItem(int i){
            return i;
        }

        @Override
        public long getItemId(int i){
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            ViewHolder holder;
            if(convertView == null){
                holder = new ViewHolder();
                convertView = inflater.inflate(2131493016, parent, false);
                holder.label = (CheckedTextView)convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder)convertView.getTag();
            }

            holder.label.setText(getEntries()[position]);
            holder.label.setChecked(position == currentIndex);
            // Both branches set the enabled state, because a recycled row keeps whatever state it
            // had before.
            if(position == externalIndex && !StorageUtils.isSdCardMounted(context, null)){
                holder.label.setEnabled(false);
            }
            else{
                holder.label.setEnabled(true);
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position){
            // Mirrors the check in getView, so the click handler in w2 sees the same enabled state
            // as the drawn row.
            if(position == externalIndex && !StorageUtils.isSdCardMounted(context, null)){
                return false;
            }
            else return super.isEnabled(position);
        }

        public class ViewHolder{
            public CheckedTextView label;
        }

    }

}
