/*
 * Shows a folder list in an AlertDialog and moves through the file system by replacing currentDir
 * and calling updateDirectory. updateDirectory refills subdirs, which the adapter shares, and
 * retitles the dialog. chooseDirectory builds the adapter before the first refresh and shows the
 * dialog before wiring the "New folder" button, which exists only after show(). OK passes
 * currentDir as it is at that moment.
 */
package ru.zenvotia.callrecorder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.utils.Logger;

/**
 * Folder browser shown over the folder dialogs. The list holds ".." and the sub-folders of the
 * current folder; tapping one enters it. "New folder" (when enabled) makes a folder here and
 * enters it. OK hands the current folder to the listener.
 */
public class DirectoryChooserDialog {

    public interface ChosenDirectoryListener {
        void onChosenDir(String chosenDir);
    }

    private final Context context;
    private final ChosenDirectoryListener chosenDirectoryListener;
    /**
     * Read only by chooseDirectory, so it must be set before that call.
     */
    private boolean newFolderEnabled = true;
    private String currentDir;
    /**
     * The same list object backs the adapter, so updateDirectory clears and refills it in place
     * and then notifies the adapter.
     */
    private final List<String> subdirs = new ArrayList<String>();
    private ArrayAdapter<String> listAdapter;
    private AlertDialog dialog;

    public DirectoryChooserDialog(Context context, ChosenDirectoryListener chosenDirectoryListener) {
        this.context = context;
        this.chosenDirectoryListener = chosenDirectoryListener;
    }

    public void setNewFolderEnabled(boolean newFolderEnabled) {
        this.newFolderEnabled = newFolderEnabled;
    }

    /**
     * Opens on startDir, or on its nearest existing parent folder; with none, on the external
     * storage root.
     */
    public void chooseDirectory(String startDir) {
        // Example: "/sdcard/Music/old" that no longer exists opens on "/sdcard/Music" if that
        // folder exists. Null or empty starts from no folder and opens on the storage root.
        File dir = (startDir == null || startDir.length() == 0) ? null : new File(startDir);
        while (dir != null && !dir.isDirectory()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            dir = Environment.getExternalStorageDirectory();
        }
        currentDir = dir.getAbsolutePath();

        ListView listView = new ListView(context);
        listAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, subdirs);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = subdirs.get(position);
                // ".." is listed only when a parent exists, so a null parent shouldn't occur here;
                // the null check keeps the current folder if it does.
                File next = name.equals("..") ? new File(currentDir).getParentFile() : new File(currentDir, name);
                if (next != null) {
                    currentDir = next.getAbsolutePath();
                    updateDirectory();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title shows the current folder; updateDirectory keeps it in step after each move.
        builder.setTitle(currentDir)
                .setView(listView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (chosenDirectoryListener != null) {
                            // Reads currentDir when OK is pressed, so the chosen folder is the one
                            // on screen at that moment.
                            chosenDirectoryListener.onChosenDir(currentDir);
                        }
                    }
                });
        if (newFolderEnabled) {
            // Replaced after show(), so that the chooser stays open.
            builder.setNeutralButton(R.string.directory_chooser_new_folder, null);
        }

        // Created before the first refresh so that refresh can also set the title.
        dialog = builder.create();
        updateDirectory();
        // getButton returns null before show(), so the neutral button's listener is set
        // afterwards.
        dialog.show();

        if (newFolderEnabled) {
            // This listener replaces the dialog's default handling, so pressing "New folder"
            // doesn't dismiss the chooser.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askNewFolder();
                }
            });
        }
    }

    private void askNewFolder() {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setHint(R.string.directory_chooser_folder_name);
        new AlertDialog.Builder(context)
                .setTitle(R.string.directory_chooser_new_folder)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Surrounding spaces are trimmed; an empty name is refused before mkdir is
                        // tried.
                        String name = input.getText().toString().trim();
                        File newDir = new File(currentDir, name);
                        // A folder that already exists is accepted and entered. mkdir makes one
                        // level only, so "a/b" fails when "a" is missing.
                        if (name.length() > 0 && (newDir.isDirectory() || newDir.mkdir())) {
                            currentDir = newDir.getAbsolutePath();
                            updateDirectory();
                        } else {
                            Logger.e("Folder could not be created: " + newDir.getAbsolutePath());
                            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .show();
    }

    /**
     * Refills the list from currentDir: ".." when there is a parent, then the sub-folders sorted
     * by name.
     */
    private void updateDirectory() {
        subdirs.clear();
        File dir = new File(currentDir);
        // The root has no parent, so it gets no ".." entry.
        if (dir.getParentFile() != null) {
            subdirs.add("..");
        }
        List<String> names = new ArrayList<String>();
        // listFiles returns null for a folder that can't be read, which leaves only "..".
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName());
                }
            }
        }
        // Case-insensitive, so "music" and "Music" sort next to each other.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        subdirs.addAll(names);
        listAdapter.notifyDataSetChanged();
        // The title is updated only once the dialog exists.
        if (dialog != null) {
            dialog.setTitle(currentDir);
        }
    }
}
