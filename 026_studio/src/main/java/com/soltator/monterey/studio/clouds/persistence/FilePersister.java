/*
 * Stores each memento as one JSON text file in a fixed directory, with the file name derived from
 * the memento id. add, onChange and remove map a memento to its file and check whether the file is
 * present: add refuses an existing file and onChange refuses a missing one before either writes.
 * loadAll parses every file in the directory. Reading and writing use the shared Gson and memento
 * class from AbstractPersister.
 */
package com.soltator.monterey.studio.clouds.persistence;

import com.soltator.monterey.clouds.mementos.AbstractMemento;
import com.soltator.monterey.studio.clouds.ui.SwtUtils;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;

public class FilePersister<T extends AbstractMemento> extends AbstractPersister<T> {

    private static final Logger LOG = Loggers.getLogger(AbstractPersister.class);
    
    /**
     * Holds the memento files; loadAll parses every entry here, so any other file in it is
     * reported as a load error.
     */
    private final File dir;

    public FilePersister(File dir, Class<? extends T> mementoClazz) {
        super(mementoClazz);
        this.dir = dir;
    }

    @Override
    public void remove(T memento) {
        File file = inferFile(memento);
        
        LOG.info("Removing persisted memento: id="+memento.getId()+"; name="+memento.getDisplayName()+"; file="+file);

        // A missing file is not an error, so removing a memento that was never written does
        // nothing.
        if (file.isFile()) {
            boolean success = file.delete();
            
            if (!success) {
                throw new IllegalStateException("Unable to delete persisted memento file "+file);
            }
        }
    }
    
    @Override
    public void add(T memento) {
        File file = inferFile(memento);
        
        LOG.info("Adding persisted cloud-acount: id="+memento.getId()+"; name="+memento.getDisplayName()+"; file="+file);

        // Refuses to overwrite, so two mementos with the same id cannot both be added.
        if (file.exists()) {
            throw new IllegalArgumentException("File already exists for memento: id="+memento.getId()+"; name="+memento.getDisplayName()+"; file="+file);
        }
        
        createFile(file, memento);
    }

    @Override
    public void onChange(T memento) {
        File file = inferFile(memento);
        
        LOG.info("Updating persisted memento: id="+memento.getId()+"; name="+memento.getDisplayName()+"; file="+file);

        // Only a memento that was already added can be updated; its whole file is then rewritten.
        if (!file.exists()) {
            throw new IllegalArgumentException("File does not exist for memento: id="+memento.getId()+"; name="+memento.getDisplayName()+"; file="+file);
        }
        
        updateFile(file, memento);
    }

    @Override
    public Collection<T> loadAll() {
        Collection<T> result = new ArrayList<T>();
        
        // listFiles returns null when dir is not an existing directory, so dir must exist before
        // loadAll runs.
        for (File file : dir.listFiles()) {
            try {
                result.add(loadFile(file));
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (Exception e) {
                Throwable unwrapped = ExceptionUtils.unwrapThrowable(e);
                int severity = IStatus.ERROR;
                String msg = "Error loading cloud-account "+file.getPath();
                LOG.log(Level.WARNING, msg, e);
                SwtUtils.addToErrorLog(severity, msg, unwrapped);
            }
        }

        LOG.info("Loaded "+result.size()+" persisted cloud-account"+(result.size() == 1 ? "" : "s"));

        return result;
    }

    private File inferFile(T memento) {
        // Every memento type stored this way uses the same name pattern; for example, id 7 gives
        // account-7.txt in dir.
        return new File(dir, "account-"+memento.getId()+".txt");
    }

    /**
     * Turns parse failures and the null-memento case into an IOException that names the file,
     * which loadAll then reports.
     */
    private T loadFile(File file) throws IOException {
        try {
            return readFromFile(file);
        } catch (JsonParseException e) {
            throw new IOException("Eclipse cloud-account corrupt: "+file, e);
        } catch (IllegalStateException e) {
            throw new IOException("Eclipse cloud-account corrupt (no data): "+file, e);
        }
    }

    private void createFile(File file, T memento) {
        persistToFile(file, memento);
    }

    private void updateFile(File file, T memento) {
        persistToFile(file, memento);
    }

    private T readFromFile(File file) throws FileNotFoundException, JsonParseException, IllegalStateException {
        Reader fileReader = null;
        try {
            fileReader = new FileReader(file);
            T result = getGson().fromJson(fileReader, getMementoClazz());
            // Gson returns null for an empty file, so that case becomes an exception instead of
            // adding null to the results.
            if (result == null) {
                throw new IllegalStateException("Null memento in file "+file);
            }
            return result;
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Error closing file reader for "+file, e);
                }
            }
        }
    }
    private void persistToFile(File file, T memento) {
        PrintWriter fileWriter = null;
        try {
            // FileWriter truncates any existing content, so an update replaces the whole file with
            // the new JSON.
            fileWriter = new PrintWriter(new FileWriter(file));
            fileWriter.println(getGson().toJson(memento));
            fileWriter.flush();
            if (fileWriter.checkError()) {
                throw new IOException("Error writing memento file "+file);
            }
        } catch (IOException e) {
            // Rethrown as an unchecked exception, so add and onChange declare no checked
            // exceptions.
            throw ExceptionUtils.throwRuntime(e);
        } finally {
            if (fileWriter != null) {
                fileWriter.close();
                // PrintWriter swallows IOExceptions; checkError is the only way to see a failed
                // write or close. A failed write is thrown above; a failed close is only logged.
                if (fileWriter.checkError()) {
                    LOG.warning("Error closing file reader for "+file);
                }
            }
        }
    }
}
