/*
 * Preference that exposes the RadioGroup with id view_type from its bound layout. After each bind
 * it notifies an optional listener, once the group can be reached.
 */
package com.zaldenex.filemanager;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.vkkarthiapp.filemanager.R;

/**
 * 라디오 버튼 Preference
 */
public class RadioGroupPreference extends Preference {
    private RadioGroup radioGroup;
    private OnChangedListener listener;

    public RadioGroupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looked up again on every bind, so getRadioGroup returns null before the first bind and
        // the latest bound view afterwards.
        radioGroup = (RadioGroup) holder.findViewById(R.id.view_type);
        if (listener != null)
            listener.onChanged();
    }

    public RadioGroup getRadioGroup() {
        return radioGroup;
    }

    public void setListener(OnChangedListener listener) {
        this.listener = listener;
    }

    public interface OnChangedListener {
        void onChanged();
    }
}
