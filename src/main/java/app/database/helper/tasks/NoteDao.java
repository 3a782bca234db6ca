package app.database.helper.tasks;

import androidx.lifecycle.LiveData;

import g.Unit;
import g.m.Continuation;

import java.util.List;

/**
 * Same shape as MessageDao for Note rows, without a msgId lookup or a bookmarked list.
 */
public interface NoteDao {
    Object insert(Note note, Continuation<? super Unit> $completion) throws Exception;

    Object update(Note note, Continuation<? super Unit> $completion) throws Exception;

    Object getById(int id, Continuation<? super Note> $completion) throws Exception;

    LiveData<List<Note>> getAll();

    Object deleteById(int id, Continuation<? super Unit> $completion) throws Exception;

    Object deleteAll(Continuation<? super Unit> $completion) throws Exception;
}
