package com.soltator.monterey.machineregistry.googledoc;

import com.soltator.monterey.machineregistry.InsufficientResourceException;
import com.soltator.monterey.machineregistry.MachineRegistry;
import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.googledoc.GoogleCredentials;
import com.soltator.util.googledoc.GoogleSpreadsheetUtils;
import com.google.gdata.client.spreadsheet.ListQuery;
import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.spreadsheet.ListEntry;
import com.google.gdata.data.spreadsheet.ListFeed;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.logging.Logger;

/**
 * For managing machines.
 * 
 * A google spreadsheet is used to store the available machines as well as lock their usage.
 * When requesting a machine, allocate the first entry in the spreadsheet whose owner is blank.
 * 
 * The spreadsheet document uses the following columns:
 * <ul>
 *   <li>owner
 *   <li>lastChangeTime
 *   <li>publicAddress
 *   <li>privateAddress
 *   <li>managementNodeHomeDir
 *   <li>networkNodeHomeDir
 *   <li>sshPort
 * </ul>
 * 
 * If Google replies with "Please wait a bit and try again", the operation is retried.
 */
public class MachineRegistryInGoogleSpreadsheet implements MachineRegistry {
    
    private static final Logger LOG = Loggers.getLogger(MachineRegistryInGoogleSpreadsheet.class);
    
    /**
     * Column names in the spreadsheet; queries use them lower-cased, while cell reads and writes
     * use them as written here.
     */
    public static final String OWNER_FIELD = "owner";
    public static final String LAST_CHANGE_TIME_FIELD = "lastChangeTime";
    public static final String PUBLIC_ADDRESS_FIELD = "publicAddress";
    public static final String PRIVATE_ADDRESS_FIELD = "privateAddress";
    public static final String MANAGEMENT_NODE_HOME_DIR_FIELD = "managementNodeHomeDir";
    public static final String NETWORK_NODE_HOME_DIR_FIELD = "networkNodeHomeDir";
    public static final String SSH_PORT_FIELD = "sshPort";
    
    private static final String GOOGLE_PLEASE_RETRY_MESSAGE = "Please wait a bit and try again";
    private static final int MAX_RETRY_ATTEMPTS = 5;
    private static final long RETRY_DELAY_MILLIS = 1000;

    /**
     * The name of the Google Spreadsheet workbook (a "workbook" is a collection of individual spreadsheets).
     */
    private final String spreadsheetName;
    
    /**
     * The tab/sheet in this workbook to write to.
     */
    private final String worksheetName;
    private final GoogleCredentials gCredentials;
    /**
     * Serialises query-then-update within this instance only; other processes sharing the sheet
     * are not excluded.
     */
    private final Object mutex = new Object();
    
    public MachineRegistryInGoogleSpreadsheet(GoogleCredentials gCredentials, String spreadsheetName, String worksheetName) {
        this.gCredentials = gCredentials;
        this.spreadsheetName = spreadsheetName;
        this.worksheetName = worksheetName;
    }
    
    /**
     * Requests a publicly accessible machine.
     * 
     * @param username The user's username; also used for logging.
     * @return The allocated machine
     */
    @Override
    public MontereyMachine requestPublicMachine(String username) throws InsufficientResourceException {
        return requestMachine(username, true);
    }
    
    /**
     * Requests a machine, irrespective of whether publicly accessible or not.
     * 
     * @param username The user's username; also used for logging.
     * @return The allocated machine
     */
    @Override
    public MontereyMachine requestAnyMachine(String username) throws InsufficientResourceException {
        return requestMachine(username, false);
    }

    private MontereyMachine requestMachine(String username, boolean requiresPublic) throws InsufficientResourceException {
        for (int attempt = 1; ; attempt++) {
            try {
                return doRequestMachine(username, requiresPublic);
            } catch (ServiceException e) {
                // Retries with a growing delay, up to MAX_RETRY_ATTEMPTS attempts, while the
                // service keeps returning this message.
                if (waitedToRetry(e, attempt)) continue;
                throw ExceptionUtils.throwRuntime(e);
            } catch (InsufficientResourceException e) {
                throw e;
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }
    
    /**
     * True, after a delay growing with the attempt number, while the service asks to wait and
     * attempts remain.
     */
    private static boolean waitedToRetry(ServiceException e, int attempt) {
        if (!e.getMessage().contains(GOOGLE_PLEASE_RETRY_MESSAGE) || attempt >= MAX_RETRY_ATTEMPTS) {
            return false;
        }
        try {
            Thread.sleep(RETRY_DELAY_MILLIS * attempt);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw ExceptionUtils.throwRuntime(ie);
        }
        return true;
    }
    
    /**
     * Records that the given machine is no-longer required and so can be released, to be available for other users.
     * 
     * @param username A check to ensure the user requested it in the first place (just a sensible check, not for 
     *                 security!). If this does not match the owner recorded against that machine then a warning is logged,
     *                 but the machine is released anyway.
     * @param machine
     */
    @Override
    public boolean releaseMachine(String username, MontereyMachine machine) {
        for (int attempt = 1; ; attempt++) {
            try {
                return doReleaseMachine(username, machine);
            } catch (ServiceException e) {
                // Same bounded, delayed retry as for requests.
                if (waitedToRetry(e, attempt)) continue;
                throw ExceptionUtils.throwRuntime(e);
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }
    
    /**
     * Finds the row by the machine's SSH address, clears its owner and stamps the change time;
     * returns false if the row was already free.
     */
    private boolean doReleaseMachine(String username, MontereyMachine machine) throws AuthenticationException, MalformedURLException, IOException, ServiceException, UnknownHostException {
        LOG.info("Attempting to release machine in "+spreadsheetName+":"+worksheetName+"; username="+username+"; machine=["+machine+"]");

        String address = machine.getSshAddress();
        
        SpreadsheetService service = GoogleSpreadsheetUtils.newService(gCredentials);
        WorksheetEntry worksheet = GoogleSpreadsheetUtils.getWorksheet(service, spreadsheetName, worksheetName);
        
        // An IllegalArgumentException here, whereas a missing worksheet on request is an
        // IllegalStateException.
        if (worksheet == null) throw new IllegalArgumentException("Worksheet not found: "+spreadsheetName+", "+worksheetName);
        
        String queryMatchingAddresses;
        // The column searched must match the address getSshAddress returned: public when present,
        // otherwise private.
        if (machine.isPublic()) {
            queryMatchingAddresses = PUBLIC_ADDRESS_FIELD.toLowerCase()+" = \""+address+"\"";
        } else {
            queryMatchingAddresses = PRIVATE_ADDRESS_FIELD.toLowerCase()+" = \""+address+"\"";
        }
        synchronized (mutex) {
            ListFeed matchingAddressList = service.query(newQuery(worksheet, queryMatchingAddresses), ListFeed.class);
            
            if (matchingAddressList.getEntries().isEmpty()) {
                LOG.warning("Release-machine received for unknown machine in "+spreadsheetName+":"+worksheetName+"; username="+username+"; machine="+machine);
                throw new IllegalArgumentException("Unknown machine in "+spreadsheetName+":"+worksheetName+"; "+machine);
            }
            
            // Duplicate address rows are tolerated; only the first is freed and the others are
            // left as they are.
            if (matchingAddressList.getEntries().size() > 1) {
                LOG.warning("Release-machine in "+spreadsheetName+":"+worksheetName+" found multiple entries matching address (picking first):"+
                        " username="+username+"; machine="+machine);
            }
            
            // Check owner
            ListEntry listEntry = matchingAddressList.getEntries().get(0);
            String owner = listEntry.getCustomElements().getValue(OWNER_FIELD);
            
            // A blank owner means the row is free, so releasing twice is reported through the
            // false return rather than an exception.
            if (owner == null || owner.equals("")) {
                LOG.warning("Release-machine in "+spreadsheetName+":"+worksheetName+" received for unallocated machine (ignoring):"+
                        " username="+username+"; machine="+machine);
                return false;
            }
            
            // The owner check only logs; any caller can free a machine held by another user.
            if (!owner.equals(username)) {
                LOG.warning("Release-machine in "+spreadsheetName+":"+worksheetName+" received with unmatching username (releasing anyway):"+
                        " username="+username+"; current-username="+owner+"; machine="+machine);
            }
            
            // Free the machine
            listEntry.getCustomElements().setValueLocal(OWNER_FIELD, "");
            listEntry.getCustomElements().setValueLocal(LAST_CHANGE_TIME_FIELD, new Date().toString());
            listEntry.update();
        }
        
        LOG.info("Released-machine in "+spreadsheetName+":"+worksheetName+"; username="+username+"; machine="+machine.getSshAddress());
        return true;
    }
    
    /**
     * Claims the first free row, optionally requiring a non-blank public address, by writing the
     * username as owner.
     */
    private MontereyMachine doRequestMachine(String username, boolean requiresPublic) throws AuthenticationException, MalformedURLException, IOException, ServiceException, UnknownHostException, InsufficientResourceException {
        LOG.info("Request-machine received in "+spreadsheetName+":"+worksheetName+"; username="+username);

        SpreadsheetService service = GoogleSpreadsheetUtils.newService(gCredentials);
        WorksheetEntry worksheet = GoogleSpreadsheetUtils.getWorksheet(service, spreadsheetName, worksheetName);
        
        if (worksheet == null) throw new IllegalStateException("Worksheet not found: "+spreadsheetName+", "+worksheetName);
        
        String queryFreeMachines;
        if (requiresPublic) {
            // A blank owner cell marks a row as free, matching the empty string written on
            // release.
            queryFreeMachines = OWNER_FIELD.toLowerCase()+" = \"\" && "+
                    PUBLIC_ADDRESS_FIELD.toLowerCase()+" != \"\"";
        } else {
            queryFreeMachines = OWNER_FIELD.toLowerCase()+" = \"\"";
        }
        
        MontereyMachine result;
        synchronized (mutex) {
            ListFeed freeMachinesList = service.query(newQuery(worksheet, queryFreeMachines), ListFeed.class);
            
            if (freeMachinesList.getEntries().isEmpty()) {
                LOG.warning("Request-machine received in "+spreadsheetName+":"+worksheetName+"; username="+username+"; result=<none available>");
                throw new InsufficientResourceException("No available machines in "+spreadsheetName+":"+worksheetName);
            }

            ListEntry chosenEntry = freeMachinesList.getEntries().get(0);
            chosenEntry.getCustomElements().setValueLocal(OWNER_FIELD, username);
            chosenEntry.getCustomElements().setValueLocal(LAST_CHANGE_TIME_FIELD, new Date().toString());
            // Built from the locally edited entry before update, so a row whose cells fail
            // toMontereyMachine is never marked as owned.
            result = toMontereyMachine(chosenEntry);
            chosenEntry.update();

            LOG.info("Request-machine successful in "+spreadsheetName+":"+worksheetName+"; username="+username+"; machine="+result);
        }
        return result;
    }

    private MontereyMachine toMontereyMachine(ListEntry entry) {
        String privateAddress = entry.getCustomElements().getValue(PRIVATE_ADDRESS_FIELD);
        String publicAddress = entry.getCustomElements().getValue(PUBLIC_ADDRESS_FIELD);
        String sshPort = entry.getCustomElements().getValue(SSH_PORT_FIELD);
        String managementNodeHomeDir = entry.getCustomElements().getValue(MANAGEMENT_NODE_HOME_DIR_FIELD);
        String networkNodeHomeDir = entry.getCustomElements().getValue(NETWORK_NODE_HOME_DIR_FIELD);
        
        MontereyMachine.Builder builder = new MontereyMachine.Builder();
        builder.publicAddress(publicAddress);
        builder.privateAddress(privateAddress);
        // A non-numeric port cell throws NumberFormatException, which requestMachine wraps as a
        // runtime exception.
        if (sshPort != null && sshPort.length() > 0) builder.sshPort(Integer.parseInt(sshPort));
        if (managementNodeHomeDir != null && managementNodeHomeDir.length() > 0) builder.managementNodeHomeDir(managementNodeHomeDir);
        if (networkNodeHomeDir != null && networkNodeHomeDir.length() > 0) builder.networkNodeHomeDir(networkNodeHomeDir);
        
        // Throws if both address cells are blank, as the builder constructor requires one address.
        return builder.build();
    }
    
    private ListQuery newQuery(WorksheetEntry worksheet, String query) {
        ListQuery gquery = new ListQuery(worksheet.getListFeedUrl());
        gquery.setSpreadsheetQuery(query);
        return gquery;
    }
}
