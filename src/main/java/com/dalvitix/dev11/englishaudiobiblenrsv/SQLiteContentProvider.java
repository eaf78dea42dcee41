/*
 * Abstract ContentProvider base that keeps one per-thread Boolean in a ThreadLocal field.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
