/*
 * Draws a horizontally scrolling row of tappable crumbs and reports taps through a listener. Every
 * setter stores its value and calls update, which clears the row and rebuilds it from all the
 * stored fields. The row holds the parent location crumb, then the root crumb, then either the
 * last folder or each folder of the path, with a small arrow between crumbs. Root and folder
 * crumbs report a full path and the parent crumb reports a location id. After each rebuild the row
 * scrolls to its end.
 */
package com.zaldenex.filemanager.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.local.PathUtils;
import com.vkkarthiapp.filemanager.R;

/**
 * Breadcrumb bar above a file list: the parent location (when the location was opened from
 * another one), the location with its root title, and one entry per folder of the path below the
 * root. In two-depth mode only the last folder follows the root. Main storage and the SD card also
 * get an analyze button.
 */
public class PathBar extends LinearLayout {

    public interface PathBarListener {
        /**
         * A folder of the path, or the root, was tapped.
         */
        void onPathClick(String path);

        /**
         * The parent location was tapped (or, in an archive, the archive at its root); the value
         * is that location's id.
         */
        void onLocationClick(String path);

        /**
         * Same id as onLocationClick, fired on a long press of the parent crumb.
         */
        void onLocationLongClick(String path);

        /**
         * Fired by the analyze button, which update shows only for primary storage.
         */
        void onAnalyzeClick();
    }

    private static final int TEXT_COLOR = 0xFF757575;
    private static final int CURRENT_TEXT_COLOR = 0xFF212121;

    private final HorizontalScrollView scrollView;
    private final LinearLayout crumbs;
    private final ImageView analyzeButton;
    /**
     * Resource id of the theme's selectableItemBackground, resolved once and shared by every crumb
     * and by the analyze button for press feedback.
     */
    private final int itemBackground;

    private PathBarListener listener;
    private StorageLocation parentLocation;
    private StorageLocation location;
    private String rootTitle;
    private String path;
    private boolean twoDepth;
    private boolean archiveFile;

    public PathBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(AppUtils.dpToPx(context, 40));
        setBackgroundColor(0xFFF5F5F5);

        TypedValue value = new TypedValue();
        // With resolveRefs true, the attribute resolves to the final drawable resource id rather
        // than to a reference.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        itemBackground = value.resourceId;

        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        crumbs = new LinearLayout(context);
        crumbs.setOrientation(HORIZONTAL);
        crumbs.setGravity(Gravity.CENTER_VERTICAL);
        // WRAP_CONTENT width lets the crumbs grow wider than the bar and scroll.
        scrollView.addView(crumbs, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero width with weight 1: the crumbs take whatever width the fixed 40 dp analyze button
        // leaves.
        addView(scrollView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        analyzeButton = new ImageView(context);
        analyzeButton.setImageResource(R.drawable.icon_analysis_s);
        analyzeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = AppUtils.dpToPx(context, 8);
        analyzeButton.setPadding(padding, padding, padding, padding);
        analyzeButton.setBackgroundResource(itemBackground);
        analyzeButton.setVisibility(GONE);
        analyzeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAnalyzeClick();
                }
            }
        });
        int size = AppUtils.dpToPx(context, 40);
        addView(analyzeButton, new LayoutParams(size, size));
    }

    public void setPathBarListener(PathBarListener listener) {
        this.listener = listener;
    }

    public void setParentLocation(StorageLocation parentLocation) {
        this.parentLocation = parentLocation;
        // Each setter rebuilds the whole bar, so setting several fields in a row rebuilds it
        // several times; the final result does not depend on their order.
        update();
    }

    public void setLocation(StorageLocation location) {
        this.location = location;
        update();
    }

    /**
     * The name shown for the location's root, e.g. an account or server name. Null shows the
     * location's name.
     */
    public void setRootTitle(String rootTitle) {
        this.rootTitle = rootTitle;
        update();
    }

    /**
     * The folder shown in the list, a full path of the location.
     */
    public void setPath(StorageLocation location, String path) {
        // Sets both fields before a single rebuild, so no pass runs with a new location and an old
        // path.
        this.location = location;
        this.path = path;
        update();
    }

    public void setIsTwoDepth(boolean twoDepth) {
        this.twoDepth = twoDepth;
        update();
    }

    /**
     * The location is an opened archive; it has no parent to go back to, so its root entry leaves
     * it when the root is shown already.
     */
    public void setIsArchiveFile(boolean archiveFile) {
        this.archiveFile = archiveFile;
        update();
    }

    private void update() {
        // Crumbs are rebuilt from scratch, so no listener or style from a previous path survives.
        crumbs.removeAllViews();
        // Hidden again when the location is null or not primary storage.
        analyzeButton.setVisibility(location != null && StorageLocation.isPrimaryStorage(location) ? VISIBLE : GONE);

        if (parentLocation != null) {
            // Captured now, so the listeners report the id the bar had when it was built.
            final String parentId = parentLocation.getId();
            TextView parentView = addCrumb(getContext().getString(parentLocation.getNameResId()),
                    parentLocation.getSmallIconResId(), false);
            parentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onLocationClick(parentId);
                    }
                }
            });
            parentView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onLocationLongClick(parentId);
                    }
                    return true;
                }
            });
            addSeparator();
        }
        // Without a location only the parent crumb, if any, is shown.
        if (location == null) {
            return;
        }

        final String root = location.getRootPath();
        // A null path or root counts as being at the root: only the root crumb is drawn, in bold.
        boolean atRoot = path == null || root == null || path.equals(root);
        String title = rootTitle != null ? rootTitle : getContext().getString(location.getNameResId());
        TextView rootView = addCrumb(title, location.getSmallIconResId(), atRoot);
        // Inside an archive, tapping the root while already at the root reports the archive
        // location through onLocationClick to leave it. Elsewhere the root crumb goes to the root
        // path, and without a root path it has no click.
        if (archiveFile && atRoot) {
            final String locationId = location.getId();
            rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onLocationClick(locationId);
                    }
                }
            });
        } else if (root != null) {
            setPathClick(rootView, root);
        }

        if (!atRoot) {
            if (twoDepth) {
                addSeparator();
                // Two-depth mode shows only the last folder name, bold, and tapping it reports the
                // full path.
                setPathClick(addCrumb(PathUtils.getFileName(path), 0, true), path);
            } else {
                // The folders below the root; a path outside the root is shown from "/".
                String base = path.startsWith(PathUtils.appendSeparator(root)) ? root : PathUtils.SEPARATOR;
                // Each crumb's target is built from base one name at a time. Example: root
                // /storage/emulated/0 and path /storage/emulated/0/DCIM/Camera leave /DCIM/Camera,
                // which splits into "", DCIM and Camera. The empty name is skipped, DCIM targets
                // the root combined with DCIM, and Camera, the last, is bold and targets that plus
                // Camera.
                String current = base;
                String[] names = path.substring(base.length()).split(PathUtils.SEPARATOR);
                int last = names.length - 1;
                for (int i = 0; i < names.length; i++) {
                    // Empty names from a leading or doubled separator are skipped; split drops
                    // trailing empty strings, so the last name is never an empty one.
                    if (names[i].length() == 0) {
                        continue;
                    }
                    current = PathUtils.combinePath(current, names[i]);
                    addSeparator();
                    setPathClick(addCrumb(names[i], 0, i == last), current);
                }
            }
        }

        // The current folder, at the end, stays in view.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the scroll runs after the new crumbs are laid out; scrolling right
                // away would use the old width.
                scrollView.fullScroll(FOCUS_RIGHT);
            }
        });
    }

    private void setPathClick(View view, final String target) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPathClick(target);
                }
            }
        });
    }

    private TextView addCrumb(String text, int iconResId, boolean current) {
        Context context = getContext();
        TextView view = new TextView(context);
        view.setText(text);
        view.setSingleLine(true);
        view.setGravity(Gravity.CENTER_VERTICAL);
        // The current crumb is dark and bold, the others grey.
        view.setTextColor(current ? CURRENT_TEXT_COLOR : TEXT_COLOR);
        view.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        int padding = AppUtils.dpToPx(context, 8);
        view.setPadding(padding, 0, padding, 0);
        view.setBackgroundResource(itemBackground);
        // 0 means no icon; folder crumbs pass 0.
        if (iconResId != 0) {
            Drawable icon = ContextCompat.getDrawable(context, iconResId);
            int size = AppUtils.dpToPx(context, 20);
            // setCompoundDrawables draws at the drawable's own bounds, so they are set here to a
            // 20 dp square.
            icon.setBounds(0, 0, size, size);
            view.setCompoundDrawables(icon, null, null, null);
            view.setCompoundDrawablePadding(AppUtils.dpToPx(context, 6));
        }
        // The fixed 40 dp height matches the bar's minimum height, so every crumb is a full-height
        // touch target.
        crumbs.addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(context, 40)));
        return view;
    }

    private void addSeparator() {
        TextView separator = new TextView(getContext());
        // A plain arrow character between crumbs; it has no click.
        separator.setText("\u203A");
        separator.setTextColor(TEXT_COLOR);
        separator.setGravity(Gravity.CENTER_VERTICAL);
        crumbs.addView(separator, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(getContext(), 40)));
    }
}
