/*
 * Exposes the java.sql date types and the Date, Time and Timestamp adapter factories, all set once
 * at class load for registration with Gson. The first static block probes for java.sql.Date with
 * Class.forName. On runtimes without that class, SQL_AVAILABLE is false and every field below
 * stays null, so callers must check before using them. Each DateType turns a parsed java.util.Date
 * into its SQL type with the same millisecond value.
 */
package sql.adapters;

import com.google.gson.internal.bind.DefaultDateTypeAdapter.DateType;
import com.google.gson.TypeAdapterFactory;

import java.sql.Date;
import java.sql.Timestamp;

public abstract class SqlTypeAdapters {
  public static final boolean SQL_AVAILABLE;

  static {
    boolean sqlAvailable = false;
    try {
      Class.forName("java.sql.Date");
      sqlAvailable = true;
    } catch (ClassNotFoundException ignored) { }
    SQL_AVAILABLE = sqlAvailable;
  }

  public static DateType sqlDateType;
  public static DateType sqlTimestampType;
  public static TypeAdapterFactory dateAdapterFactory;
  public static TypeAdapterFactory timeAdapterFactory;
  public static TypeAdapterFactory timestampAdapterFactory;

  static {
    if (SQL_AVAILABLE) {
      sqlDateType = new DateType(Date.class) {
        @Override
        protected Date deserialize(final java.util.Date date) {
          return new Date(date.getTime());
        }
      };
      sqlTimestampType = new DateType(Timestamp.class) {
        @Override
        protected Timestamp deserialize(final java.util.Date date) {
          return new Timestamp(date.getTime());
        }
      };
      dateAdapterFactory = SqlDateAdapter.FACTORY;
      timeAdapterFactory = SqlTimeAdapter.FACTORY;
      timestampAdapterFactory = SqlTimestampAdapter.FACTORY;
    } else {
      sqlDateType = null;
      sqlTimestampType = null;
      dateAdapterFactory = null;
      timeAdapterFactory = null;
      timestampAdapterFactory = null;
    }
  }
}
