// Stand-in for the log transport's store functions. Tag 4 loads every stored SendContext.
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Only tag 4 is served here; every other tag throws IllegalArgumentException.
 */
public final class StoreFunction
{
    public final int tag;

    public StoreFunction(int tag) {
        this.tag = tag;
    }

    public Object apply(SQLiteDatabase database) {
        if (tag != 4)
            throw new IllegalArgumentException("No store function " + tag);
        List<SendContext> contexts = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT backend_name, priority FROM transport_contexts", null)) {
            while (cursor.moveToNext())
                contexts.add(new SendContext(cursor.getString(0), cursor.getInt(1)));
        }
        return contexts;
    }
}
