/*
 * Shows saved dialog recordings in a RecyclerView and handles two context-menu actions per record:
 * delete after a yes/no confirmation, and export through the system "create document" picker. The
 * list is loaded by a coroutine started on the IO dispatcher in the view model's scope. Its
 * callback replaces the adapter's items and hides the loading panel. Playback state (the
 * MediaPlayer, timer, selected item id, selected position and the row's saved state) lives in
 * fields that stopPlayback resets. stopPlayback runs on stop, on playback completion and before a
 * delete or export. Export takes two steps: the menu action stores outputPath and starts the
 * picker, and onActivityResult passes that file and the chosen URI to FsHelper.
 */
package ru.solnorix.vdv.ui.main.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelKt;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Reflection;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import java.io.File;
import java.util.List;
import java.util.Timer;

import app.logger.Logger;
import app.ui.main.dialogs.DialogItemListener;
import app.ui.main.dialogs.DialogPathViewModel;
import app.ui.main.dialogs.LoadDialogsCoroutine;
import app.ui.lists.DialogRecordAdapter;

import ru.solnorix.vdv.R;
import ru.solnorix.vdv.helper.FsHelper;
import ru.solnorix.vdv.ui.custom_views.DialogRecordView;
import ru.solnorix.vdv.ui.main.recycler.CustomLayoutManager;

/**
 * Объект фрагмента "Диалоги"
 */
public final class DialogsFragment extends Fragment {

    /**
     * Зависимый объект ViewModel'и для фрагмента DialogsFragment
     */
    public final Lazy recordsViewModel;

    /**
     * Log tag, set to "DialogsFragment" in the constructor.
     */
    public final String tag;

    /**
     * Константный идентификатор вызываемой активити для сохранения файла
     */
    public final int requestCode;

    /**
     * Сссылка на медиаплеер для воспроизведения
     */
    public MediaPlayer mediaPlayer;

    /**
     * Ссылка на выбранный для воспроизведения либо сохранения элемент списка
     */
    public int selectedItemId;

    /**
     * Путь для выходного файла
     */
    public String outputPath;

    /**
     * Текущая позиция в списке записей диалогов
     */
    public int selectedPosition;

    /**
     * Текущее состояние элемента списка диалогов
     */
    public int defaultState;

    /**
     * Таймер, измеряющий текущее время воспроизведения аудиозаписи
     */
    public Timer timer;

    /**
     * Флаг воспроизведения аудиозаписи
     */
    public boolean isRecording;

    /**
     * Обработчик завершения воспроизведения аудио
     */
    public final MediaPlayer.OnCompletionListener completionListener;

    /**
     * Закрытие диалога подтверждения без удаления аудиозаписи
     *
     * @param dialog Диалог
     * @param i      Нажатая кнопка
     */
    public static final void dismissDialog(DialogInterface dialog, int i) {
        dialog.cancel();
    }

    /**
     * Остановка воспроизведения аудио
     */
    public final void stopPlayback() {
        // isPlaying and stop throw IllegalStateException on a player in an invalid state, such as
        // one already released; the exception is only logged, and the state reset below still
        // runs.
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (IllegalStateException e) {
            Logger.instance.debugOnly(tag,
                    "IllegalStateException caught", Logger.Importance.HIGH,
                    false);
        }

        isRecording = false;

        // cancel stops future runs of the timer and purge drops its cancelled tasks; nulling the
        // field marks that no timer is active.
        if (timer != null) {
            timer.cancel();
        }

        if (timer != null) {
            timer.purge();
        }

        timer = null;

        // Returns the selected row to its saved defaultState; if the view is already gone, only
        // the fields are reset.
        View root = getView();
        if (root != null) {
            DialogRecordView selectedItem = root.findViewById(selectedItemId);
            if (selectedItem != null) {
                selectedItem.setDefaults(defaultState);
            }
        }

        // -1 is the "nothing selected" marker, the same value the constructor uses.
        selectedItemId = -1;
        selectedPosition = 0;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback ends whenever the fragment stops.
        // The player is released as well; the next tap makes a new one.
        stopPlayback();
        mediaPlayer.release();
    }

    /**
     * Обработчик завершения воспроизведения аудио
     *
     * @param fragment Объект текущего фрагмента
     * @param mp       Объект медиаплеера
     */
    public static final void onPlaybackCompleted(DialogsFragment fragment, MediaPlayer mp) {
        // Target of completionListener; the end of a recording is handled the same way as a user
        // stop.
        fragment.stopPlayback();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing to do once the fragment is detached from its activity.
        if (getActivity() == null) {
            return;
        }

        // Reacts only to this fragment's own request code (1), a confirmed pick and a non-null
        // result intent.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && data != null) {
            Context context = requireContext();

            // The source is the record file whose path the export menu action stored in outputPath
            // before starting the picker.
            Uri inUri = Uri.fromFile(new File(outputPath));
            Uri outUri = data.getData();

            // Without a destination URI there is nowhere to write, so the export is dropped.
            if (outUri == null) {
                return;
            }

            // Инициализация ViewModel фрагмента
            getRecordsViewModel();
            FsHelper.startExtraction(
                    context,
                    inUri,
                    outUri);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getActivity() == null) {
            return false;
        }

        // The menu item's order selects the action (0 = delete, 1 = export); its item id is the
        // record view's id, which is also matched against the adapter items' randomId.
        if (item.getOrder() == 0) {
            DialogPathViewModel viewModel = getRecordsViewModel();

            View view = getView();

            DialogRecordView dialogItem;
            if (view == null) {
                dialogItem = null;
            } else {
                dialogItem = view.findViewById(item.getItemId());
            }

            String title;
            // A missing view or record text falls back to "" before the path is resolved.
            if (dialogItem == null) {
                title = null;
            } else {
                title = dialogItem.getRecordText();
            }

            if (title == null) {
                title = "";
            }

            // The path is resolved now and captured by the "yes" handler, so the delete targets
            // the record chosen when the menu was opened.
            String path = viewModel.resolvePath(title);

            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(getString(R.string.dialog_record_delete_title));
            alertDialog.setMessage(getString(R.string.dialog_record_delete_message));
            alertDialog.setPositiveButton(R.string.button_yes, (dialog, i) -> {
                // Playback is stopped before the file is removed, so the player is not left
                // playing a record that is being deleted.
                releasePlayer(this);

                File rawFile = new File(path);
                // A file that no longer exists counts as deleted, so its row is still removed;
                // only a failed delete of an existing file shows the toast and keeps the row.
                if (rawFile.exists() && !rawFile.delete()) {
                    Toast.makeText(getActivity(),
                            getString(R.string.recordDeletingFailed),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                View root = getView();

                final DialogRecordAdapter adapter;
                RecyclerView recyclerView;
                if (root == null) {
                    recyclerView = null;
                } else {
                    recyclerView = root.findViewById(R.id.rvDialogs);
                }

                RecyclerView.Adapter preAdapter;
                if (recyclerView == null) {
                    preAdapter = null;
                } else {
                    preAdapter = recyclerView.getAdapter();
                }

                // instanceof is also false for null, so a missing RecyclerView or adapter leaves
                // adapter null.
                if (preAdapter instanceof DialogRecordAdapter) {
                    adapter = (DialogRecordAdapter) preAdapter;
                } else {
                    adapter = null;
                }

                if (adapter != null) {
                    // Linear search for the first item whose randomId equals the menu item id;
                    // that item is removed and the loop returns at once. Example: randomIds [7,
                    // 12, 3] and id 12 give a match at n = 1, so item 1 is removed and
                    // notifyItemRemoved(1) is called.
                    int deletePosition = item.getItemId();
                    int itemCount = adapter.getItemCount();
                    // An empty adapter has nothing to search.
                    if (itemCount > 0) {
                        int n = 0;
                        while (true) {
                            int i1 = n;
                            if (adapter.items.get(n).randomId == deletePosition) {
                                adapter.items.remove(n);
                                adapter.notifyItemRemoved(n);
                                return;
                            }

                            n = i1 + 1;
                            // When no item matches after itemCount checks, the list is left
                            // unchanged.
                            if (n >= itemCount) {
                                return;
                            }
                        }
                    }
                }
            });

            // "No" only closes the confirmation, and the record is kept.
            alertDialog.setNegativeButton(R.string.button_no, DialogsFragment::dismissDialog);

            alertDialog.create().show();
        }

        if (item.getOrder() == 1) {
            // Playback is stopped before the picker covers the screen.
            stopPlayback();

            View view = getView();

            DialogRecordView selectedItem;
            if (view == null) {
                selectedItem = null;
            } else {
                selectedItem = view.findViewById(item.getItemId());
            }

            String title;
            if (selectedItem == null) {
                title = null;
            } else {
                title = selectedItem.getRecordText();
            }
            if (title == null) {
                title = "";
            }

            // Kept in a field because the chosen destination only arrives later, in
            // onActivityResult.
            outputPath = getRecordsViewModel().resolvePath(title);

            // ACTION_CREATE_DOCUMENT with CATEGORY_OPENABLE lets the user choose where a new WAV
            // file is created; the result carries the URI of that document.
            Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            saveIntent.setType("audio/x-wav");
            saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(saveIntent, requestCode);
        }

        // Returns true for every order, including orders other than 0 and 1, so the selection is
        // always reported as handled.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_saved_dialogs, container, false);
        RecyclerView recyclerView = root.findViewById(R.id.rvDialogs);

        // Each newly created view starts with the flag cleared.
        isRecording = false;

        Context context1 = requireContext();
        recyclerView.setLayoutManager(new CustomLayoutManager(context1));

        DialogRecordAdapter adapter = new DialogRecordAdapter(new DialogItemListener(this));
        recyclerView.setAdapter(adapter);

        DialogPathViewModel viewModel = getRecordsViewModel();

        Context context = requireContext();

        // Replaces the adapter's contents with the loaded records in one step. The fragment's view
        // may be gone by the time the callback runs, so the loading panel lookup is null-checked.
        Function1<List, Unit> onLoaded = new Function1<List, Unit>() {
            @Override
            public Unit invoke(List records) {
                adapter.items.clear();
                adapter.items.addAll(records);
                adapter.notifyDataSetChanged();
                View v = DialogsFragment.this.getView();
                View findViewById = null;
                if (v != null) {
                    findViewById = v.findViewById(R.id.loadingPanel);
                }
                View it = findViewById;
                if (it != null) {
                    it.setVisibility(View.GONE);
                }
                return Unit.INSTANCE;
            }
        };
        // Started in the view model's scope, so the load is cancelled when the view model is
        // cleared, not when this view is destroyed.
        BuildersKt.launch(
                ViewModelKt.getViewModelScope(viewModel),
                Dispatchers.getIO(),
                CoroutineStart.DEFAULT,
                (scope, continuation) -> new LoadDialogsCoroutine(viewModel,
                        onLoaded).execute(continuation));

        return root;
    }

    public DialogsFragment() {
        tag = "DialogsFragment";

        // Owner producer that returns this fragment, so DialogPathViewModel is kept in the
        // fragment's own store.
        Function0<Fragment> function0 = new Function0<Fragment>() {
            @Override
            public Fragment invoke() {
                return DialogsFragment.this;
            }
        };

        recordsViewModel = FragmentViewModelLazyKt.createViewModelLazy(
                this,
                Reflection.getOrCreateKotlinClass(DialogPathViewModel.class),
                new Function0<ViewModelStore>() {
                    @Override
                    public ViewModelStore invoke() {
                        return ((ViewModelStoreOwner) function0.invoke()).getViewModelStore();
                    }
                },
                null);

        // Constructor defaults: -1 marks no selected item, no position and no saved row state, and
        // outputPath stays empty until an export is chosen.
        requestCode = 1;
        mediaPlayer = new MediaPlayer();
        selectedItemId = -1;
        outputPath = "";
        selectedPosition = -1;
        defaultState = -1;
        // Built once per fragment, so the same listener instance can be handed to the player and
        // routes completion to stopPlayback.
        completionListener = mp -> onPlaybackCompleted(this, mp);
    }

    /**
     * Освобождение медиаплеера, завершение таймера и прочих передпринимаемых действий
     *
     * @param v Объект текущего фрагмента
     */
    public static final void releasePlayer(DialogsFragment v) {
        // Static wrapper that does exactly what stopPlayback does; the delete confirmation handler
        // calls it.
        v.stopPlayback();
    }

    /**
     * Получить ViewModel фрагмента
     *
     * @return ViewModel
     */
    public final DialogPathViewModel getRecordsViewModel() {
        // The first call creates the view model through the lazy; later calls return the same
        // instance for this fragment.
        return (DialogPathViewModel) recordsViewModel.getValue();
    }
}
