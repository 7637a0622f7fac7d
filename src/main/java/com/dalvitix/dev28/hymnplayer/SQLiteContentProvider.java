package com.dalvitix.dev28.hymnplayer;

import android.content.ContentProvider;

/** A provider of content backed by internal SQLite data. */
public abstract class SQLiteContentProvider extends ContentProvider {
  /**
   * ThreadLocal, so each thread keeps its own value and threads never see each other's flag.
   */
  private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
