/*
 * Supplies fixed release metadata to the ReleaseInfo base class: build date, project, version,
 * build number, build host and contact details. Each getter returns a static constant, so every
 * instance reports the same values. main hands this class to JReleaseInfoViewer, which calls
 * showText when the first argument is "-t" and showInfo otherwise.
 */
package dormera;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 *
 * <p>Title: AppReleaseInfo</p>
 */
public class AppReleaseInfo extends ReleaseInfo
{
    public AppReleaseInfo ()
    {
        super();
    }

    /**
     * The build date is built from a fixed count of milliseconds since the epoch.
     */
    private static Date buildDate = new Date(1626881912849L);
    public Date getBuildDate()
    {
        // Returns the shared static Date object itself, so a caller that mutates it changes the
        // value every instance returns.
        return this.buildDate;
    }

    private static String project = "DormeRa";
    public String getProject()
    {
        return this.project;
    }

    private static String buildTimeStamp = "20210721-1738";
    public String getBuildTimeStamp()
    {
        return this.buildTimeStamp;
    }

    private static String copyright = "Example Vendor Ltd.";
    public String getCopyright()
    {
        return this.copyright;
    }

    private static String mail = "office@vendor.example";
    public String getMail()
    {
        return this.mail;
    }

    private static String version = "TS-3.2.0";
    public String getVersion()
    {
        return this.version;
    }

    private static String buildRevision = "0";
    public String getBuildRevision()
    {
        return this.buildRevision;
    }

    private static String company = "Example Vendor Ltd.";
    public String getCompany()
    {
        return this.company;
    }

    private static String buildHost = "jenkins 10.10.8.68";
    public String getBuildHost()
    {
        return this.buildHost;
    }

    private static String buildNumber = "1171";
    public String getBuildNumber()
    {
        return this.buildNumber;
    }

    private static String home = "http://www.vendor.example";
    public String getHome()
    {
        return this.home;
    }

    /**
     * Test main method.
     * @param args String []
     * @throws Exception
     */
    public static void main (String[] args) throws Exception
    {
        // Checking the length first lets an empty argument array fall through to the else branch
        // without indexing args[0].
        if (args.length != 0 && args[0].equals("-t")) // display release info as text only
        {
            // The viewer is given the class object rather than an instance.
            JReleaseInfoViewer view = new JReleaseInfoViewer (AppReleaseInfo.class);
            view.showText();
        }
        else
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer (AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
