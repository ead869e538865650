/*
 * Supplies ready-made SQLTypeHandler instances that move values between Java objects and SQL. Each
 * handler reports the class used on the Java side (getOmeaClass) and the class expected from the
 * database (getSQLClass), writes a value into an SQLOutput, and turns a value read from the
 * database back into a Java value through resolveSQL. The literal handlers write SQL text: quoted
 * strings, bare numbers, 'Y'/'N' flags and Oracle to_date(...) calls. The "question" handlers pass
 * values as bound parameters, and the clob and blob handlers pass them to the output's putClob and
 * putBlob. The shared SimpleDateFormat instances are synchronized on at each use, and handlers for
 * State classes are built per class by createStateHandler.
 */
package torn.omea.framework.server.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import torn.omea.framework.utils.State;
import torn.omea.utils.JavaUtils;

public class SQLTypeHandlers
{
    /**
     * SQL literal written for null values by the handlers that produce text.
     */
    public static final String NULL="NULL";

    /**
     * Wraps the string in single quotes and doubles each embedded quote, so O'Brien becomes
     * 'O''Brien'. A null source throws NullPointerException at the indexOf call.
     */
    public static String formatString (final String source)
    {
        // Without any quote, wrapping is enough, so abc becomes 'abc' and no buffer is built.
        if (source.indexOf('\'')==-1)
            return '\'' + source + '\'';

        // Ten spare characters cover the two surrounding quotes and a few doubled quotes before
        // the buffer has to grow.
        StringBuffer buf= new StringBuffer(source.length()+10);
        buf.append('\'');
        for (int i = 0; i < source.length(); i++)
        {
            char c = source.charAt(i);
            if (c=='\'')
                buf.append ("''");
            else
                buf.append (c);
        }
        buf.append('\'');
        return buf.toString();
    }

//
// String - common logic
//
    public static final SQLTypeHandler stringHandler= new SQLTypeHandler()
    {
        public Class getOmeaClass()
        {
            return String.class;
        }

        public Class getSQLClass()
        {
            return String.class;
        }

        public void formatValue (final Object value, final SQLOutput output)
        {
            // A null value is written as the NULL literal, and anything else is escaped through
            // formatString.
            output.putText (value==null ? NULL : formatString ((String)value));
        }

        // String columns come back as Strings, so the value passes through unchanged.
        public Object resolveSQL (final Object sqlValue)
        {
            return sqlValue;
        }
    };

//
// Numeric - common logic
//
    private static class NumericTypeHandler implements SQLTypeHandler
    {
        /**
         * One class serves both sides because these numbers are read back in the same type they
         * are written in.
         */
        private final Class clazz;

        public Class getOmeaClass()
        {
            return clazz;
        }

        public Class getSQLClass()
        {
            return clazz;
        }

        public void formatValue (final Object value, final SQLOutput output)
        {
            // The number's toString is written as bare literal text, so Integer 42 becomes 42 with
            // no quotes.
            output.putText (value==null ? NULL : value.toString());
        }

        public Object resolveSQL (final Object value)
        {
            return value;
        }

        protected NumericTypeHandler (final Class clazz)
        {
            this.clazz= clazz;
        }
    }

//
// BigDecimal
//
    public static final SQLTypeHandler bigDecimalHandler= new NumericTypeHandler (BigDecimal.class);

//
// Double
//
    public static final SQLTypeHandler doubleHandler= new NumericTypeHandler (Double.class);

//
// Integer
//
    public static final SQLTypeHandler integerHandler= new NumericTypeHandler (Integer.class);

//
// Long
//
    public static final SQLTypeHandler longHandler= new NumericTypeHandler (Long.class);

//
// BigInteger
//
    public static final SQLTypeHandler bigIntegerHandler= new NumericTypeHandler (BigInteger.class)
    {
        // BigInteger values are read from the database as BigDecimal and converted in resolveSQL.
        public Class getSQLClass()
        {
            return BigDecimal.class;
        }

        public Object resolveSQL (final Object sqlValue)
        {
            // Only scale 0 is accepted, so 123 with scale 0 yields the BigInteger 123, while 1.5
            // (scale 1) throws. So does 1.0 with scale 1, even though it is integral.
            final BigDecimal numeric= (BigDecimal)sqlValue;
            if (numeric.scale()!=0)
                throw new RuntimeException("Cannot retrieve BigInteger value");
            return numeric.unscaledValue();
        }
    };

//
// Boolean
//
    public static final SQLTypeHandler booleanHandler= new SQLTypeHandler()
    {
        public void formatValue (final Object value, final SQLOutput output)
        {
            // Null is written as 'N', so null and false are stored the same way.
            output.putText (value==null ? "'N'" : ((Boolean)value).booleanValue() ? "'Y'" : "'N'");
        }

        public Object resolveSQL (final Object sqlValue)
        {
            // Null and non-String values read as FALSE, as does any string not exactly one
            // character long, such as "Yes". Only Y, y, T or t read as true.
            if (!(sqlValue instanceof String))
                return Boolean.FALSE;
            final String string= (String)sqlValue;
            if (string.length()!=1)
                return Boolean.FALSE;
            final char c= string.charAt(0);
            return c=='Y' || c=='y' || c=='T' || c=='t';
        }

        public Class getOmeaClass()
        {
            return Boolean.class;
        }

        // Booleans are stored as a one-character string.
        public Class getSQLClass()
        {
            return String.class;
        }
    };

//
// Date (Oracle)
//
    private static final SimpleDateFormat sqlDateFormat= new SimpleDateFormat ("dd/MM/yyyy");
    /**
     * Oracle format mask that must stay in step with the sqlDateFormat pattern, because the
     * formatted text is parsed with this mask.
     */
    private static final String sqlDateFormatString= "DD/MM/YYYY";
    public static final SQLTypeHandler oracleDateHandler= new SQLTypeHandler()
    {
        public Class getOmeaClass()
        {
            return Date.class;
        }

        public Class getSQLClass()
        {
            return java.sql.Date.class;
        }

        // Produces to_date('<dd/MM/yyyy text>', 'DD/MM/YYYY') so the database parses the date from
        // its text form.
        public void formatValue (final Object value, final SQLOutput output)
        {
            if (value==null)
            {
                output.putText (NULL);
                return;
            }
            final StringBuffer buf= new StringBuffer(64);
            buf.append("to_date('");
            synchronized (sqlDateFormat) // a SimpleDateFormat is not thread-safe
            {
                // This format overload appends straight into buf, right after the opening
                // to_date(' text. The FieldPosition argument is required by the overload.
                sqlDateFormat.format (value, buf, new FieldPosition(0));
            }
            buf.append("', '");
            buf.append(sqlDateFormatString);
            buf.append("')");
            output.putText (buf.toString());
        }

        public Object resolveSQL (final Object sqlValue)
        {
            return sqlValue;
        }
    };

//
// Time (Oracle)
//
    private static final SimpleDateFormat sqlTimeFormat= new SimpleDateFormat ("HH:mm:ss");
    /**
     * HH24 matches the 0–23 hours of the Java HH pattern, and Mi and SS are the minutes and
     * seconds.
     */
    private static final String sqlTimeFormatString= "HH24:Mi:SS";
    public static final SQLTypeHandler oracleTimeHandler= new SQLTypeHandler()
    {
        public Class getOmeaClass()
        {
            return Date.class;
        }

        public Class getSQLClass()
        {
            return Time.class;
        }

        // Same shape as the date handler, but only hours, minutes and seconds are written into the
        // to_date call.
        public void formatValue (final Object value, final SQLOutput output)
        {
            if (value==null)
            {
                output.putText (NULL);
                return;
            }
            final StringBuffer buf= new StringBuffer(64);
            buf.append("to_date('");
            synchronized (sqlTimeFormat) // a SimpleDateFormat is not thread-safe
            {
                sqlTimeFormat.format (value, buf, new FieldPosition(0));
            }
            buf.append("', '");
            buf.append(sqlTimeFormatString);
            buf.append("')");
            output.putText (buf.toString());
        }

        public Object resolveSQL (final Object sqlValue)
        {
            return sqlValue;
        }
    };

//
// Timestamp (Oracle)
//
    private static final SimpleDateFormat sqlTimestampFormat= new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");
    /**
     * The combined mask must match sqlTimestampFormat field for field.
     */
    private static final String sqlTimestampFormatString= "DD/MM/YYYY HH24:Mi:SS";
    public static final SQLTypeHandler oracleTimestampHandler= new SQLTypeHandler()
    {
        public Class getOmeaClass()
        {
            return Date.class;
        }

        public Class getSQLClass()
        {
            return Timestamp.class;
        }

        public void formatValue (final Object value, final SQLOutput output)
        {
            if (value==null)
            {
                output.putText (NULL);
                return;
            }
            final StringBuffer buf= new StringBuffer(64);
            buf.append("to_date('");
            synchronized (sqlTimestampFormat) // a SimpleDateFormat is not thread-safe
            {
                sqlTimestampFormat.format (value, buf, new FieldPosition(0));
            }
            buf.append("', '");
            buf.append(sqlTimestampFormatString);
            buf.append("')");
            output.putText (buf.toString());
        }

        public Object resolveSQL (final Object sqlValue)
        {
            return sqlValue;
        }
    };

    /**
     * Builds a handler for one State class. States are stored as their code string and read back
     * by looking the code up with State.getState, using the stateClass captured here.
     */
    public static SQLTypeHandler createStateHandler (final Class stateClass)
    {
        return new SQLTypeHandler()
        {
            public Class getOmeaClass()
            {
                return State.class;
            }

            public Class getSQLClass()
            {
                return String.class;
            }

            public void formatValue (final Object value, final SQLOutput output)
            {
                // The code goes through formatString, so quotes inside a code are escaped.
                output.putText (value==null ? NULL : formatString (((State)value).getCode()));
            }

            public Object resolveSQL (final Object sqlValue)
            {
                // The database value is cast to String, so the column must hold text.
                return State.getState (stateClass, (String)sqlValue);
            }
        };
    }

//
// Date (Parametrized)
//
    public static SQLTypeHandler questionDateHandler= new SQLTypeHandler()
    {
        public Class getOmeaClass()
        {
            return Date.class;
        }

        public Class getSQLClass()
        {
            return java.sql.Date.class;
        }

        public void formatValue (final Object value, final SQLOutput output)
        {
            // The java.util.Date is converted to java.sql.Date through its millisecond value and
            // bound as a parameter. A null value becomes a null parameter rather than the NULL
            // literal.
            output.putParameter (value == null ? null : new java.sql.Date (((Date)value).getTime()));
        }

        public Object resolveSQL (final Object value)
        {
            return value;
        }
    };

//
// Timestamp (Parametrized)
//
    public static SQLTypeHandler questionTimestampHandler= new SQLTypeHandler()
    {
        public Class getOmeaClass()
        {
            return Date.class;
        }

        public Class getSQLClass()
        {
            return Timestamp.class;
        }

        public void formatValue (final Object value, final SQLOutput output)
        {
            // Timestamp keeps the time of day that the java.sql.Date in the previous handler does
            // not.
            output.putParameter (value == null ? null : new Timestamp (((Date)value).getTime()));
        }

        public Object resolveSQL (final Object value)
        {
            return value;
        }
    };

//
// String (Parametrized)
//
    public static SQLTypeHandler questionStringHandler= new SQLTypeHandler()
    {
        public Class getOmeaClass()
        {
            return String.class;
        }

        public Class getSQLClass()
        {
            return String.class;
        }

        public void formatValue (final Object value, final SQLOutput output)
        {
            // The value is bound as it is; being a parameter, it needs no quoting or escaping.
            output.putParameter (value);
        }

        public Object resolveSQL (final Object value)
        {
            return value;
        }
    };

    public static SQLTypeHandler questionStringHandlerNoEmpty= new SQLTypeHandler()
    {
        public Class getOmeaClass()
        {
            return String.class;
        }

        public Class getSQLClass()
        {
            return String.class;
        }

        // Marker text stored in place of empty strings; resolveSQL turns it back into an empty
        // string.
        private final String uniqueText= "$// this is workaround to mssql bug: error while reading empty field";

        public void formatValue (final Object value, final SQLOutput output)
        {
            // When JavaUtils.isEmpty reports the value empty, the marker is bound instead. The
            // cast means a non-String value throws ClassCastException.
            output.putParameter (JavaUtils.isEmpty ((String)value) ? uniqueText : value);
        }

        public Object resolveSQL (final Object value)
        {
            // A stored value equal to the marker is returned as "", including text that happened
            // to match it.
            if (JavaUtils.eq (uniqueText, value))
                return "";
            return value;
        }
    };

    public static SQLTypeHandler questionBytesHandler= new SQLTypeHandler()
    {
        public Class getOmeaClass()
        {
            return byte[].class;
        }

        public Class getSQLClass()
        {
            return byte[].class;
        }

        public void formatValue (final Object value, final SQLOutput output)
        {
            // The byte array is bound directly as a parameter.
            output.putParameter (value);
        }

        public Object resolveSQL (final Object value)
        {
            return value;
        }
    };

//
// Clob
//
    public static SQLTypeHandler clobHandler= new SQLTypeHandler()
    {
        public Class getOmeaClass()
        {
            return String.class;
        }

        public Class getSQLClass()
        {
            return Clob.class;
        }

        public void formatValue (final Object value, final SQLOutput output)
        {
            // The string is handed to the output's clob channel rather than written as text or as
            // an ordinary parameter.
            output.putClob ((String)value);
        }

        public Object resolveSQL (final Object value)
        {
            return value;
        }
    };

//
// Blob
//
    public static SQLTypeHandler blobHandler= new SQLTypeHandler()
    {
        public Class getOmeaClass()
        {
            return byte[].class;
        }

        public Class getSQLClass()
        {
            return Blob.class;
        }

        public void formatValue (final Object value, final SQLOutput output)
        {
            // The byte array is handed to the output's blob channel.
            output.putBlob ((byte[])value);
        }

        public Object resolveSQL (final Object value)
        {
            return value;
        }
    };
}
