import java.util.Vector;

/**
 * Work put off to the game's logic step, which runs it one task at a time.
 */
public final class TaskQueue {
    private static final Vector tasks = new Vector();

    static void add(Runnable task) {
        tasks.addElement(task);
    }

    public static boolean processNext() {
        if (tasks.isEmpty()) {
            return false;
        }
        Runnable task = (Runnable) tasks.elementAt(0);
        tasks.removeElementAt(0);
        task.run();
        return true;
    }
}
