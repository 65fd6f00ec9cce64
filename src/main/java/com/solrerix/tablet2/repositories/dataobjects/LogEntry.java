/*
 * Log record with category, header, summary, details, user, client and timestamp. It renders the
 * same multi-line text either as a new string or appended to a caller's StringBuilder, and both
 * renderings format the timestamp through one shared formatter.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEntry {
    /**
     * SimpleDateFormat is not thread-safe, so this single shared instance is only used while
     * holding a lock on itself.
     */
    private final static SimpleDateFormat dateFormater = new SimpleDateFormat("MM'/'dd'/'yyyy h:mm:ss:SSS a");

    public int AutoNumber;
    public String Category;
    public String Header;
    public String Summary;
    public String Details;
    public String User;
    public int ClientID;
    public Date When;

    public String GetWhenAsString()
    {
        synchronized (dateFormater) {
            return dateFormater.format(When);
        }
    }

    /**
     * The defaults keep every text field non-null and stamp the entry with its creation time, so
     * it can be rendered at once; ClientID starts at -1.
     */
    public LogEntry()
    {
        Category = "Uncategorized";
        Header = "Log Entry";
        Summary = "No Summary";
        Details = "No Details";
        User = "User not provided";
        ClientID = -1;
        When = new Date();
    }

    @Override
    public String toString()
    {
        return Category + ", " + Header + " (" + GetWhenAsString() + "): \r\n" + Summary + ", " + User + "\r\n" + Details + "\r\n";
    }

    /**
     * Writes the same text as toString straight into sb without building an intermediate string,
     * so a layout change must be made in both places.
     */
    public void appendTo(StringBuilder sb)
    {
        sb.append(Category);
        sb.append(", ");
        sb.append(Header);
        sb.append(" (");
        sb.append(GetWhenAsString());
        sb.append("): ");
        sb.append("\r\n");
        sb.append(Summary);
        sb.append(", ");
        sb.append(User);
        sb.append("\r\n");
        sb.append(Details);
        sb.append("\r\n");
    }
}
