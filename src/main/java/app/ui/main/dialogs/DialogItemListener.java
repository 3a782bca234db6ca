package app.ui.main.dialogs;

import android.media.MediaPlayer;
import android.view.ContextMenu;
import android.view.View;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import app.logger.Logger;
import app.ui.callbacks.ContextMenuClickListener;

import ru.solnorix.vdv.R;
import ru.solnorix.vdv.ui.custom_views.DialogRecordView;
import ru.solnorix.vdv.ui.main.dialogs.DialogsFragment;

/**
 * Row events of the dialogs list. A tap plays the record (a tap on the playing one stops it), and
 * the context menu offers delete (order 0) and save a copy (order 1), both carrying the row's id.
 */
public final class DialogItemListener extends ContextMenuClickListener {
    public final DialogsFragment fragment;

    public DialogItemListener(DialogsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int position) {
        menu.add(1, v.getId(), 0, fragment.getString(R.string.delete));
        menu.add(1, v.getId(), 1, fragment.getString(R.string.save_to_file));
    }

    @Override
    public void onClick(View v) {
        final DialogRecordView view = (DialogRecordView) v;
        final boolean wasSelected = fragment.selectedItemId == v.getId();
        fragment.stopPlayback();
        if (wasSelected) {
            return;
        }

        // stopPlayback releases only a playing player, so a finished one is released here.
        fragment.mediaPlayer.release();
        final MediaPlayer player = new MediaPlayer();
        fragment.mediaPlayer = player;
        try {
            player.setDataSource(fragment.getRecordsViewModel().resolvePath(view.getRecordText()));
            player.setOnCompletionListener(fragment.completionListener);
            player.prepare();
        } catch (IOException e) {
            Logger.instance.log(fragment.tag, "IOException: " + e, Logger.Importance.HIGH, false);
            return;
        }
        fragment.selectedItemId = v.getId();
        fragment.defaultState = view.progressBar.getMax();
        fragment.isRecording = true;
        player.start();

        // The row shows the played time and progress, updated on the main thread every 100 ms.
        fragment.timer = new Timer();
        fragment.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                view.post(() -> {
                    if (fragment.isRecording && fragment.mediaPlayer == player) {
                        fragment.selectedPosition = player.getCurrentPosition();
                        view.progressBar.setProgress(fragment.selectedPosition);
                        view.updateDuration(fragment.selectedPosition);
                    }
                });
            }
        }, 0, 100);
    }
}
