/*
 * Starts a new HandlerThread for each execute call, deletes the file on it, and posts the result
 * of File.delete to the callback on the main looper.
 */
package com.dalvitix.dev28.hymnplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;

/** Deletes a file off the main thread and reports the result on it. */
public class FileDeleter
{
    public interface DeleteCallback
    {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    public void execute(final String path)
    {
        final HandlerThread thread = new HandlerThread("FileDeleter");
        thread.start();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Handler(thread.getLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                final boolean deleted = new File(path).delete();
                // quitSafely lets this runnable finish and then ends the thread, so a call leaves
                // no thread running.
                thread.quitSafely();
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the main thread, so the callback may touch views. deleted is
                        // false when the file was missing or could not be removed.
                        callback.onDeleted(deleted);
                    }
                });
            }
        });
    }
}
