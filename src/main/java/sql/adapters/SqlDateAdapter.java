/*
 * Gson adapter that reads and writes java.sql.Date as text in the "MMM d, yyyy" pattern. FACTORY
 * hands out a new adapter only when the raw type is exactly java.sql.Date. For subclasses and
 * other types it returns null, so Gson keeps looking. JSON null maps to null in both directions.
 * The shared SimpleDateFormat is used only inside synchronized blocks, because that class keeps
 * mutable state and is not thread-safe. Text that cannot be parsed becomes a JsonParseException
 * naming the text and the JSON path.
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
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

final class SqlDateAdapter extends TypeAdapter {
  /**
   * Adapter factory for a Date type
   */
  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override
    public <T> TypeAdapter <T> create(final Gson gson, final TypeToken <T> typeToken) {
      return typeToken.getRawType() == Date.class ? (TypeAdapter <T>) new SqlDateAdapter() : null;
    }
  };

  /**
   * The pattern uses the default locale, so month names follow the device's language.
   */
  private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

  private SqlDateAdapter() { }

  @Override
  public void write(JsonWriter out, Object value) throws IOException {
    writeDate(out, (Date) value);
  }

  @Override
  public Date read(final JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }

    final String s = in.nextString();
    try {
      final java.util.Date parsed;
      synchronized (this) {
        parsed = format.parse(s);
      }
      return new Date(parsed.getTime());
    } catch (final ParseException e) {
      throw new JsonParseException("Failed parsing '" + s + "' as SQL Date; at path " + in.getPath(), e);
    }
  }

  public void writeDate(JsonWriter jsonWriter, Date date)
      throws IOException
  {
    if (date == null) {
      jsonWriter.nullValue();
      return;
    }
    final String value;
    synchronized (this) {
      value = format.format(date);
    }
    jsonWriter.value(value);
  }
}
