/*
 * Keeps the state between launches with Java serialization. serialize writes a full copy of the
 * object, problems included, to appdata.ser in each given folder. deserialize reads back the first
 * copy that loads. The default values describe a fresh install, which still needs cell discovery
 * and a full set of problems.
 */
package com.quavofen.blrstatic;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The state kept between launches. A copy is written into each hidden folder, so that the state
 * survives when one of them is removed.
 */
public class AppData implements Serializable {

    /**
     * Fixed, so copies written before a change to the class still load as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    static final String FILE_NAME = "appdata.ser";

    private boolean needsCellDiscovery = true;
    private boolean createFullSetOfProblems = true;
    private boolean voted = false;
    private int cellCount = 0;
    /**
     * getProblems hands out this list itself, so changes made through it are saved by the next
     * serialize.
     */
    private ArrayList<Problem> problems = new ArrayList<Problem>();
    private float floatingProblemsPart = 0.0f;

    public boolean getNeedsCellDiscovery() {
        return needsCellDiscovery;
    }

    public void setNeedsCellDiscovery(boolean needsCellDiscovery) {
        this.needsCellDiscovery = needsCellDiscovery;
    }

    public boolean getCreateFullSetOfProblems() {
        return createFullSetOfProblems;
    }

    public void setCreateFullSetOfProblems(boolean createFullSetOfProblems) {
        this.createFullSetOfProblems = createFullSetOfProblems;
    }

    public boolean getVoted() {
        return voted;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    public int getCellCount() {
        return cellCount;
    }

    public void setCellCount(int cellCount) {
        this.cellCount = cellCount;
    }

    public ArrayList<Problem> getProblems() {
        return problems;
    }

    public void setProblems(ArrayList<Problem> problems) {
        this.problems = problems;
    }

    public float getFloatingProblemsPart() {
        return floatingProblemsPart;
    }

    public void setFloatingProblemsPart(float floatingProblemsPart) {
        this.floatingProblemsPart = floatingProblemsPart;
    }

    /**
     * Writes this state into every folder of paths, making the folders first. Both repair workers
     * and the UI thread save, so writes are serialized.
     */
    public synchronized void serialize(Context context, String[] paths) {
        // A folder that cannot be written is reported as a stack trace and skipped, so the other
        // copies are still written; when all of them fail, nothing is saved and the caller is not
        // told.
        for (String path : paths) {
            File folder = new File(path);
            folder.mkdirs();
            // try-with-resources closes the stream, and so the file, even when writeObject fails.
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, FILE_NAME)))) {
                out.writeObject(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first copy that can be read from paths, or null when none was saved.
     */
    public static AppData deserialize(String[] paths) {
        for (String path : paths) {
            File file = new File(path, FILE_NAME);
            // A missing file is skipped, and a copy that fails to read falls through to the next
            // path, so losing the first folder's copy still loads the second.
            if (!file.exists()) {
                continue;
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (AppData) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
