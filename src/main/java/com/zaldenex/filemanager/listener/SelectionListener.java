/*
 * Callback for selecting and deselecting ApkItem entries, singly or as a list, for clearing the
 * selection, and for preparing the action-mode menu.
 */
package com.zaldenex.filemanager.listener;

import android.view.ActionMode;
import android.view.Menu;

import com.zaldenex.filemanager.apps.ApkItem;

import java.util.List;

public interface SelectionListener {

    void onItemSelected(ApkItem item);

    void onItemDeselected(ApkItem item);

    void onItemsDeselected(List<ApkItem> item);

    void onSelectionCleared();

    void onPrepareActionMenu(ActionMode actionMode, Menu menu);

}
