/*
 * Converts between dates and strings, epoch milliseconds, Calendar and UTC LocalDateTime.
 * Formatting by pattern goes through a per-pattern cache of SimpleDateFormat instances, and each
 * use locks the instance. Parsing in extractDateFromLongOrString tries, in order, a compact
 * digits-only format, a long, a double, and then the configured date formats from ServerConfig.
 */
package com.backendless.util;

import com.backendless.config.ServerConfig;
import com.backendless.exceptions.CommonExceptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil {
    /**
     * Formatters are cached per pattern string, so each pattern is built once and then reused by
     * later calls, one call at a time on each.
     */
    private static Map<String, SimpleDateFormat> formatters = new ConcurrentHashMap<String, SimpleDateFormat>();
    /**
     * Epoch-millisecond bounds, both inclusive, that isInValidMySQLDateRange checks against.
     */
    private static final long MIN_MYSQL_DATE = -30610223999000L;
    private static final long MAX_MYSQL_DATE = 253402300799000L;
    /**
     * Parses digit strings longer than TIMESTAMP_LENGTH, such as a 14-digit yyyyMMddHHmmss value;
     * it is shared, so parseEmbeddedFormat locks it.
     */
    private static final SimpleDateFormat EMBEDDED_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final Pattern pattern = Pattern.compile("[0-9]+");
    /**
     * Digit strings of 13 characters or fewer are read as epoch milliseconds rather than as the
     * embedded format.
     */
    private static final int TIMESTAMP_LENGTH = 13;

    public static String formatDate( Calendar cal, String format ) {
        SimpleDateFormat sdf = getSimpleDateFormat( format );
        // SimpleDateFormat keeps mutable state, so the cached instance is locked while it formats.
        synchronized( sdf ) {
            return sdf.format( cal.getTime() );
        }
    }

    private static SimpleDateFormat getSimpleDateFormat( String format ) {
        SimpleDateFormat sdf = formatters.get( format );
        // A pattern not yet cached gets a new formatter, which later calls with the same pattern
        // reuse.
        if (sdf == null) {
            sdf = new SimpleDateFormat( format );
            formatters.put( format, sdf );
        }
        return sdf;
    }

    public static boolean isInValidMySQLDateRange( Date dt ) {
        // A null date counts as in range.
        if( dt == null )
            return true;
        if( ( dt.getTime() > MAX_MYSQL_DATE ) || ( dt.getTime() < MIN_MYSQL_DATE ) )
            return false;
        else
            return true;
    }

    public static Calendar getCurrentUTC() {
        return Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
    }

    /**
     * Compares year*12+month values and adds one when the end day-of-month is later than the start
     * day-of-month. For example, start month index 0 on day 20 and end month index 2 on day 10
     * give 2-0+0 = 2; with an end day of 25 the result is 3.
     */
    public static int getMonthsDifference( Calendar from, Calendar to ) {
        int m1, m2, toBeAdded;

        m1 = from.get( Calendar.YEAR ) * 12 + from.get( Calendar.MONTH );
        m2 = to.get( Calendar.YEAR ) * 12 + to.get( Calendar.MONTH );
        toBeAdded = from.get( Calendar.DAY_OF_MONTH ) >= to.get( Calendar.DAY_OF_MONTH ) ? 0 : 1;
        return Math.abs( m2 - m1 + toBeAdded );
    }

    public static Date extractDateFromLongOrString( String value ) throws CommonExceptions {
        // A digits-only string longer than 13 characters is treated only as the embedded format,
        // and failing that format throws instead of trying the number or string paths.
        if( ( value.length() > TIMESTAMP_LENGTH ) && ( containsOnlyNumbers( value ) ) ) {
            Date date = parseEmbeddedFormat(value);
            if (date != null)
             return date;
            else
                throw new CommonExceptions( CommonExceptions.Messages.INVALID_DATE_FORMAT );
        } else {
            try {
                return new Date( Long.parseLong( value ) );
            } catch ( NumberFormatException ex ) {
                try {
                    // Strings such as "1.5E12" fail Long.parseLong but parse here; the fractional
                    // milliseconds are dropped.
                    return new Date( Double.valueOf( value ).longValue() ); //number may be fractional or out of long range
                }
                catch ( NumberFormatException ex2 ) {
                    //ignoring exception because it's a date as string
                }
            }
            // Text that is not numeric falls through to the configured formats.
            return getFromString( value );
        }
    }

    private static Date parseEmbeddedFormat(String value) {
        try {
            synchronized (EMBEDDED_DATE_FORMAT) {
                return EMBEDDED_DATE_FORMAT.parse(value);
            }
        } catch(ParseException e) {
            return null;
        }
    }

    private static boolean containsOnlyNumbers( String value ) {
        Matcher matcher = pattern.matcher( value );
        return matcher.matches();
    }

    public static String dateToString( Date dt, String format ) {
        SimpleDateFormat sdf = getSimpleDateFormat( format );
        synchronized( sdf ) {
            return sdf.format( dt );
        }
    }

    /**
     * The formatter passed in is used without a lock, and its own time zone decides the output,
     * not the calendar's.
     */
    public static String getCurrentDate( SimpleDateFormat format ) {
        Calendar cal = Calendar.getInstance( TimeZone.getDefault() );
        return format.format( cal.getTime() );
    }

    public static String dateToString( Date dt ) {
        // Uses the shared response format from ServerConfig; no lock is taken here.
        SimpleDateFormat dateFormat = ServerConfig.getInstance().getResponseDateFormat();
        return dateFormat.format( dt );
    }

    /**
     * The method is static synchronized, so all parsing through the shared configured formats is
     * serialized on the class. Formats are tried in list order, and the first that parses wins; an
     * empty list, or no match, throws INVALID_DATE_FORMAT.
     */
    public static synchronized Date getFromString( String dateString ) throws CommonExceptions {
        List<SimpleDateFormat> dateFormatList = ServerConfig.getInstance().getDateFormatList();
        for( SimpleDateFormat dateFormat : dateFormatList )
            try {
                return dateFormat.parse( dateString );
            }
            catch( ParseException e ) {
                //ignore and try other formats
            }
        throw new CommonExceptions( CommonExceptions.Messages.INVALID_DATE_FORMAT );
    }

    public static LocalDateTime toLocalDateTime(Date date) {
        return toLocalDateTime(date.getTime());
    }

    /**
     * Treats the milliseconds as UTC wall-clock time; toEpochMs reverses this exactly at
     * millisecond precision.
     */
    public static LocalDateTime toLocalDateTime(long ms) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC);
    }

    public static long toEpochMs(LocalDateTime dateTime) {
        // Any precision finer than a millisecond is dropped.
        return dateTime.toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    public static Date toDate(LocalDateTime date) {
        return new Date(date.toInstant(ZoneOffset.UTC).toEpochMilli());
    }
}
