/*
 * Gson adapter for java.sql.Timestamp that hands all work to the adapter the Gson instance has for
 * java.util.Date, so timestamps use whatever date format is configured there. Reading turns the
 * returned Date into a Timestamp with the same millisecond value and keeps null as null. Writing
 * passes the Timestamp straight to the date adapter, which works because Timestamp is a Date
 * subclass. FACTORY answers only for exactly Timestamp and returns null for every other type.
 */
package sql.adapters;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

class SqlTimestampAdapter extends TypeAdapter {

  /**
   * Adapter factory for a Timestamp type
   */
  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override
    public <T> TypeAdapter <T> create(final Gson gson, final TypeToken <T> typeToken) {
      if (typeToken.getRawType() == Timestamp.class) {
        final TypeAdapter <Date> dateTypeAdapter = gson.getAdapter(Date.class);
        return (TypeAdapter <T>) new SqlTimestampAdapter(dateTypeAdapter);
      }
      return null;
    }
  };

  private final TypeAdapter dateAdapter;

  private SqlTimestampAdapter(final TypeAdapter dateAdapter) {
    this.dateAdapter = dateAdapter;
  }

  @Override
  public void write(JsonWriter out, Object value)
      throws IOException
  {
    writeTimestamp(out, (Timestamp) value);
  }

  @Override
  public Timestamp read(final JsonReader in) throws IOException {
    final Date createdDate = (Date) dateAdapter.read(in);
    return createdDate != null ?
        new Timestamp(createdDate.getTime())
        : null;
  }

  public void writeTimestamp(JsonWriter jsonWriter, Timestamp timestamp)
    throws IOException
  {
    dateAdapter.write(jsonWriter, timestamp);
  }
}
