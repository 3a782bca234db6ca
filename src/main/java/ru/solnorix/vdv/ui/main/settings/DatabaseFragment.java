/*
 * Shows three delete actions, each behind a confirmation. onCreateView registers the fragment as
 * click listener on three buttons, and onClick tells them apart by view id, then builds and shows
 * an AlertDialog. Confirming the dialogs action calls deleteAllFiles directly to clear the records
 * directory. The messages and visitors actions first check getActivity() and then launch a job in
 * DatabaseHolder.SCOPE. Each negative button routes to a static method that cancels the dialog.
 */
package ru.solnorix.vdv.ui.main.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.coroutines.EmptyCoroutineContext;

import java.io.File;

import app.database.helper.tasks.DatabaseHolder;
import app.database.helper.tasks.DeleteAllMessagesJob;
import app.database.helper.tasks.DeleteAllVisitorsJob;

import ru.solnorix.vdv.R;
import ru.solnorix.vdv.helper.FsHelper;

/**
 * `DatabaseFragment` displays settings related to the app's database,
 * allowing the user to delete all dialogs, messages, or visitors. It inflates the fragment's view,
 * sets click listeners for the buttons and asks for confirmation before each delete operation.
 * Messages and visitors are deleted by jobs launched in the database holder's scope; if that is not
 * possible, an error message is shown through a Toast.
 */
public final class DatabaseFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself; true would attach it twice.
        View root = inflater.inflate(R.layout.fragment_database_settings, container, false);

        // All three buttons share this fragment as listener, so onClick must handle each of these
        // ids.
        root.findViewById(R.id.btDeleteAllMessages).setOnClickListener(this);
        root.findViewById(R.id.btDeleteAllVisitors).setOnClickListener(this);
        root.findViewById(R.id.btDeleteAllDialogs).setOnClickListener(this);

        return root;
    }

    // Deletes every file in the records directory.
    public static final void deleteAllFiles(DialogInterface dialog, int which) {
        // Only the direct entries of FsHelper.recordsDir are visited; nothing is deleted
        // recursively.
        File file = new File(FsHelper.recordsDir);
        File[] files = file.listFiles();

        // listFiles returns null when the path is not a directory or cannot be read, and then
        // nothing is deleted.
        if (files != null) {
            for (File fileToDelete : files) {
                // The boolean result is ignored, so failed deletions go unreported; a non-empty
                // subdirectory is left in place because File.delete fails on it.
                fileToDelete.delete();
            }
        }
    }

    public static final void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    public static final void cancelVisitorsDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Used by the dialogs action's negative button; unlike the other two cancel helpers, it
     * tolerates a null dialog.
     */
    public static final void cancelDialogIfPresent(DialogInterface dialog, int id) {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        AlertDialog dialog;

        // Any id other than the three buttons reaches default and returns without showing a
        // dialog.
        switch (v.getId()) {
            case R.id.btDeleteAllDialogs:
                // The positive button here runs deleteAllFiles on the click itself, with no
                // getActivity() check and no background job.
                dialog = new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.dialog_record_delete_all_title))
                        .setMessage(getString(R.string.dialog_record_delete_all_message))
                        .setPositiveButton(android.R.string.ok, DatabaseFragment::deleteAllFiles)
                        .setNegativeButton(android.R.string.cancel, DatabaseFragment::cancelDialogIfPresent)
                        .create();
                dialog.show();
                break;
            case R.id.btDeleteAllMessages:
                dialog = new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.dialog_message_delete_all_title))
                        .setMessage(getString(R.string.dialog_message_delete_all_message))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // When getActivity() is null, no job is started, and a long Toast (duration
                                // 1) reports the failure instead.
                                if (getActivity() == null) {
                                    Toast.makeText(getContext(), getString(R.string.failedToDeleteAllMessages), 1)
                                            .show();
                                    return;
                                }
                                DatabaseHolder databaseHolder = DatabaseHolder.INSTANCE;
                                // Deletion is handed to a DeleteAllMessagesJob launched with
                                // DatabaseHolder.SCOPE rather than done on this click.
                                DeleteAllMessagesJob job = new DeleteAllMessagesJob();
                                // EmptyCoroutineContext adds nothing to the scope's context, and
                                // CoroutineStart.DEFAULT schedules the block at once; the lambda
                                // hands its continuation c to job.execute.
                                BuildersKt.launch(DatabaseHolder.SCOPE, EmptyCoroutineContext.INSTANCE,
                                        CoroutineStart.DEFAULT, (scope, c) -> job.execute(c));
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), DatabaseFragment::cancelDialog)
                        .create();
                dialog.show();
                break;
            case R.id.btDeleteAllVisitors:
                dialog = new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.dialog_visitor_delete_all_title))
                        .setMessage(getString(R.string.dialog_visitor_delete_all_message))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Same guard as the messages branch: with no activity, only the
                                // failure Toast is shown.
                                if (getActivity() == null) {
                                    Toast.makeText(getContext(), getString(R.string.failedToDeleteAllVisitors), 1)
                                            .show();
                                    return;
                                }
                                DatabaseHolder databaseHolder = DatabaseHolder.INSTANCE;
                                DeleteAllVisitorsJob job = new DeleteAllVisitorsJob();
                                // Launched like the messages job, so the click returns before the
                                // visitors are deleted.
                                BuildersKt.launch(DatabaseHolder.SCOPE, EmptyCoroutineContext.INSTANCE,
                                        CoroutineStart.DEFAULT, (scope, c) -> job.execute(c));
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), DatabaseFragment::cancelVisitorsDialog)
                        .create();
                dialog.show();
                break;
            // Unknown ids return here, so no dialog is created or shown.
            default:
                return;
        }
    }
}
