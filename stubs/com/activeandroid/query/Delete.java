// Stand-in for ActiveAndroid's query.Delete (com.activeandroid ORM): starts a query deleting rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
