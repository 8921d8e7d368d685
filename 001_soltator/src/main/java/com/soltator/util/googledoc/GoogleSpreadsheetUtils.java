/*
 * Reads, appends, deletes and updates rows of a named worksheet in a Google spreadsheet through
 * the GData spreadsheet API. Each public operation builds a fresh authenticated service with
 * newService, then finds the worksheet with getWorksheet, which scans the account's spreadsheet
 * feed and then that spreadsheet's worksheets for exact title matches. query, delete and update
 * send a structured spreadsheet query to the worksheet's list feed and act on every returned row,
 * while write inserts one new row. Column names given to write and update pass through toValidXml
 * first. Calls share no state beyond the logger and the metafeed URL.
 */
package com.soltator.util.googledoc;

import com.soltator.util.Loggers;
import com.google.gdata.client.spreadsheet.ListQuery;
import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.spreadsheet.ListEntry;
import com.google.gdata.data.spreadsheet.ListFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class GoogleSpreadsheetUtils {

    private static final Logger LOG = Loggers.getLogger(GoogleSpreadsheetUtils.class);

    /**
     * Feed of the spreadsheets visible to the logged-in user; getWorksheet fetches it again on
     * every call.
     */
    private static final String METAFEED_URL = "https://spreadsheets.google.com/feeds/spreadsheets/private/full";

    /**
     * Runs a spreadsheet query against the given worksheet and reads the requested fields of each matching row.
     * 
     * @return a list of maps, one per matching row, keyed by the requested field names
     * @throws IOException, UnknownHostException if cannot access the google doc
     */
    public static List<Map<String, String>> query(GoogleCredentials credentials, String spreadsheetName, String worksheetName, String query, List<String> fields) 
            throws AuthenticationException, MalformedURLException, IOException, ServiceException, UnknownHostException 
    {
        LOG.info("Querying google spreadsheet "+spreadsheetName+":"+worksheetName+"; query='"+query+"'; fieldToRetrieve="+fields);
        // Each operation logs in anew; no session is kept between calls.
        SpreadsheetService service = newService(credentials);
        WorksheetEntry worksheet = getWorksheet(service, spreadsheetName, worksheetName);
        if (worksheet == null) {
            throw new IllegalArgumentException("Worksheet not found: "+spreadsheetName+", "+worksheetName);
        }
        
        ListQuery gquery = new ListQuery(worksheet.getListFeedUrl());
        gquery.setSpreadsheetQuery(query);
        
        ListFeed queryFeed = service.query(gquery, ListFeed.class);
        
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        // Every row's map gets one key per requested field, whether or not that row has a value
        // for it.
        for (ListEntry entry : queryFeed.getEntries()){
            Map<String, String> rowData = new HashMap<String, String>();
            for (String field : fields) {
                // Field names are used as given here, not passed through toValidXml, so callers
                // must already use the list-feed form of the column name.
                rowData.put(field, entry.getCustomElements().getValue(field));
            }
            result.add(rowData);
        }
        
        LOG.info("Read from google spreadsheet "+spreadsheetName+":"+worksheet.getTitle().getPlainText());
        return result;
    }

    /**
     * Appends a new row; the keys of vals are the column names.
     * Spaces and dots in column names are replaced by dashes.
     * 
     * @throws IOException, UnknownHostException if cannot access the google doc
     */
    public static void write(GoogleCredentials credentials, String spreadsheetName, String worksheetName, Map<String, ? extends Object> vals) 
            throws AuthenticationException, MalformedURLException, IOException, ServiceException, UnknownHostException 
    {
        LOG.info("Inserting into google spreadsheet "+spreadsheetName+":"+worksheetName);
        SpreadsheetService service = newService(credentials);
        WorksheetEntry worksheet = getWorksheet(service, spreadsheetName, worksheetName);
        
        ListEntry newEntry = new ListEntry();
        for (Map.Entry<String, ? extends Object> entry : vals.entrySet()) {
            // Example: the key " Host name.v2 " is trimmed to "Host name.v2" and becomes the
            // column "Host-name-v2".
            String key = toValidXml(entry.getKey().trim());
            // String concatenation turns any value into text, so a null value is written as the
            // text "null" and a number as its decimal form, then trimmed.
            String value = (""+entry.getValue()).trim();
            // Only changes the local entry; nothing is sent until insert.
            newEntry.getCustomElements().setValueLocal(key, value);
        }
        
        service.insert(worksheet.getListFeedUrl(), newEntry);
        
        LOG.info("Inserted into google spreadsheet "+spreadsheetName+":"+worksheet.getTitle().getPlainText());
    }
    
    /**
     * Deletes all rows matching the spreadsheet query.
     *    
     * @return the number of rows deleted
     * @throws IOException, UnknownHostException if cannot access the google doc
     */
    public static int delete(GoogleCredentials credentials, String spreadsheetName, String worksheetName, String query) 
            throws AuthenticationException, MalformedURLException, IOException, ServiceException, UnknownHostException 
    {
        LOG.info("Deleting from google spreadsheet "+spreadsheetName+":"+worksheetName+"; query="+query);
        SpreadsheetService service = newService(credentials);
        WorksheetEntry worksheet = getWorksheet(service, spreadsheetName, worksheetName);
        
        ListQuery gquery = new ListQuery(worksheet.getListFeedUrl());
        gquery.setSpreadsheetQuery(query);
        
        ListFeed queryFeed = service.query(gquery, ListFeed.class);
        
        int removeCount = 0;
        // Each matching row is deleted with its own request; if one fails, rows already deleted
        // stay deleted and the exception propagates without a count.
        for (ListEntry existingEntry : queryFeed.getEntries()){
            existingEntry.delete();
            removeCount++;
        }
        
        LOG.info("Deleted "+removeCount+" rows of google spreadsheet "+spreadsheetName+":"+worksheet.getTitle().getPlainText());
        return removeCount;
    }
    
    /**
     * Sets the given column values on all rows matching the spreadsheet query.
     * Spaces and dots in column names are replaced by dashes.
     * 
     * @return the number of rows updated
     * @throws IOException, UnknownHostException if cannot access the google doc
     */
    public static int update(GoogleCredentials credentials, 
            String spreadsheetName, String worksheetName, String query, Map<String, ? extends Object> vals) 
            throws AuthenticationException, MalformedURLException, IOException, ServiceException, UnknownHostException 
    {
        LOG.info("Updating google spreadsheet "+spreadsheetName+":"+worksheetName);
        SpreadsheetService service = newService(credentials);
        WorksheetEntry worksheet = getWorksheet(service, spreadsheetName, worksheetName);
        if (worksheet == null)
            throw new IllegalArgumentException("Worksheet not found: " + spreadsheetName + ", " + worksheetName);

        ListQuery gquery = new ListQuery(worksheet.getListFeedUrl());
        gquery.setSpreadsheetQuery(query);

        ListFeed queryFeed = service.query(gquery, ListFeed.class);

        int updateCount = 0;
        // All columns of a row are set locally first and then sent in one update() per row, so the
        // returned count is of rows, not cells; no matches means no update requests and a result
        // of 0.
        for (ListEntry existingEntry : queryFeed.getEntries()) {
            for (Map.Entry<String, ? extends Object> entry : vals.entrySet()) {
                String key = toValidXml(entry.getKey().trim());
                String value = ("" + entry.getValue()).trim();
                existingEntry.getCustomElements().setValueLocal(key, value);
            }
            existingEntry.update();
            updateCount++;
        }

        LOG.info("Updated " + updateCount + " rows of google spreadsheet " + spreadsheetName + ":" + worksheet.getTitle().getPlainText());
        return updateCount;
    }
    
    /**
     * Replaces only spaces and dots with dashes; letter case and every other character are left as
     * they are, so "Last seen.at" becomes "Last-seen-at".
     */
    public static String toValidXml(String str) {
        return str.replace(' ', '-').replace('.','-');
    }

    public static SpreadsheetService newService(GoogleCredentials credentials) 
            throws AuthenticationException 
    {
        SpreadsheetService service = new SpreadsheetService("amazon account management");
        // Logs in right away; a rejected username or password surfaces here as
        // AuthenticationException.
        service.setUserCredentials(credentials.username, credentials.password);
        return service;
    }

    public static WorksheetEntry getWorksheet(SpreadsheetService service, String spreadsheetName, String worksheetName) 
            throws AuthenticationException, MalformedURLException, IOException, ServiceException, UnknownHostException 
    {
        URL metafeedUrl = new URL(METAFEED_URL);
        
        SpreadsheetFeed feed = service.getFeed(metafeedUrl, SpreadsheetFeed.class);
        List<SpreadsheetEntry> spreadsheets = feed.getEntries();
        
        SpreadsheetEntry spreadsheet = null;
        // Comparison is exact and case-sensitive; when several spreadsheets share a title, the
        // first one in the feed wins.
        for (SpreadsheetEntry contender : spreadsheets) {
            if (spreadsheetName.equals(contender.getTitle().getPlainText())) {
                spreadsheet = contender;
                break;
            }
        }
        // A missing spreadsheet is reported as an unchecked IllegalArgumentException rather than a
        // service exception.
        if (spreadsheet == null) {
            throw new IllegalArgumentException("Spreadsheet not found: desiredName="+spreadsheetName);
        }

        List<WorksheetEntry> worksheets = spreadsheet.getWorksheets();

        // The same first-exact-match rule applies to worksheet titles within the chosen
        // spreadsheet.
        for (WorksheetEntry contender : worksheets) {
            if (worksheetName.equals(contender.getTitle().getPlainText())) {
                return contender;
            }
        }
        // Because both misses throw, this method never returns null.
        throw new IllegalArgumentException("Worksheet not found: spreadsheet="+spreadsheetName+"; desiredWorksheet="+worksheetName);
    }
}
