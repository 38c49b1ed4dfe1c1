/*
 * Shows a settings screen for the current listing inside a bottom sheet. The two newInstance
 * factories record which screen to show, the location and key of the ClipboardFragment that opened
 * it, and make that fragment the target. onSetup reads the screen type back, and onCreated copies
 * the arguments into a SelectionSettingsFragment or a LocationSettingsFragment added as a child.
 * onStart expands the sheet, and the child screen can call notifyListener to make the target
 * fragment refresh.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.fragment.ClipboardFragment;
import com.zaldenex.filemanager.fragment.LocationSettingsFragment;
import com.zaldenex.filemanager.fragment.SelectionSettingsFragment;
import com.vkkarthiapp.filemanager.R;

public class LocationDialog extends BaseDialogFragment {

    /**
     * Argument key holding one of the two TYPE constants below.
     */
    private static final String DIALOG_TYPE = "DIALOG_TYPE";
    private static final int TYPE_SELECTION_SETTINGS = 1;
    private static final int TYPE_LOCATION_SETTINGS = 2;

    /**
     * Read from the arguments in onSetup; it chooses the child screen and what notifyListener
     * does.
     */
    int dialogType;

    BottomSheetBehavior bottomSheet;

    /**
     * Selection-settings variant, which passes only the location and its key.
     */
    public static LocationDialog newInstance(ClipboardFragment frag) {
        LocationDialog dialog = new LocationDialog();
        Bundle args = new Bundle();
        args.putInt(DIALOG_TYPE, TYPE_SELECTION_SETTINGS);
        args.putSerializable("location", frag.getLocation());
        args.putInt("locationKey", frag.getLocationKey());
        dialog.setTargetFragment(frag, 0);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Location-settings variant, which also passes whether to show the network analysis.
     */
    public static LocationDialog newInstance(ClipboardFragment frag, boolean showNetworkAnalysis) {
        LocationDialog dialog = new LocationDialog();
        Bundle args = new Bundle();
        args.putInt(DIALOG_TYPE, TYPE_LOCATION_SETTINGS);
        args.putSerializable("location", frag.getLocation());
        args.putInt("locationKey", frag.getLocationKey());
        args.putBoolean("show_analysis", showNetworkAnalysis);
        dialog.setTargetFragment(frag, 0);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onSetup() {
        super.onSetup();
        dialogType = getArguments().getInt(DIALOG_TYPE);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_popup_settings, container, false);
        return v;
    }

    @Override
    public Dialog createDialog() {
        return new android.support.design.widget.BottomSheetDialog(getActivity(), getTheme());
    }

    @Override
    public void onCreated() {

        android.support.v4.app.Fragment f = null;

        // Each branch rebuilds a fresh Bundle holding only the keys its child screen reads.
        if (dialogType == TYPE_SELECTION_SETTINGS) {
            f = new SelectionSettingsFragment();
            Bundle args = new Bundle();
            args.putSerializable("location", (StorageLocation)getArguments().getSerializable("location"));
            args.putInt("locationKey", getArguments().getInt("locationKey"));
            f.setArguments(args);
        } else if (dialogType == TYPE_LOCATION_SETTINGS) {
            f = new LocationSettingsFragment();
            Bundle args = new Bundle();
            args.putSerializable("location", (StorageLocation)getArguments().getSerializable("location"));
            args.putInt("locationKey", getArguments().getInt("locationKey"));
            args.putBoolean("show_analysis", getArguments().getBoolean("show_analysis"));
            f.setArguments(args);
        }
        // The child is placed in the container with id R.id.content and is managed by this
        // dialog's child fragment manager.
        getChildFragmentManager().beginTransaction().add(R.id.content, f)
                .commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // In a BottomSheetDialog the parent of the inflated view carries the bottom sheet
        // behavior; BottomSheetBehavior.from throws if that view has none.
        View v = (View) getView().getParent();
        bottomSheet = BottomSheetBehavior.from(v);

        // The sheet opens fully expanded rather than at its peek height.
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Does nothing unless the target is a ClipboardFragment. Selection settings only refresh the
     * action mode. Location settings reload the listing and then call dismissAllowingStateLoss().
     */
    public void notifyListener() {
        android.support.v4.app.Fragment f =  getTargetFragment();
        if (f == null) {
            return;
        }
        if (!(f instanceof ClipboardFragment)) {
            return;
        }
        if (dialogType == TYPE_SELECTION_SETTINGS) {
            ((ClipboardFragment)f).invalidateActionMode();
        } else if (dialogType == TYPE_LOCATION_SETTINGS) {
            ((ClipboardFragment)f).reload();
            dismissAllowingStateLoss();
        }

    }
}
