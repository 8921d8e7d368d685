/*
 * Loads a list of MontereyMachine entries from a text source. fromFile opens the file and hands it
 * to fromReader, which reads every line into memory and passes them to fromRows, where each row is
 * trimmed, filtered and parsed with MontereyMachine.fromString. Any failure along the way is
 * rethrown through ExceptionUtils.throwRuntime, so callers see no checked exceptions.
 */
package com.soltator.monterey.machineregistry.webserver;

import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MontereyMachines {

    private static final Logger LOG = Loggers.getLogger(MontereyMachines.class);

    static List<MontereyMachine> fromFile(File file) {
        LOG.info("Parsing machines-list file: " + file);
        // Starts as null so the finally block can tell whether the file was ever opened before
        // trying to close it.
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            return fromReader(reader);
        } catch (FileNotFoundException e) {
            throw ExceptionUtils.throwRuntime(e);
        } finally {
            // A failed close is only logged, so it neither replaces the parsed list nor hides an
            // exception already thrown from the try block.
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Failed to close machines-list file "+file, e);
            }
        }
    }

    /**
     * Does not close the reader; when called from fromFile, closing is left to fromFile's finally
     * block.
     */
    static List<MontereyMachine> fromReader(Reader reader) {
        try {
            List<String> rows = new ArrayList<String>();

            BufferedReader buff = new BufferedReader(reader);
            String line;
            while ((line = buff.readLine()) != null) {
                rows.add(line);
            }
            return fromRows(rows);
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Parses one machine per row; blank rows and rows starting with '#' are skipped.
     */
    static List<MontereyMachine> fromRows(Collection<String> rows) {
        try {
            List<MontereyMachine> result = new ArrayList<MontereyMachine>();
            for (String packedString : rows) {
                // Trimming comes before the checks, so "   # note" is treated as a comment and a
                // whitespace-only row as blank; the trimmed text is what gets parsed.
                packedString = packedString.trim();
                if (packedString.length() > 0 && !packedString.startsWith("#")) {
                    // One row that fails to parse aborts the whole load; no partial list is
                    // returned.
                    result.add(MontereyMachine.fromString(packedString));
                }
            }
            return result;
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
