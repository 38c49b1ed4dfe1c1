/*
 * Supplies the character encodings for a selector: an automatic entry first, then each name from a
 * fixed list that the runtime supports. Each CharsetItem pairs a display label with a Charset, and
 * a null Charset marks the automatic choice. Both the closed view and the drop-down rows show only
 * that label.
 */
package com.zaldenex.filemanager.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vkkarthiapp.filemanager.R;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CharsetAdapter extends ArrayAdapter<CharsetAdapter.CharsetItem> {

    /**
     * One selector entry: label is the text shown, and charset is null only for the automatic
     * entry.
     */
    public static class CharsetItem {
        String label;
        Charset charset;

        public static CharsetItem fromCharsetName(String charsetName) {
            return new CharsetItem(charsetName);
        }

        public static CharsetItem ofAutomatic(Context context) {
            return new CharsetItem(context);
        }

        /**
         * Charset.forName throws UnsupportedCharsetException for a name the runtime lacks, and
         * buildCharsetList relies on that to drop the entry. The label keeps the list's spelling,
         * which can differ from the canonical name that getCharsetName returns.
         */
        CharsetItem(String charsetName) {
            label = charsetName;
            charset = Charset.forName(charsetName);
        }

        CharsetItem(Context context) {
            label = context.getString(R.string.automatic);
            charset = null;
        }

        /**
         * A null result marks the automatic entry rather than a missing encoding.
         */
        public String getCharsetName() {
            if (charset == null) {
                return null;
            }
            return charset.name();
        }

        @Override
        public final boolean equals(Object other) {
            // instanceof is false for null, so comparing with null returns false before any cast.
            if (!(other instanceof CharsetItem)) {
                return false;
            }
            if (this == other) {
                return true;
            }

            // Items with a charset compare by Charset equality, so aliases of one encoding are
            // equal. The automatic entry has no charset and compares by its localized label
            // instead.
            if (charset != null) {
                return charset.equals(((CharsetItem) other).charset);
            }
            return label.equals(((CharsetItem) other).label);
        }

    }

    public CharsetAdapter(Context context) {
        // Resource id 0 is passed because both view methods inflate their own layouts.
        super(context, 0, buildCharsetList(context));
    }

    /**
     * アダプターに設定するリストを作成します。
     * 一番最初に自動判別(Automatic)が追加されます。
     * それ以外のリストは使用可能なEncodingの物です。
     */
    public static List<CharsetItem> buildCharsetList(Context context) {
        List<CharsetItem> list = new ArrayList<CharsetItem>();
        // Unsupported names are skipped, so a device lacking, say, ISO-8859-11 simply gets one
        // entry fewer.
        for (String name : charsetNames) {
            try {
                // OKなら追加
                list.add(CharsetItem.fromCharsetName(name));
            } catch (UnsupportedCharsetException e) {
                // なに何もしない
            }
        }
        // The automatic entry is inserted at index 0 after the loop, so it is always first.
        list.add(0, CharsetItem.ofAutomatic(context));
        return list;
    }

    private static List<String> charsetNames = Arrays.asList(
            "UTF-8",
            "UTF-16",
            "UTF-16BE",
            "UTF-16LE",
            "GBK",
            "EUC-KR",
            "EUC-JP",
            "Shift_JIS",
            "BIG5",
            "ISO-8859-1",
            "ISO-8859-2",
            "ISO-8859-3",
            "ISO-8859-4",
            "ISO-8859-5",
            "ISO-8859-6",
            "ISO-8859-7",
            "ISO-8859-8",
            "ISO-8859-9",
            "ISO-8859-10",
            "ISO-8859-11",
            "ISO-8859-13",
            "ISO-8859-14",
            "ISO-8859-15",
            "WINDOWS-1250",
            "WINDOWS-1251",
            "WINDOWS-1252",
            "WINDOWS-1253",
            "WINDOWS-1254",
            "WINDOWS-1255",
            "WINDOWS-1256",
            "WINDOWS-1257",
            "WINDOWS-1258");

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        if (convertView == null) {
            view = (TextView) LayoutInflater.from(getContext()).inflate(
                    R.layout.view_charset_encoding, parent, false);
        } else {
            view = (TextView) convertView;
        }
        CharsetItem item = getItem(position);
        view.setText(item.label);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view;
        // Drop-down rows use the platform's one-line item layout instead of the app layout used by
        // getView.
        if (convertView == null) {
            view = (TextView) LayoutInflater.from(getContext()).inflate(
                    android.R.layout.simple_dropdown_item_1line, parent, false);
        } else {
            view = (TextView) convertView;
        }
        CharsetItem item = getItem(position);
        view.setText(item.label);
        return view;
    }

}
