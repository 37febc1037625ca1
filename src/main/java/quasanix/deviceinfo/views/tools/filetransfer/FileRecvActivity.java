/*
 * Lists the files in the app's file-transfer storage directory and lets the user open or delete
 * each one. onCreate sets up the toolbar, then initRecyclerView reads the directory once into
 * mFiles. The inner adapter reads that list by position to display, open and delete entries.
 * Deleting removes the file on disk and its entry from mFiles, then redraws the list. The
 * directory is read only in onCreate, so files that arrive while the screen is open appear only
 * after it is created again.
 */
package quasanix.deviceinfo.views.tools.filetransfer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.models.UploadedFile;
import quasanix.deviceinfo.utils.FileUtils;
import quasanix.deviceinfo.views.BaseActivity;

public class FileRecvActivity extends BaseActivity {

    private static final String TAG = "FileRecvActivity";

    private Context context;
    /**
     * Snapshot of the directory taken in initRecyclerView and shared with the adapter; its order
     * is whatever File.list returns.
     */
    private List<UploadedFile> mFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_transfer_recv_files);

        this.context = this;
        // Must exist before initRecyclerView fills it and the adapter reads it.
        mFiles = new ArrayList<>();

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t415);
        setSupportActionBar(toolbar);

        initRecyclerView();
    }

    private void initRecyclerView() {
        // received files
        RecyclerView recyclerView = findViewById(R.id.booklist);
        File f = FileUtils.getFileTransferStoragePath(context);

        // A missing directory, or a plain file at that path, leaves the list empty instead of
        // failing.
        if (f.exists() && f.isDirectory()) {
            // Returns every entry name, subdirectories included.
            String[] filenames = f.list();
            // File.list returns null on an I/O error; that case also leaves the list empty.
            if (filenames != null) {
                for (String filename : filenames) {
                    UploadedFile d = new UploadedFile();
                    d.setFilename(filename);
                    // Path is built by joining with "/", e.g. directory /x/recv and name a.txt
                    // give /x/recv/a.txt.
                    d.setFilepath(new File(f + "/" + filename).getPath());
                    mFiles.add(d);
                }
            }
        }

        // Created only after mFiles is filled, so the first layout already shows every entry.
        FileAdapter fileAdapter = new FileAdapter();
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(fileAdapter);
    }

    class FileAdapter extends RecyclerView.Adapter<FileAdapter.MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(FileRecvActivity.this).inflate(R.layout.activity_file_transfer_recv_files_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            holder.filename.setText(mFiles.get(position).getFilename());
            holder.path.setText(mFiles.get(position).getFilepath());
            Log.i(TAG, mFiles.get(position).getFilepath());
            // Both click handlers capture the position at bind time and look up mFiles with it
            // when clicked.
            holder.root.setOnClickListener(view -> {
                // Open file
                FileUtils.openFileByPath(context, mFiles.get(position).getFilepath());
            });

            holder.delete.setOnClickListener(view -> {
                Log.i(TAG, "删除 : " + mFiles.get(position).getFilepath());
                // The entry is removed from the list only if deleteFile reports success, so a
                // failed delete leaves the row in place.
                if (FileUtils.deleteFile(mFiles.get(position).getFilepath())) {
                    Toast.makeText(context, "deleted " + mFiles.get(position).getFilename(), Toast.LENGTH_LONG).show();
                    mFiles.remove(position);
                    // A full refresh rebinds every row, so each handler captures its row's new
                    // position after the removal shifts later entries.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mFiles.size();
        }


        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView filename;
            ConstraintLayout root;
            TextView path;
            ImageView delete;

            public MyViewHolder(@NonNull View view) {
                super(view);
                filename = view.findViewById(R.id.book_name);
                root = view.findViewById(R.id.root);
                path = view.findViewById(R.id.path);
                delete = view.findViewById(R.id.delete);
            }
        }
    }


}
