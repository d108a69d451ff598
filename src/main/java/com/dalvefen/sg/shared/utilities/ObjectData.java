/*
 * Writes a Serializable object to a file in the app's cache directory on a background AsyncTask
 * and reads it back on demand. The constructor starts the write at once, and callers can then poll
 * isCaching or cacheSuccessful. getObject returns null until the task has finished and reported
 * success. After deleteFileCache removes the file, getObject throws because the file is gone.
 */
package com.dalvefen.sg.shared.utilities;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Random;

public class ObjectData<T extends Serializable> implements Serializable {
    private final File fileName;
    private final FileCacher cacher;

    public ObjectData(Context ctx, Serializable obj) {
        //Get the file name to save.
        fileName = new File(ctx.getCacheDir() + File.separator + new Random(System.currentTimeMillis()) + ".ser");
        cacher = new FileCacher(fileName, obj);
        // Starting the task here means the object is cached without any further call from the
        // caller.
        cacher.execute();
    }

    public T getObject() throws IOException, ClassNotFoundException {
        T obj = null;
        if (cacheSuccessful()) {
            InputStream fin = new FileInputStream(fileName);
            try {
                ObjectInputStream ois = new ObjectInputStream(fin);
                // Unchecked cast: a stored object of another type fails only where the caller uses
                // it as T.
                obj = (T)ois.readObject();
            } finally {
                fin.close();
            }
        }
        return obj;
    }

    public boolean deleteFileCache() {
        return fileName.delete();
    }

    public boolean isCaching() {
        return cacher.getStatus() != AsyncTask.Status.FINISHED;
    }

    public boolean cacheSuccessful() {
        return cacher.fileCached();
    }

    private class FileCacher extends AsyncTask<Void, Void, Boolean> {

        private boolean isSuccess;
        private final File file;
        private final Serializable obj;

        public FileCacher(File file, Serializable obj) {
            this.file = file;
            this.obj = obj;
        }

        /**
         * True only once the task has finished and doInBackground returned true, because isSuccess
         * is set in onPostExecute, which runs on the main thread.
         */
        public boolean fileCached() {
            return this.getStatus()== Status.FINISHED && isSuccess;
        }


        @Override
        protected Boolean doInBackground(Void... args) {
            boolean success = false;
            try {
                cacheData(file, obj);
                success = true;
            } catch (IOException ex) {
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            this.isSuccess = success;
        }
    }

    /**
     * Closing out also flushes and closes the buffered and file streams beneath it, so the data
     * reaches the file. Errors are logged and rethrown for doInBackground to catch.
     */
    private void cacheData(File f, Serializable obj) throws IOException {
        ObjectOutputStream out = null;
        try {
            OutputStream file = new BufferedOutputStream(new FileOutputStream(f));
            out = new ObjectOutputStream(file);
            out.writeObject(obj);
        } catch (IOException ex) {
            Logger.e("Object_data_SDK", "File cache failure");
            throw ex;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
