/*
 * Converts Date values to and from JSON strings for one chosen Date type. Writing always uses the
 * first configured DateFormat. Reading tries every format in order, then falls back to ISO 8601,
 * and converts the parsed Date to the configured subtype.
 */
package magic;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class DateTypeAdapter extends DateAdapterBase {
  /**
   * Fixed to Date, java.sql.Date or Timestamp by checkDateType. This lets readDate pick the
   * conversion by identity.
   */
  private final Class<? extends Date> dateClass;
  /**
   * Order matters. Index 0 is the US-locale format that all output uses, and later entries are
   * only parse fallbacks. With a non-US default locale on Java 9+, the list holds three formats:
   * US, default locale, then pre-Java-9 US.
   */
  private final List<DateFormat> formats = new ArrayList<DateFormat>();

  public DateTypeAdapter(Class<? extends Date> clazz, int dateStyle, int timeStyle) {
    this.dateClass = checkDateType(clazz);
    formats.add(DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.US));
    if (!Locale.getDefault().equals(Locale.US)) {
      formats.add(DateFormat.getDateTimeInstance(dateStyle, timeStyle));
    }
    if (JavaVersion.isJava9OrLater()) {
      formats.add(PreJava9DateFormatProvider.getUSDateTimeFormat(dateStyle, timeStyle));
    }
  }

  /**
   * Same layout as the style-based constructor but pattern-based. No pre-Java-9 fallback is added
   * here, so the list holds one or two formats.
   */
  DateTypeAdapter(Class<? extends Date> clazz, String pattern) {
    this.dateClass = checkDateType(clazz);

    formats.add(new SimpleDateFormat(pattern, Locale.US));
    if (!Locale.getDefault().equals(Locale.US)) {
      formats.add(new SimpleDateFormat(pattern));
    }
  }

  /**
   * Accepts only the three exact classes; any other Date subclass is rejected at construction
   * time.
   */
  private static Class<? extends Date> checkDateType(Class<? extends Date> clazz) {
    if (clazz == Date.class || clazz == java.sql.Date.class || clazz == Timestamp.class) {
      return clazz;
    }
    throw new IllegalArgumentException("Date type must be one of " + Date.class + ", " + Timestamp.class + ", or " + java.sql.Date.class + " but was " + clazz);
  }

  public void writeDate(JsonWriter out, Date value) {
    if(value == null) {
      out.nullValue();
      return;
    }

    // DateFormat instances keep mutable state, so every use of the shared list is serialized on
    // the list itself.
    synchronized (formats) {
      DateFormat format = formats.get(0);
      out.value(format.format(value));
    }
  }

  public Date readDate(JsonReader in) {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    // Parsing always yields a java.util.Date. The subtype branches below rebuild it from its
    // millisecond value.
    Date date = parse(in.nextString());
    if (dateClass == Date.class) {
      return date;
    } else if (dateClass == Timestamp.class) {
      return new Timestamp(date.getTime());
    } else if (dateClass == java.sql.Date.class) {
      return new java.sql.Date(date.getTime());
    } else {
      // This must never happen: dateClass is guarded in the constructor.
      throw new AssertionError();
    }
  }

  private Date parse(String s) {
    synchronized (formats) {
      // The first format that parses without ParseException wins. A format that fails moves the
      // loop on to the next one.
      for (DateFormat format : formats) {
        try {
          return format.parse(s);
        } catch (ParseException e) {
        }
      }

      // ISO 8601 is the last resort. Its failure is rethrown as JsonSyntaxException carrying the
      // input text.
      try {
        return ISO8601Utils.parse(s, new ParsePosition(0));

      } catch (ParseException e) {
        throw new JsonSyntaxException(s, e);
      }
    }
  }

  /**
   * Shows the pattern when index 0 is a SimpleDateFormat, otherwise the format's class name.
   */
  @Override public String toString() {
    DateFormat defaultFormat = formats.get(0);
    if (defaultFormat instanceof SimpleDateFormat) {
      return "DefaultDateTypeAdapter(" + ((SimpleDateFormat) defaultFormat).toPattern() + ')';
    } else {
      return "DefaultDateTypeAdapter(" + defaultFormat.getClass().getSimpleName() + ')';
    }
  }

  @Override
  public void write(JsonWriter out, Object value) {
    // The cast throws ClassCastException for values that are not Dates.
    writeDate(out, (Date) value);
  }

  @Override
  public Object read(JsonReader in) {
    return readDate(in);
  }
}
