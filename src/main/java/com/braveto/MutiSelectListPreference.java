package com.braveto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference whose dialog checks several entries. The value is the checked entry values
 * joined with ":", the separator SyncManager splits the sync folders on.
 */
public class MutiSelectListPreference extends ListPreference {

    private static final String SEPARATOR = ":";

    private boolean[] mChecked;

    public MutiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null for a null or empty value; a value without ":" gives one element.
     */
    public static String[] parseStoredValue(CharSequence value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        return value.toString().split(SEPARATOR);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] values = getEntryValues();
        mChecked = new boolean[values == null ? 0 : values.length];
        String[] stored = parseStoredValue(getValue());
        if (stored != null) {
            for (int i = 0; i < mChecked.length; i++) {
                for (String s : stored) {
                    if (s.equals(values[i].toString())) {
                        mChecked[i] = true;
                    }
                }
            }
        }
        builder.setMultiChoiceItems(getEntries(), mChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mChecked[which] = isChecked;
            }
        });
        builder.setPositiveButton(android.R.string.ok, this);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult || mChecked == null) {
            return;
        }
        CharSequence[] values = getEntryValues();
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < mChecked.length; i++) {
            if (mChecked[i]) {
                if (joined.length() > 0) {
                    joined.append(SEPARATOR);
                }
                joined.append(values[i]);
            }
        }
        String value = joined.toString();
        if (callChangeListener(value)) {
            setValue(value);
        }
    }
}
