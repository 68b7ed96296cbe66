// Stand-in for the host platform (kd.bos): forward-only result set over the rows of an in-memory query.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row> {
    private final Iterator<DynamicObject> cursor;

    // stand-in: made by QueryServiceHelper.queryDataSet / QueryEntityType.getQueryDataSet
    public DataSet(List<DynamicObject> rows) {
        this.cursor = rows.iterator();
    }

    public boolean hasNext() {
        return cursor.hasNext();
    }

    public Row next() {
        return new Row(cursor.next());
    }

    public void close() {
        cursor.forEachRemaining(r -> { });
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }
}
