/*
 * Static helpers for an Android client: string masking and URL encoding, conversion of date
 * strings between the device time zone and UTC, Java serialization with optional gzip, file
 * writing and deletion, JSON checks and a touch helper for views inside scroll views. The public
 * date converters share one path: DetermineDateFormat picks the first pattern that parses the
 * text, the parsed Date and that format go into a DateContainer, and a private converter writes it
 * out again in the target zone using the same pattern. The class holds only constants, and each
 * call builds its own formatters and streams, so calls share no state.
 */
package com.solrerix.core;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ScrollView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrerix.core.enumeration.KeyValuePair;
import com.solrerix.core.enumeration.Linq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelperMethods {
    /**
     * Line separator used by getStackTrace: a carriage return plus a line feed on every platform.
     */
    public final static String NewLine = "\r\n";

    public static final boolean ISDEBUG = true;

    // Android emulator alias for the host machine
    public static final String LocalMachineName = "10.0.2.2";

	/**
	 * Prints the throwable's full stack trace, causes included, into an in-memory writer, then
	 * turns each line feed into NewLine.
	 */
	public static String getStackTrace(Throwable throwable)
    {
        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        throwable.printStackTrace(printWriter);
        String stacktrace = result.toString();
        if(stacktrace != null)
            return stacktrace.replace("\n",NewLine);
        else
            return stacktrace;
    }

    //region "String Utils"
    public static String RemoveValueBetween(String stringToChange, String startText, String endText)
    {
        // Keeps both delimiters and drops only the text between them, and the end marker is
        // searched from startIndex. Example: "a[xyz]b" with "[" and "]" gives startIndex 1 and
        // endIndex 5, so the result is "a[" + "]b" = "a[]b". If either marker is missing, the
        // input comes back unchanged.
        int startIndex = stringToChange.indexOf(startText);
        if (startIndex == -1)
        {
            return stringToChange;
        }
        int endIndex = stringToChange.indexOf(endText, startIndex);
        if (endIndex == -1)
        {
            return stringToChange;
        }

        return stringToChange.substring(0, startIndex + startText.length()) + stringToChange.substring(endIndex);
    }

    /**
     * Trims the value to the the specified mask.
     * @param value The value.
     * @param mask The mask value to trim the value to.
     * @return String Trimmed value
     */
    public static String TrimToMask(double value, String mask) {
        // Cuts the extra decimal digits without rounding. Example: value 3.14159 with mask "0.00"
        // gives maskPrecision 4-1-1 = 2 and valuePrecision 7-1-1 = 5, so 3 characters go and the
        // result is "3.14".
        String valueText = String.valueOf(value);
        int maskPrecision = mask.length() -  mask.indexOf('.') - 1;
        int valuePrecision = valueText.length() - valueText.indexOf('.') - 1;
        // When the mask ends with its decimal point (maskPrecision 0), one more character is cut
        // so the trailing point goes too: 3.5 with mask "0." gives "3".
        if (valuePrecision > maskPrecision)
            return valueText.substring(0,valueText.length() - (valuePrecision - maskPrecision) - (maskPrecision == 0 ? 1 : 0));
        return valueText;
    }

    /**
     * Like RemoveValueBetween, but each character between the markers is replaced by MaskChar, so
     * the length stays the same: "pw=abc;x" with "pw=", ";" and '*' gives "pw=***;x". If a marker
     * is missing, the input comes back unchanged.
     */
    public static String MaskValueBetween(String stringToChange, String startText, String endText, char MaskChar)
    {
        int startIndex = stringToChange.indexOf(startText);
        if (startIndex == -1)
        {
            return stringToChange;
        }
        int endIndex = stringToChange.indexOf(endText, startIndex);
        if (endIndex == -1)
        {
            return stringToChange;
        }

        int maskStartIndex = startIndex + startText.length();

        String maskedString = "";
        for (int i = maskStartIndex; i < endIndex; i++){
            maskedString += MaskChar;
        }

        String maskedURL = stringToChange.substring(0, maskStartIndex) + maskedString + stringToChange.substring(endIndex);
        return maskedURL;
    }

    /**
     * Builds one KeyValuePair per key, following the HashMap's iteration order, which has no
     * defined sequence. An empty map gives an empty list.
     */
    public static <KeyType, ValueType> ArrayList<KeyValuePair<KeyType, ValueType>> convertToKVPList(HashMap<KeyType, ValueType> Map)
    {
        ArrayList<KeyValuePair<KeyType, ValueType>> list = new ArrayList<>();
        for (KeyType key: Map.keySet())
        {
            list.add(new KeyValuePair<KeyType, ValueType>(key, Map.get(key)));
        }

        return list;
    }

    public static boolean IsHTML(String responseBody)
    {
        boolean IsHtmlMarkup = false;

        if (responseBody != null && !TextUtils.isEmpty(responseBody))
        {
            // Only the first 3000 characters are scanned, and the markers are matched
            // case-sensitively, so "<HTML>" or a doctype further in is not detected.
            String substring = responseBody.substring(0, Math.min(3000, responseBody.length()));
            if (substring.contains("<!DOCTYPE html") || substring.contains("<html>"))
            {
                IsHtmlMarkup = true;
            }
        }

        return IsHtmlMarkup;
    }

    public static String GetMimeTypeFromString(String url)
    {
        String type = "*/*";

        //Drop a trailing encoded '?' before reading the extension
        String TempURL = RemoveJsonFormatParam(url);
        String SearchString = "%3F";

        if (TempURL.endsWith(SearchString))
            TempURL = TempURL.substring(0, TempURL.length() - SearchString.length());

        MimeTypeMap mime = MimeTypeMap.getSingleton();

        if (mime.hasExtension(MimeTypeMap.getFileExtensionFromUrl(TempURL)))
            type = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(TempURL));

        return type;
    }

    public static String GetFileName(String url)
    {
        // String.split drops trailing empty pieces, so "a/b/" yields "b". A URL without '/' is
        // returned whole.
        String[] segments = url.split("/");
        String ReturnName = segments[segments.length-1];
        //Strip encoded spaces from the file name
        ReturnName = ReturnName.replace("%20", "");
        // Encoded spaces are removed, not decoded: "dir/my%20file.txt" becomes "myfile.txt".
        return ReturnName;
    }

    /**
     * True only for whole numbers within the long range, with an optional sign: "12" and "-3"
     * pass, while "1.5", "" and values beyond the long range fail through the caught exception.
     */
    public static boolean IsNumeric(String value) {
        try {
            Long.parseLong(value);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
    //endregion

	//region Time Zone Stuffs

    private static String ConvertDateFieldToUTCTimezone(DateContainer container, int year)
    {
        // Returns the date in the container's own pattern, shifted to UTC and with its year forced
        // to year. A null container or a parse failure gives null.
        if (container == null)
            return null;

        // settingDate is the container's own format object, so the zone set below stays on it
        // after the call. date2 is a fresh object built from the same pattern, so its UTC zone
        // does not spread to the container's format.
        SimpleDateFormat settingDate = container.GetDateFormat();
        DateFormat date2 = new SimpleDateFormat(container.GetDateFormat().toPattern());

        //Re-read the date in the device time zone, then write it out as a UTC string
        settingDate.setTimeZone(TimeZone.getDefault());
        date2.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // Formatting and then parsing drops anything the pattern cannot show, such as
            // milliseconds for the patterns without SSS.
            Date date = settingDate.parse(settingDate.format(container.GetDate()));
            // Date.setYear takes the year minus 1900.
            date.setYear(year - 1900);
            return date2.format(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String ConvertTimeFieldToUTCTimezone(DateContainer container)
    {
        // Time-only counterpart of the date converter: the result carries the UTC time of day and
        // a fixed date part. A null container or a parse failure gives null.
        if (container == null)
            return null;

        SimpleDateFormat settingDate = container.GetDateFormat();
        DateFormat date2 = new SimpleDateFormat(container.GetDateFormat().toPattern());

        //Re-read the time in the device time zone, write it out in UTC,
        //then replace the date part with the 1900-01-01 placeholder used for time-only values
        settingDate.setTimeZone(TimeZone.getDefault());
        date2.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date date = settingDate.parse(settingDate.format(container.GetDate()));
            // The year is set to the current one before conversion, so the offset applied is the
            // one in effect for that month and day this year.
            date.setYear(Calendar.getInstance().get(Calendar.YEAR) - 1900);
            String formatted = date2.format(date);
            // substring(0,10) is the yyyy-MM-dd part for the ISO patterns. replace swaps every
            // occurrence of it for 1900-01-01 and keeps the UTC time that follows.
            formatted = formatted.replace(formatted.substring(0,10), "1900-01-01");
            return formatted;
        } catch (ParseException e) {
            return null;
        }
    }

    private static String ConvertTimeFieldToDeviceTimezone(DateContainer container)
    {
        // Converts a UTC value to the device zone and writes it in the container's pattern, with
        // the current year. A null container or a parse failure gives null.
        if (container == null)
            return null;

        SimpleDateFormat settingDate = container.GetDateFormat();
        DateFormat date2 = new SimpleDateFormat(container.GetDateFormat().toPattern());

        //Re-read the time as UTC, move it to the current year and write it out in the device time zone
        settingDate.setTimeZone(TimeZone.getDefault());
        date2.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // date2 carries the UTC zone, so this round trip keeps the instant but trims it to the
            // pattern's precision. settingDate, now set to the device zone, then writes the
            // result.
            Date date = date2.parse(date2.format(container.GetDate()));
            date.setYear(Calendar.getInstance().get(Calendar.YEAR) - 1900);
            return settingDate.format(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Returns the current hour and minute, with seconds zeroed, as a Date without its date part.
     * Formatting to HH:mm:ss and parsing back leaves SimpleDateFormat's defaults for the missing
     * day fields, read in the device time zone.
     */
    public static Date GetCurrentTimeWithNoDate()
    {
        SimpleDateFormat date = new SimpleDateFormat("HH:mm:ss");
        // The deprecated Date constructor takes the year minus 1900 and a zero-based month, which
        // matches the Calendar fields passed in.
        Date currentDate = new Date(Calendar.getInstance().get(Calendar.YEAR) - 1900, Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), 0);
        try {
            currentDate = date.parse(date.format(currentDate));
        } catch (ParseException e) {}

        return currentDate;
    }

    public static SimpleDateFormat DetermineDateFormat(String dateString)
    {

        // A new list of formats is built on each call, so the returned instance belongs to the
        // caller, and the converters can change its time zone without affecting other calls.
        List<SimpleDateFormat> formats = new ArrayList<SimpleDateFormat>() {
            {
                add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));      // ISO 8601
                add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"));      // ISO 8601
                add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"));      // ISO 8601
                add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"));       // ISO 8601
                add(new SimpleDateFormat("MM/dd/yy HH:mm:ss a"));
                add(new SimpleDateFormat("MM/dd/yy HH:mm:ss aa"));

            }
        };

        // Order matters. SimpleDateFormat.parse(String) succeeds when only a leading part of the
        // text matches, so the millisecond patterns are tried first; otherwise text such as
        // "...T10:00:00.123" would match the pattern without SSS and lose its milliseconds when
        // formatted again.
        for (SimpleDateFormat format : formats) {
            try {
                format.parse(dateString);
                return format;
            } catch (Exception pe) {}
        }

        // Returns null when no pattern parses the text.
        return null;
    }

    public static String ConvertUTCTimeToLocalTime(String timeToConvert)
    {
        if (timeToConvert == null)
            return null;

        // The input's own pattern is reused for the output, so the result keeps the input's
        // layout.
        SimpleDateFormat date2 = DetermineDateFormat(timeToConvert);
        if (date2 == null)
            return null;
        try {
            // The zone is set before parsing so that the text is read as UTC rather than as device
            // time.
            date2.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date3 = date2.parse(timeToConvert);
            DateContainer container = new DateContainer();
            container.SetDate(date3);
            container.SetDateFormat(date2);
            return ConvertTimeFieldToDeviceTimezone(container);

        } catch (ParseException e) {
            return null;
        }
    }

    public static String ConvertLocalDateToUTCDate(String timeToConvert, String dataField)
    {
        if (timeToConvert == null)
            return null;

        SimpleDateFormat date2 = DetermineDateFormat(timeToConvert);
        if (date2 == null)
            return null;
        try {
            Date date3 = date2.parse(timeToConvert);
            DateContainer container = new DateContainer();
            container.SetDate(date3);
            container.SetDateFormat(date2);
            // Only fields whose name contains DATE, in any case, are converted here, and
            // ConvertLocalTimeToUTCTime handles the rest. For a given field, at most one of the
            // two returns a value. The parsed year is passed back in, so the year is kept.
            if (dataField.toUpperCase().contains("DATE"))
                return ConvertDateFieldToUTCTimezone(container, container.GetDate().getYear() + 1900);
            else
                return null;
        } catch (ParseException e) {
            return null;
        }
    }

    public static String ConvertLocalTimeToUTCTime(String timeToConvert, String dataField)
    {
        if (timeToConvert == null)
            return null;

        SimpleDateFormat date2 = DetermineDateFormat(timeToConvert);
        if (date2 == null)
            return null;
        try {
            // No zone is set on the format, so the text is read in the device zone before
            // ConvertTimeFieldToUTCTimezone shifts it.
            Date date3 = date2.parse(timeToConvert);
            DateContainer container = new DateContainer();
            container.SetDate(date3);
            container.SetDateFormat(date2);
            if (!dataField.toUpperCase().contains("DATE"))
                return ConvertTimeFieldToUTCTimezone(container);
            else
                return null;
        } catch (ParseException e) {
            return null;
        }
    }

    public static String ReplaceDummyDataFromServerIfStringIsDate(String result)
    {
        // A non-null result here only means the text matched one of the DetermineDateFormat
        // patterns. Any other text is returned untouched.
        if (HelperMethods.ConvertUTCTimeToLocalTime(result) == null)
            return result;

        boolean IsDummyDate = result.startsWith("1900-01");

        // A 1970-01 placeholder keeps its year, and it is converted to local time only when it
        // ends with Z.
        boolean IsAnotherDummyDate = result.startsWith("1970-01");

        // String.replace swaps each "1900" in the text for the current year, not only the leading
        // one.
        if (IsDummyDate)
            result = result.replace("1900", Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));

        //If date/time is dummy and has a trailing Z (UTC), then convert it to a local time
        if ((IsDummyDate || IsAnotherDummyDate) && result.endsWith("Z"))
            result = HelperMethods.ConvertUTCTimeToLocalTime(result);
        return result;
    }
	//endregion

    public static String convertStreamToString(java.io.InputStream is) {
        // The \A delimiter matches only at the start of the input, so the whole stream is read as
        // one token, and an empty stream gives "". Bytes are decoded with the platform default
        // charset.
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Check params to see if they are equal can handle nulls
     * @param arg1 A
     * @param arg2 B
     * @param <T> type of arg1 and arg2
     * @return true if A==B or null==null
     */
    public static <T> boolean isEqual(T arg1, T arg2)
    {
        if (arg1 == null && arg2 == null)
        {
            return true;
        }
        else if((arg1 == null && arg2 != null) || (arg1 != null && arg2 == null))
        {
            return false;
        }
        else
        {
            // Both arguments are non-null here, so equality is whatever arg1.equals defines.
            return arg1.equals(arg2);
        }
    }

    //Formats epoch milliseconds as a date string in the device timezone
    public static String ConvertStringToDate(String aDate) {

        // aDate must be a decimal count of epoch milliseconds, or Long.parseLong throws
        // NumberFormatException. The result is that instant in the device zone, written as
        // MM/dd/yyyy h:mm:ss aa.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy h:mm:ss aa");

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(aDate));
        String TimeDate = formatter.format(cal.getTime());

        SimpleDateFormat formatterIn = new SimpleDateFormat("MM/dd/yyyy h:mm:ss aa");
        if (TimeDate.toString().toUpperCase().endsWith("Z"))
            formatterIn.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat formatterOut = new SimpleDateFormat("MM/dd/yyyy h:mm:ss aa");

        formatterOut.setTimeZone(TimeZone.getDefault());

        Date date = null;
        try {
            date = formatterIn.parse(TimeDate);
        } catch (Exception e) {
            date = null;
        }
        return formatterOut.format(date);

    }

    public static String UnGZip(InputStream inputStream) throws IOException
    {
        // The GZIPInputStream constructor reads the gzip header, so input that is not gzip fails
        // there with an IOException. try-with-resources closes the gzip stream, which also closes
        // the stream it wraps.
        try (GZIPInputStream gzipStream = new GZIPInputStream(inputStream)) {
            return convertStreamToString(gzipStream);
        }
    }

    public static String UnGZip(HttpEntity httpEntity) throws IOException {
        // Decompresses the entity's content stream, so the entity body must be gzip data.
        return UnGZip(httpEntity.getContent());
    }

    public static <T> T deepCopy(T object) throws IOException, ClassNotFoundException
    {
        // Copies by serializing without gzip and reading the bytes back, so every object in the
        // graph must be Serializable. The cast to T is unchecked.
        return (T)ConvertBlobToObject(ConvertToBlob(object, false), false);
    }

    public static byte[] ConvertToBlob(Object object, boolean ShouldZip) throws IOException
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        OutputStream innerStream = byteArrayOutputStream;
        if (ShouldZip)
            innerStream = new GZIPOutputStream(byteArrayOutputStream);
        // When zipping, the object stream writes through the gzip stream into the byte buffer.
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(innerStream);
        objectOutputStream.writeObject(object);
        // Closing first flushes the object stream and, when zipping, writes the gzip trailer.
        // Reading the buffer before this would give truncated bytes.
        objectOutputStream.close();

        byte[] memBlob = byteArrayOutputStream.toByteArray();
        innerStream.close();
        byteArrayOutputStream.close();
        return memBlob;
    }

    public static Object ConvertBlobToObject(byte[] memBlob, boolean isGZipped) throws IOException, ClassNotFoundException
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(memBlob);
        InputStream innerStream = bis;
        // isGZipped must match the ShouldZip used in ConvertToBlob; a mismatch fails with an
        // IOException while the stream header is read.
        if (isGZipped)
            innerStream = new GZIPInputStream(bis);

        ObjectInputStream ois = new ObjectInputStream(innerStream);
        Object restoredData = ois.readObject();
        ois.close();
        innerStream.close();
        bis.close();
        return restoredData;
    }

    public static void WriteStreamToFile(InputStream Source, File Destination) throws IOException {
        try {
            // FileOutputStream overwrites an existing Destination. If the file cannot be opened,
            // the IOException propagates, and the outer finally still closes Source.
            OutputStream output = new FileOutputStream(Destination);
            try {

                byte[] buffer = new byte[1024]; // buffer size

                int c = 0;
                // Copies in 1024-byte chunks until read returns -1.
                while ((c = Source.read(buffer)) != -1) {
                    output.write(buffer, 0, c);
                }
                output.flush();
            } catch (Exception e) {
                // Failures while copying or closing come out as a RuntimeException wrapping the
                // cause, not as an IOException.
                throw new RuntimeException(e);
            } finally {
                try {
                    output.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        } finally {
            // Source is closed whatever happens, so callers cannot reuse it after this call.
            Source.close();
        }
    }

    public static void WriteByteArrayToFile(byte[] Source, File Destination) throws IOException {
        // Wraps the array in a stream so that it goes through the same copy path.
        WriteStreamToFile(new ByteArrayInputStream(Source), Destination);
    }

    /**
     * Works depth-first: each child directory is emptied recursively, each file is deleted
     * directly, and then the directory itself goes through Delete. A path that does not exist
     * returns quietly.
     */
    public static void deleteDirectoryOrFile(File dir) {
        if (!dir.exists())
            return;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File f = new File(dir, children[i]);
                if (f.isDirectory())
                    deleteDirectoryOrFile(f);
                else
                    f.delete();
            }
        }

        Delete(dir);
    }

    private static void Delete(File dir)
    {

        // The entry is first renamed to its own path with the current millisecond count appended,
        // and the renamed entry is then deleted.
        File to = new File(dir.getAbsolutePath() + System.currentTimeMillis());
        dir.renameTo(to);
        to.delete();
    }

    public static String EncodeURLUnsafeCharacters(String URL) // "\<>#%{}|\\^~[]`"
    {
        if (URL == null)
            return null;

        //NOTE: Because we search and replace in order, percent then double-quotes..., we must search for percent first

        String encodeString = URL;

        // Example: "a b%" becomes "a b%25" here and "a%20b%25" after the space step; if percent
        // came last, that %20 would become %2520.
        encodeString = encodeString.replace("%", "%25");
        encodeString = encodeString.replace("\"", "%22");
        encodeString = encodeString.replace(" ", "%20");
        encodeString = encodeString.replace("<", "%3C");
        encodeString = encodeString.replace(">", "%3E");
        encodeString = encodeString.replace("#", "%23");
        encodeString = encodeString.replace("{", "%7B");
        encodeString = encodeString.replace("}", "%7D");
        encodeString = encodeString.replace("|", "%7C");
        encodeString = encodeString.replace("\\", "%5C");
        encodeString = encodeString.replace("^", "%5E");
        encodeString = encodeString.replace("~", "%7E");
        encodeString = encodeString.replace("[", "%5B");
        encodeString = encodeString.replace("]", "%5D");
        encodeString = encodeString.replace("`", "%60");

        return encodeString;
    }

    public static String EncodeURLReservedCharacters(String URL) //"$&+,/:;=?@"
    {
        if (URL == null)
            return null;

        String encodeString = URL;

        // '%' is left untouched, so escapes made by EncodeURLUnsafeCharacters survive. Example:
        // "a=b&c" becomes "a%3Db%26c".
        encodeString = encodeString.replace("$", "%24");
        encodeString = encodeString.replace("&", "%26");
        encodeString = encodeString.replace("+", "%2B");
        encodeString = encodeString.replace(",", "%2C");
        encodeString = encodeString.replace("/", "%2F");
        encodeString = encodeString.replace(":", "%3A");
        encodeString = encodeString.replace(";", "%3B");
        encodeString = encodeString.replace("=", "%3D");
        encodeString = encodeString.replace("?", "%3F");
        encodeString = encodeString.replace("@", "%40");

        return encodeString;
    }

    public static String formatMilliseconds(int aMilliseconds)
    {

        // Example: 3723004 gives ms 4, sec 3723 % 60 = 3, min 62 % 60 = 2 and hr 1, so the result
        // is "1h 2m 3s 4ms".
        int ms = aMilliseconds % 1000;
        int sec = (aMilliseconds / 1000) % 60;
        int min = (aMilliseconds / (1000 * 60)) % 60;
        int hr = (aMilliseconds / (1000 * 60 * 60));

        String message = "";
        boolean addedHours = false;
        boolean addedMinutes = false;

        if (hr > 0) {
            message += hr + "h ";
            addedHours = true;
        }

        // Once a larger unit is shown, the smaller ones appear even when zero: 3600000 gives "1h
        // 0m 0s 0ms", while 500 gives just "500ms".
        if (addedHours || min > 0) {
            message += min + "m ";
            addedMinutes = true;
        }

        if (addedMinutes || sec > 0) {
            message += sec + "s ";
        }

        message += ms + "ms";

        return message;
    }

    /**
     * A null collection counts as empty.
     */
    public static <T> boolean IsEmpty( Collection<T> aList ) {
        if ( aList == null ) {
            return true;
        }
        else {
            return ( aList.size() == 0 );
        }
    }

    /**
     * Map version of the check; a null map also counts as empty.
     */
    public static <T,V> boolean IsEmpty( Map<T,V> aMap ) {
        if ( aMap == null ) {
            return true;
        }
        else {
            return ( aMap.size() == 0 );
        }
    }

    //For webviews inside scrollable views that easily wont scroll
    public static void AllowChildScrollView(View view){
        // Walks up from the given view through each View parent and asks every ScrollView among
        // them to stop or resume intercepting touches. The walk ends at the first parent that is
        // not a View.
        final IActionTG<View,Boolean> blockParentScrolling = (parent, block) -> {
            View tempParent = parent;
            while (tempParent.getParent() != null && tempParent.getParent() instanceof View) {
                // if this parent is scrollable, disable its touch
                if (tempParent.getParent() instanceof ScrollView) {
                    tempParent.getParent().requestDisallowInterceptTouchEvent(block);
                }
                tempParent = (View) tempParent.getParent();
            }
        };

        // Replaces any touch listener already set on the view. Blocking starts on ACTION_DOWN and
        // is lifted on ACTION_UP or ACTION_CANCEL. Returning false lets the view still handle
        // every event itself.
        view.setOnTouchListener( (v, event) -> {

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                   blockParentScrolling.Do(v,true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    blockParentScrolling.Do(v, false);
                }
                return false;
            });
    }

    /**
     * Parsed once, when the class loads, from the #RRGGBB form.
     */
    public static final int SolrerixGreen = Color.parseColor("#9CCB48");


    public static void SortPropertiesForXML(ArrayList<String> list)
    {
        // Sorts alphabetically first, then moves the named entries in successive calls, so the
        // order of these calls decides how those names end up relative to each other.
        Linq.Sort(list);
        Linq.MoveItemToTop(list, "UserFriendlyUniqueValue");
        Linq.MoveItemToTop(list, "PropertiesThatAreDynamicallyReadonly");
        Linq.MoveItemToTop(list, "PresetID");
        Linq.MoveItemToTop(list, "ObjectCanBeEdited");
        Linq.MoveItemToTop(list, "ObjectCanBeDeleted");
        Linq.MoveItemToTop(list, "HasChildRecords");
        Linq.MoveItemToTop(list, "DataUrl");
        Linq.MoveItemToTop(list, "BrokenRulesDisplayString");
    }

    //Returns true if Jackson can parse the string as a JSON tree
    public static boolean StringIsValidJSON(String jsonString)
    {
        //TEST for JSON
        try {
            // Builds a new ObjectMapper on each call. Only IOException, which covers Jackson's
            // parse errors, maps to false.
            ObjectMapper mapper = new ObjectMapper();
            mapper.readTree(jsonString);
            return true;
        }
        catch(IOException ex) {
            return false;
        }
    }

    //Try to format the json string so its more legible for the log
    public static String FormatJsonObjectForLogging(String jsonString)
    {
        // Jackson validates the text first, then org.json tries an object and then an array,
        // indenting by one space. Valid JSON that is neither, such as a bare number, comes back
        // unchanged.
        if (jsonString == null || jsonString.isEmpty() || !HelperMethods.StringIsValidJSON(jsonString))
            return jsonString;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonString = jsonObject.toString(1);
        } catch (JSONException e) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                jsonString = jsonArray.toString(1);
            } catch (Exception e1) {}
        }
        return jsonString;
    }

    public static String RemoveJsonFormatParam(String url)
    {
        // Only the first matching form, checked in this order, is removed, though every occurrence
        // of that form goes. Example: "h/p?format=json&id=5" loses "?format=json" and becomes
        // "h/p&id=5".
        if (url.contains("?format=json"))
            url = url.replace("?format=json", "");
        else if (url.contains("&format=json"))
            url = url.replace("&format=json", "");
        else if (url.contains("format=json"))
            url = url.replace("format=json", "");

        // A URL left with '&' but no '?' has its first '&' turned into '?', which finishes the
        // example as "h/p?id=5". This also happens when nothing was removed.
        if (url.contains("&") && !url.contains("?"))
            url = url.replaceFirst("&", "?");

        return url;
    }
}
