/*
 * Gson adapter for java.sql.Time that writes and reads 12-hour clock text in the "hh:mm:ss a"
 * pattern, such as "02:30:00 PM" for 14:30. FACTORY returns an adapter only when the raw type is
 * exactly java.sql.Time. Otherwise it returns null, so Gson tries other factories. JSON null reads
 * as null, and a null Time writes JSON null. Every use of the shared SimpleDateFormat is
 * synchronized on the adapter, since that class is not thread-safe.
 */
package sql.adapters;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

final class SqlTimeAdapter extends TypeAdapter {
  /**
   * Adapter factory for a Time type
   */
  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override
    public <T> TypeAdapter <T> create(final Gson gson, final TypeToken <T> typeToken) {
      return typeToken.getRawType() == Time.class
          ? (TypeAdapter <T>) new SqlTimeAdapter()
          : null;
    }
  };

  /**
   * hh runs from 01 to 12, so the a marker is needed to tell morning from afternoon. The marker
   * text follows the default locale.
   */
  private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

  private SqlTimeAdapter() { }

  @Override
  public void write(JsonWriter out, Object value) throws IOException {
    writeTime(out, (Time) value);
  }

  @Override
  public Time read(final JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }

    final String s = in.nextString();
    try {
      synchronized (this) {
        // The Time is built inside the lock from the parsed millisecond value. Text that does not
        // match the pattern becomes a JsonParseException giving the input and the JSON path.
        final java.util.Date parsed = format.parse(s);
        return new Time(parsed.getTime());
      }
    } catch (final ParseException e) {
      throw new JsonParseException("Failed parsing '" + s + "' as SQL Time; at path " + in.getPath(), e);
    }
  }

  public void writeTime(JsonWriter jsonWriter, Time time)
    throws IOException
  {
    if (time == null) {
      jsonWriter.nullValue();
      return;
    }
    final String value;
    synchronized (this) {
      value = format.format(time);
    }
    jsonWriter.value(value);
  }
}
