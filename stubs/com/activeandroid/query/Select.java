// Stand-in for ActiveAndroid's query.Select (com.activeandroid ORM): starts a query reading whole rows.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Always selects every column; ActiveAndroid's Select also takes a column list.
 */
public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
