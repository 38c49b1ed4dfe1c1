/*
 * Displays the tasks held by a bound CommandService and keeps the list current. onCreate binds the
 * service; when the connection arrives, the activity registers itself as a client and builds the
 * adapter over the service's task list, so before then the list has no adapter. updateItem and
 * refreshList post their work to the UI thread, so they can be called from any thread. The visible
 * flag, exposed through isActive, tracks whether the screen is in the foreground, and onDestroy
 * detaches from the service.
 */
package com.zaldenex.filemanager.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldenex.filemanager.backup.CommandTask;
import com.zaldenex.filemanager.service.CommandService;
import com.zaldenex.filemanager.widget.FileProgressAdapter;
import com.vkkarthiapp.filemanager.R;

public class FileProgressActivity extends AppCompatActivity implements ProgressHost {

    private Toolbar toolbar;
    private ListView listView;
    private TextView emptyView;
    private FileProgressAdapter adapter;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so every use
     * outside the connection callback is null-checked.
     */
    private CommandService commandService;

    /**
     * Set as soon as binding is requested, not when the connection arrives; detachFromService
     * clears it so a second call does nothing.
     */
    private boolean bound;
    private boolean visible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_progress);

        visible = true;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listView = (ListView)findViewById(R.id.file_progress_lv_list);
        emptyView = (TextView)findViewById(R.id.file_progress_tv_empty);
        listView.setEmptyView(emptyView);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileProgressActivity.this.finish();
            }
        });

        bindCommandService();
    }

    @Override
    protected void onResume() {
        visible = true;
        super.onResume();
        // A resume before the connection is made has no service to notify; the service only hears
        // of this client later, through registerClient.
        if (commandService != null) {
            commandService.onClientResumed();
        }
    }

    @Override
    protected void onStart() {
        visible = true;
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        visible = true;  // resuming to foreground
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        visible = false; // going to background
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared here too because the state save can come before onStop, so isActive turns false
        // as early as the screen may be leaving.
        visible = false;// going to background
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean isActive() {
        return visible;
    }

    @Override
    public FragmentActivity asOwner() {
        return this;
    }

    public void updateItem(CommandTask task, int id, boolean isStreaming) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // only rows currently on screen have a view to update
                int first = listView.getFirstVisiblePosition();
                // getChildAt indexes visible children only, so the adapter position is shifted by
                // the first visible one: with first at 5, id 7 maps to child 2, and off-screen ids
                // give null.
                View view =  listView.getChildAt(id - first);
                if (view != null) {
                    FileProgressAdapter.ViewHolder vh = (FileProgressAdapter.ViewHolder)view.getTag();
                    vh.update(task, id);
                }
            }
        });
    }

    public void refreshList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CommandService.CommandBinder binder = (CommandService.CommandBinder)service;
            commandService = binder.getService();
            commandService.registerClient(FileProgressActivity.this);

            adapter = new FileProgressAdapter(FileProgressActivity.this, commandService.getTasks());
            listView.setAdapter(adapter);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            commandService = null;
        }
    };

    private void bindCommandService() {
        bound = true;
        Intent i = new Intent(this, CommandService.class);
        bindService(i, serviceConnection, BIND_AUTO_CREATE);
    }

    public void detachFromService() {
        if (bound) {
            bound = false;
            // Unregistering and unbinding happen only when a connection was received; bound is
            // cleared first so repeated calls, such as onDestroy after an explicit call, return at
            // once.
            if (commandService != null) {
                commandService.unregisterClient(this);
                unbindService(serviceConnection);
            }
        }
    }

    @Override
    protected void onDestroy() {
        detachFromService();

        super.onDestroy();
    }


}
