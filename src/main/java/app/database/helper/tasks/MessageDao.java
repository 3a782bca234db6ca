package app.database.helper.tasks;

import androidx.lifecycle.LiveData;

import g.Unit;
import g.m.Continuation;

import java.util.List;

/**
 * Continuation-taking methods return through the continuation. getById and getByMsgId yield null
 * when no row matches.
 */
public interface MessageDao {
    Object insert(Message2 msg, Continuation<? super Unit> $completion) throws Exception;

    Object update(Message2 msg, Continuation<? super Unit> $completion) throws Exception;

    Object getById(int id, Continuation<? super Message2> $completion) throws Exception;

    Object getByMsgId(long msgId, Continuation<? super Message2> $completion) throws Exception;

    /**
     * Newest first by id.
     */
    LiveData<List<Message2>> getAll();

    /**
     * Only rows whose bookmarked column is 1, newest first.
     */
    LiveData<List<Message2>> getBookmarked();

    Object deleteById(int id, Continuation<? super Unit> $completion) throws Exception;

    Object deleteAll(Continuation<? super Unit> $completion) throws Exception;
}
