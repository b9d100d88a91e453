/*
 * Round-trips java.sql Date, Time and Timestamp values through a Gson built from SqlTypeAdapters'
 * three factories, checks that malformed strings raise JsonParseException, and checks that the
 * date type built from a pattern reads that pattern into a java.sql.Date.
 */
package sql.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.Test;

public class SqlTypeAdaptersTest {

    /**
     * Each test instance gets one Gson holding all three factories, so every SQL type is read and
     * written through the same configuration.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(SqlTypeAdapters.dateAdapterFactory)
            .registerTypeAdapterFactory(SqlTypeAdapters.timeAdapterFactory)
            .registerTypeAdapterFactory(SqlTypeAdapters.timestampAdapterFactory)
            .create();

    @Test
    public void writesAndReadsBackSqlTypes() {
        Date date = Date.valueOf("2024-03-05");
        Time time = Time.valueOf("13:45:10");
        Timestamp timestamp = Timestamp.valueOf("2024-03-05 13:45:10");

        // Each value is written to JSON text and parsed back, and equality shows that nothing of
        // it is lost in the text form.
        assertEquals(date, gson.fromJson(gson.toJson(date), Date.class));
        assertEquals(time, gson.fromJson(gson.toJson(time), Time.class));
        assertEquals(timestamp, gson.fromJson(gson.toJson(timestamp), Timestamp.class));
        // A null Date must serialise to the JSON literal null.
        assertEquals("null", gson.toJson(null, Date.class));
    }

    @Test
    public void malformedValuesFail() {
        assertThrows(JsonParseException.class, () -> gson.fromJson("\"not a date\"", Date.class));
        // Hour 25 and minute 99 are out of range, so the Time adapter must reject this.
        assertThrows(JsonParseException.class, () -> gson.fromJson("\"25:99\"", Time.class));
    }

    @Test
    public void dateMapperBuildsSqlDateFromPattern() {
        // Only the pattern-built factory is registered here, so the read goes through it alone.
        Gson patterned = new GsonBuilder()
                .registerTypeAdapterFactory(SqlTypeAdapters.sqlDateType.createAdapterFactory("yyyy-MM-dd"))
                .create();
        Date read = patterned.fromJson("\"2024-03-05\"", Date.class);
        assertEquals(Date.valueOf("2024-03-05"), read);
    }
}
