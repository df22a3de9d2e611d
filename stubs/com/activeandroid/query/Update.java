// Stand-in for ActiveAndroid's query.Update (com.activeandroid ORM): UPDATE table SET ... [WHERE ...].
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public final class Update {
    private final Class<? extends Model> type;
    private String set;
    private String where;
    private Object[] args = new Object[0];

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    /**
     * Takes no bind values, unlike ActiveAndroid's set(String, Object...); only the where
     * arguments are bound.
     */
    public Update set(String set) {
        this.set = set;
        return this;
    }

    public Update where(String where, Object... args) {
        this.where = where;
        this.args = args;
        return this;
    }

    public void execute() {
        String sql = "UPDATE " + Cache.getTableName(type) + " SET " + set + (where != null ? " WHERE " + where : "");
        Cache.openDatabase().execSQL(sql, From.arguments(args));
    }
}
