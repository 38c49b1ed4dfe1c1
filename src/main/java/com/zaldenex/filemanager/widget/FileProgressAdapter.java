/*
 * Renders progress rows for a list of running tasks. The adapter keeps the caller's list itself,
 * not a copy, so getCount and getItem read whatever it holds at the time, and its owner must call
 * notifyDataSetChanged when tasks come or go. getView binds a holder to a position and fills it
 * through update. A caller holding a row's ViewHolder can also call update to refresh that row in
 * place.
 */
package com.zaldenex.filemanager.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldenex.filemanager.backup.CommandTask;
import com.zaldenex.filemanager.backup.TaskProgress;
import com.vkkarthiapp.filemanager.R;

import java.util.List;

/**
 * One row per running CommandTask, built from the progress dialog's layout: the operation title on
 * top, then the paths, the bar and the counters. The list is CommandService's live task list.
 */
public class FileProgressAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Not copied: additions and removals by its owner show up after the next notifyDataSetChanged.
     */
    private final List<CommandTask> tasks;

    public FileProgressAdapter(Context context, List<CommandTask> tasks) {
        this.context = context;
        this.tasks = tasks;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public CommandTask getItem(int position) {
        // Typed as CommandTask, so callers need no cast.
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as id, so a task's id changes when tasks before it leave the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder vh;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.dialog_file_progress, parent, false);
            vh = new ViewHolder(v);
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }
        // Set before update, so the position check there passes for this row.
        vh.position = position;
        vh.update(getItem(position), position);
        return v;
    }

    public class ViewHolder {
        /**
         * -1 until getView binds the holder, so no update matches a row that was never bound.
         */
        int position = -1;
        final TextView titleText;
        final View pathContainer;
        final TextView fromText;
        final TextView toText;
        final TextView percentText;
        final TextView sizeText;
        final TextView countText;
        final ProgressBar totalProgress;

        ViewHolder(View v) {
            titleText = (TextView) v.findViewById(R.id.file_progress_tv_prepare);
            pathContainer = v.findViewById(R.id.file_progress_ll_file_path);
            fromText = (TextView) v.findViewById(R.id.file_progress_tv_from);
            toText = (TextView) v.findViewById(R.id.file_progress_tv_to);
            percentText = (TextView) v.findViewById(R.id.file_progress_tv_progress_percent);
            sizeText = (TextView) v.findViewById(R.id.file_progress_tv_progress_size);
            countText = (TextView) v.findViewById(R.id.file_progress_tv_progress_count);
            totalProgress = (ProgressBar) v.findViewById(R.id.file_progress_pb_total_progress);
            // The path block is shown once here; update only toggles the destination line.
            pathContainer.setVisibility(View.VISIBLE);
        }

        /**
         * id is the task's position in the list. A row that now shows another position (the list
         * changed before the views were rebuilt) is left alone.
         */
        public void update(CommandTask task, int id) {
            if (id != position) {
                return;
            }
            TaskProgress progress = task.getStats();
            titleText.setText(task.getProgressText());

            // Same texts as FileProgressDialog for each kind of task.
            toText.setVisibility(View.VISIBLE);
            // toText is made visible again on every update because the default case hides it and a
            // row may be reused for another task. Kinds 0 and 1 show the path and the count text,
            // kind 2 the subtitle and the detail text, and any other kind only the title, with the
            // second line hidden.
            switch (task.getKind()) {
                case 0:
                case 1:
                    fromText.setText(context.getString(R.string.from, progress.getPath()));
                    toText.setText(context.getString(R.string.to, progress.getCountText()));
                    break;
                case 2:
                    fromText.setText(context.getString(R.string.from, progress.getSubtitle()));
                    toText.setText(context.getString(R.string.to, progress.getDetailText()));
                    break;
                default:
                    fromText.setText(progress.getTitle());
                    toText.setVisibility(View.GONE);
                    break;
            }

            // The maximum first: getDisplayTotal picks the unit getDisplayProgressValue uses.
            totalProgress.setMax(progress.getDisplayTotal());
            totalProgress.setProgress(progress.getDisplayProgressValue());
            percentText.setText(progress.getPercentText());
            sizeText.setText(progress.formatProgress(context));
            // The counter line wraps the count summary in the progress_count string.
            countText.setText(context.getString(R.string.progress_count, progress.getCountSummary()));
        }
    }
}
